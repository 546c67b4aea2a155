/*
 * Loads Flickr content for the generic navigator in pages: the user's albums, the photos of one
 * album, or the whole photo stream. onLoadMedia picks one of three loaders by folder. Each loader
 * turns its zero-based page into a one-based request and starts an asynchronous Flickr call with
 * the source's consumer key and secret. Its callback parses the JSON through parseAlbum or
 * parsePhoto and fills an AsyncLoadMediaResult, and the loader returns that result's waitOnResult
 * value. A page counts as possibly not the last when it held exactly the requested number of
 * entries.
 */
package print.io.photosource.impl.flickr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.FeedClient;
import unnamed.StringUtils;

@SuppressWarnings("serial")
class FlickrPhotoSourceNavigator extends DefaultPhotoSourceNavigator<FlickrPhotoSource> {

    private static final String JSON_CONTENT = "_content";

    private static final String JSON_FARM = "farm";

    private static final String JSON_HEIGHT_O = "height_o";

    private static final String JSON_ID = "id";

    private static final String JSON_ORIGINAL_FORMAT = "originalformat";

    private static final String JSON_PHOTOS = "photos";

    private static final String JSON_PRIMARY = "primary";

    private static final String JSON_SECRET = "secret";

    private static final String JSON_SERVER = "server";

    private static final String JSON_TITLE = "title";

    private static final String JSON_URL_O = "url_o";

    private static final String JSON_WIDTH_O = "width_o";

    /**
     * Photo formats that parsePhoto accepts, compared after StringUtils.normalize; photos in any
     * other original format are left out of every list.
     */
    private static final List<String> validExtensions = Arrays.asList("jpg", "jpeg", "png", "bmp");

    public FlickrPhotoSourceNavigator(FlickrPhotoSource contentSource, PhotoSourceNavigatorHolder navigatorHolder) {
        super(contentSource, navigatorHolder);
    }

