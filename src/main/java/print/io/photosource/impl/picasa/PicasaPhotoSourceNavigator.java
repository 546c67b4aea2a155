/*
 * Loads Picasa Web Albums data for the generic navigator: the album feed at the root, or the photo
 * feed of one album inside it. getFeed asks for JSON with GData version 2 and an OAuth header
 * built from the stored token. It passes the response to its callback before returning, so each
 * AsyncLoadMediaResult is already ready when waitOnResult is called. Both feeds parse feed.entry,
 * turning albums into PicasaAlbum and keeping only JPEG or PNG entries as Photo. A failed or empty
 * request gives a "please try again" message. A response starting with "Token invalid" also clears
 * the stored token, so the source reports itself unauthorized.
 */
package print.io.photosource.impl.picasa;

import android.os.Bundle;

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
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.ApiClient;
import unnamed.FeedClient;

class PicasaPhotoSourceNavigator extends DefaultPhotoSourceNavigator<PicasaPhotoSource> {

    /**
     * Keys follow the GData JSON form, where "$" replaces the ":" of a namespaced name and "$t"
     * holds an element's text.
     */
    private static final String JSON_TITLE = "title";
    private static final String JSON_$T = "$t";
    private static final String JSON_GPHOTO$ID = "gphoto$id";
    private static final String JSON_GPHOTO$NUMPHOTOS = "gphoto$numphotos";
    private static final String JSON_MEDIA$GROUP = "media$group";
    private static final String JSON_MEDIA$THUMBNAIL = "media$thumbnail";

    private static final String JSON_URL = "url";
    private static final String JSON_GPHOTO$WIDTH = "gphoto$width";
    private static final String JSON_GPHOTO$HEIGHT = "gphoto$height";
    private static final String JSON_CONTENT = "content";
    private static final String JSON_SRC = "src";
    private static final String JSON_TYPE = "type";

    /**
     * Only these two content types become photos; the comparison ignores case.
     */
    private static final List<String> VALID_PHOTO_TYPES = Arrays.asList(new String[] {"image/jpeg", "image/png"});
    