    /**
     * Loads one page of the photos in the album with the given id. Entries that parsePhoto rejects
     * are dropped but still count toward itemsCount.
     */
    private LoadMediaResult getAlbumPhotos(String id, int page, final int limit) {
        // Pages are zero-based here but one-based in the request: page 0 asks for page 1, and page
        // 2 asks for page 3.
        int requestPage = page + 1;
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        Flickr.asyncGetAlbumPhotos(id, requestPage, limit, activity, new FeedClient.RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    List mediaList = new ArrayList();
                    int itemsCount = 0;
                    try {
                        final JSONObject root = new JSONObject(response);
                        // Only a stat of "ok" is read; any other stat gives an empty list rather
                        // than the retry message.
                        if ("ok".equals(root.optString("stat"))) {
                            final JSONObject photosetElement = root.optJSONObject("photoset");
                            if (photosetElement != null) {
                                final JSONArray photos = photosetElement.optJSONArray("photo");
                                if (photos != null) {
                                    itemsCount = photos.length();
                                    for (int i = 0; i < itemsCount; i++) {
                                        final Photo photo = parsePhoto(photos.optJSONObject(i));
                                        if (photo != null)
                                            mediaList.add(photo);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Only the JSONObject constructor can throw here, so a body that is not
                        // JSON leaves the list empty and itemsCount at 0.
                        e.printStackTrace();
                    }
                    result.setItems(mediaList);
                    // The count is of raw entries. With limit 20, a page of 20 entries of which 3
                    // are in formats outside validExtensions yields 17 photos and still reports
                    // more media, while a page of 19 entries ends paging.
                    result.setHasMoreMedia(itemsCount == limit);
                } else {
                    // A failed request sets only the retry message and no items.
                    result.setMessage(activity.getString(R.string.please_try_again));
                }
                // ready() is reached on both branches, after the items or the message have been
                // set.
                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());
        return result.waitOnResult();
    }

    /**
     * Loads one page of the user's albums; on the first page the list also starts with the
     * Photostream entry.
     */
    private LoadMediaResult getAlbumsList(final int page, final int limit) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        int requestPage = page + 1;
        Flickr.asyncGetAlbumsList(requestPage, limit, activity, new FeedClient.RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    List mediaList = new ArrayList();
                    // The first page starts with a pseudo album for the whole photostream
                    if (page == 0)
                        mediaList.add(new Album(null, "Photostream"));
                    int itemsCount = 0;
                    try {
                        final JSONObject root = new JSONObject(response);
                        if ("ok".equals(root.optString("stat"))) {
                            final JSONObject photosetsElement = root.optJSONObject("photosets");
                            if (photosetsElement != null) {
                                final JSONArray photosetArray = photosetsElement.optJSONArray("photoset");
                                if (photosetArray != null) {
                                    itemsCount = photosetArray.length();
                                    for (int i = 0; i < itemsCount; i++) {
                                        final JSONObject photosetObject = photosetArray.optJSONObject(i);
                                        if (photosetObject != null) {
                                            final FlickrAlbum album = parseAlbum(photosetObject);
                                            if (album != null)
                                                mediaList.add(album);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result.setItems(mediaList);
                    // itemsCount leaves out the Photostream entry, so page 0 with limit 10 and 10
                    // albums gives 11 items and still reports more media.
                    result.setHasMoreMedia(itemsCount == limit);
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }
                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());
        return result.waitOnResult();
    }

    /**
     * Loads one page of the user's whole photo stream. Parsing and paging follow getAlbumPhotos,
     * except that the photo array sits under "photos" instead of "photoset".
     */
    private LoadMediaResult getPhotos(int page, final int limit) {
        int requestPage = page + 1;
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        Flickr.asyncGetPhotos(requestPage, limit, activity, new FeedClient.RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    List mediaList = new ArrayList();
                    int itemsCount = 0;
                    try {
                        final JSONObject root = new JSONObject(response);
                        if ("ok".equals(root.optString("stat"))) {
                            final JSONObject photosElement = root.optJSONObject(JSON_PHOTOS);
                            if (photosElement != null) {
                                final JSONArray photos = photosElement.optJSONArray("photo");
                                if (photos != null) {
                                    itemsCount = photos.length();
                                    for (int i = 0; i < itemsCount; i++) {
                                        final Photo photo = parsePhoto(photos.optJSONObject(i));
                                        if (photo != null)
                                            mediaList.add(photo);
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result.setItems(mediaList);
                    result.setHasMoreMedia(itemsCount == limit);
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }
                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());
        return result.waitOnResult();
    }

    /**
     * Builds an album from one photoset entry, or returns null. A missing id, photo count or title
     * makes its getter throw, and the catch turns that into null so the caller drops the album.
     * The thumbnail comes from the primary photo's farm, server, id and secret.
     */
    private FlickrAlbum parseAlbum(JSONObject object) {
        if (object != null) {
            try {
                final FlickrAlbum album = new FlickrAlbum();
                album.setId(object.getString(JSON_ID));
                final String primaryPhotoId = object.optString(JSON_PRIMARY);
                final String secret = object.optString(JSON_SECRET);
                final String server = object.optString(JSON_SERVER);
                final String farm = object.optString(JSON_FARM);
                album.setPhotosCount(object.getInt(JSON_PHOTOS));
                final JSONObject titleObject = object.getJSONObject(JSON_TITLE);
                if (titleObject != null)
                    album.setTitle(titleObject.getString(JSON_CONTENT));
                // URL_COMMON is filled with farm, server, photo id and secret in that order, and
                // "m.jpg" is appended.
                final String thumbnailUrl = String.format(FlickrConstants.URL_COMMON, farm, server, primaryPhotoId, secret) + "m.jpg";
                album.setThumbnailUrl(thumbnailUrl);
                return album;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Returns null when the entry is null or its original format is not in validExtensions. Width
     * and height come from width_o and height_o and are 0 when absent, and the image URL is url_o,
     * empty when absent.
     */
    private Photo parsePhoto(JSONObject object) {
        Photo photo = null;
        if (object != null) {
            final String originalFormat = StringUtils.normalize(object.optString(JSON_ORIGINAL_FORMAT));
            if (validExtensions.contains(originalFormat)) {
                final String farm = object.optString(JSON_FARM);
                final String server = object.optString(JSON_SERVER);
                final String id = object.optString(JSON_ID);
                final String secret = object.optString(JSON_SECRET);
                final String thumbnailUrl = String.format(FlickrConstants.URL_COMMON, farm, server,
                        id, secret) + "m.jpg";
                photo = new Photo(object.optString(JSON_URL_O), thumbnailUrl, object.optInt(JSON_WIDTH_O), object
                        .optInt(JSON_HEIGHT_O));
            }
        }
        return photo;
    }

    /**
     * No folder lists the albums, and a FlickrAlbum lists its own photos by id. Any other folder,
     * such as the Photostream entry built as a plain Album, lists the whole photo stream.
     */
    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
        if (folder == null) {
            return getAlbumsList(page, itemsPerPage);
        } else if (folder instanceof FlickrAlbum) {
            return getAlbumPhotos(((FlickrAlbum) folder).getId(), page, itemsPerPage);
        } else {
            return getPhotos(page, itemsPerPage);
        }
    }

}