    public PicasaPhotoSourceNavigator(PicasaPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
        super(photoSource, holder);
    }
    
    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int pageNumber, int itemsPerPage) {
        // A null folder means the root, which lists albums.
        if (folder == null) {
            return getAlbums();
        } else {
            String albumId = ((PicasaAlbum)folder).getId();  
            // The page number and page size are not used: each album is fetched in one request and
            // hasMoreMedia is never set.
            return getAlbumPhotos(albumId);
        }
    }

    private LoadMediaResult getAlbums() {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        getFeed(PicasaConstants.URL_GET_ALBUMS, new FeedClient.RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    // A success with no body is still shown as a retry message.
                    if (response == null) {
                        result.setMessage(activity.getString(R.string.please_try_again));
                    } else if (response.startsWith("Token invalid")) {
                        // Clearing the token makes isAuthorized false, so the user has to sign in
                        // again.
                        PicasaPhotoSource.saveAccessToken(activity, null);
                        result.setMessage(activity.getString(R.string.please_try_again));
                    } else {
                        ArrayList items = new ArrayList();
                        try {
                            // Only this constructor can throw here, since the opt methods return
                            // null instead. Bad JSON therefore leaves items empty and sets the
                            // message.
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONObject feed = jsonResponse.optJSONObject("feed");
                            if (feed != null) {
                                JSONArray entry = feed.optJSONArray("entry");
                                if (entry != null) {
                                    int size = entry.length();
                                    for (int i = 0; i < size; i++) {
                                        JSONObject albumJson = entry.optJSONObject(i);
                                        if (albumJson != null) {
                                            PicasaAlbum album = parseAlbum(albumJson);
                                            // Albums with a photo count of 0 are left out of the
                                            // list.
                                            if (album.getPhotosCount() != 0) {
                                                items.add(album);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.setMessage(activity.getString(R.string.please_try_again));
                        }
                        // Set after a parse failure as well, so a message and an empty list can
                        // come back together.
                        result.setItems(items);
                    }
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }
                result.ready();
            }
        });
        return result.waitOnResult();
    }

    /**
     * Every field is optional; a missing one stays unset. The thumbnail is the first entry of
     * media$thumbnail. The method returns null only for null input, and its caller never passes
     * null.
     */
    private static PicasaAlbum parseAlbum(JSONObject json) {
        PicasaAlbum album = null;
        if (json != null) {
            album = new PicasaAlbum();
            JSONObject title = json.optJSONObject(JSON_TITLE);
            if (title != null) {
                album.setTitle(title.optString(JSON_$T));
            }
            JSONObject gphotoId = json.optJSONObject(JSON_GPHOTO$ID);
            if (gphotoId != null) {
                album.setId(gphotoId.optString(JSON_$T));
            }
            JSONObject gphotoNumPhotos = json.optJSONObject(JSON_GPHOTO$NUMPHOTOS);
            if (gphotoNumPhotos != null) {
                album.setPhotosCount(gphotoNumPhotos.optInt(JSON_$T));
            }
            JSONObject mediaGroup = json.optJSONObject(JSON_MEDIA$GROUP);
            if (mediaGroup != null) {
                JSONArray mediaThumbnail = mediaGroup.optJSONArray(JSON_MEDIA$THUMBNAIL);
                if (mediaThumbnail != null) {
                    JSONObject thumb = mediaThumbnail.optJSONObject(0);
                    if (thumb != null) {
                        album.setThumbnailUrl(thumb.optString(JSON_URL));
                    }
                }
            }
        }
        return album;
    }

    private LoadMediaResult getAlbumPhotos(String albumId) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        // The album id fills the %s of the photo feed URL.
        getFeed(String.format(PicasaConstants.URL_GET_ALBUM_PHOTOS, albumId), new FeedClient.RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    if (response == null) {
                        result.setMessage(activity.getString(R.string.please_try_again));
                    } else if (response.startsWith("Token invalid")) {
                        PicasaPhotoSource.saveAccessToken(activity, null);
                        result.setMessage(activity.getString(R.string.please_try_again));
                    } else {
                        ArrayList items = new ArrayList();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONObject feed = jsonResponse.optJSONObject("feed");
                            if (feed != null) {
                                JSONArray entry = feed.optJSONArray("entry");
                                if (entry != null) {
                                    int size = entry.length();
                                    for (int i = 0; i < size; i++) {
                                        JSONObject photojson = entry.optJSONObject(i);
                                        // Null entries, non-photo types and entries that fail to
                                        // parse all come back as null and are skipped.
                                        Photo photo = parsePhoto(photojson);
                                        if (photo != null) {
                                            items.add(photo);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.setMessage(activity.getString(R.string.please_try_again));
                        }
                        result.setItems(items);
                    }
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }
                result.ready();
            }
        });
        return result.waitOnResult();
    }

    /**
     * Returns null for null input, for a type other than JPEG or PNG, and when content is missing.
     * A missing content object throws on the chained call, and the catch below turns that into
     * null.
     */
    private static Photo parsePhoto(JSONObject json) {
        try {
            if (json == null) {
                return null;
            }
            // optString gives "" for a missing type, which isPhotoType rejects.
            String type = json.optJSONObject(JSON_CONTENT).optString(JSON_TYPE);
            if (!isPhotoType(type)) {
                return null;
            }
            Photo photo = new Photo();
            photo.setImageUrl(json.optJSONObject(JSON_CONTENT).optString(JSON_SRC));
            JSONObject gphotoWidth = json.optJSONObject(JSON_GPHOTO$WIDTH);
            if (gphotoWidth != null) {
                photo.setWidth(gphotoWidth.optInt(JSON_$T));
            }
            JSONObject gphotoHeight = json.optJSONObject(JSON_GPHOTO$HEIGHT);
            if (gphotoHeight != null) {
                photo.setHeight(gphotoHeight.optInt(JSON_$T));
            }
            JSONObject mediaGroup = json.optJSONObject(JSON_MEDIA$GROUP);
            if (mediaGroup != null) {
                JSONArray mediaThumbnail = mediaGroup.optJSONArray(JSON_MEDIA$THUMBNAIL);
                if (mediaThumbnail != null) {
                    // Photos take the last thumbnail, unlike albums. With three thumbnails index 2
                    // is used, and an empty array asks for index -1, which yields null and leaves
                    // the thumbnail unset.
                    JSONObject thumb = mediaThumbnail.optJSONObject(mediaThumbnail.length() - 1);
                    if (thumb != null) {
                        photo.setThumbnailUrl(thumb.optString(JSON_URL));
                    }
                }
            }
            return photo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static boolean isPhotoType(String sourceType) {
        for (String type : VALID_PHOTO_TYPES) {
            // A null sourceType never matches, because equalsIgnoreCase returns false for null.
            if (type.equalsIgnoreCase(sourceType))
                return true;
        }
        return false;
    }

    /**
     * Runs the request on the calling thread and calls the callback before returning, so the
     * result is complete once getFeed ends.
     */
    private void getFeed(String url, FeedClient.RequestCallback callback) {
        Bundle parameters = new Bundle(1);
        // Asks the feed for JSON instead of its default format, which the parsers above expect.
        parameters.putString("alt", "json");
        Bundle headers = new Bundle(2);
        headers.putString("GData-Version", "2");
        // The token is read at each call, so a token saved or cleared by the source is used by the
        // next request.
        headers.putString("Authorization", "OAuth " + PicasaPhotoSource.getAccessToken(activity));
        ApiClient.ApiResponse response = ApiClient.request(url, parameters, headers);
        if (callback != null) {
            callback.onRequestComplete(response.succeeded, response.body);
        }
    }

}
