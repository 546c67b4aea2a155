/*
 * Loads the signed-in user's recent Instagram media for the generic navigator. A load requests the
 * recent media feed with the stored token. It then follows each pagination next_url with the same
 * callback, adds the image entries of every page to one list, and delivers the whole list once a
 * page has no next URL. While the navigator is paused, the next page is kept in pausedPage and
 * pausedCallback, and resume fetches it in the background. A rejected token leads to one new
 * sign-in and one repeat of the load.
 */
package print.io.photosource.impl.instagram;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.ApiClient;
import unnamed.FeedClient;
import unnamed.Logger;
import unnamed.ViewUtils;

@SuppressWarnings("serial")
class InstagramPhotoSourceNavigator extends DefaultPhotoSourceNavigator<InstagramPhotoSource> {


    private static final String IMAGE_TYPE = "image";

    private static final String JSON_HEIGHT = "height";

    private static final String JSON_IMAGES = "images";

    private static final String JSON_STANDARD_RESOLUTION = "standard_resolution";

    private static final String JSON_THUMBNAIL = "thumbnail";

    private static final String JSON_TYPE = "type";

    private static final String JSON_URL = "url";

    private static final String JSON_WIDTH = "width";

    /** The next page of a load that a pause put off, and the callback that follows it. */
    private String pausedPage;
    private FeedClient.RequestCallback pausedCallback;

    public InstagramPhotoSourceNavigator(InstagramPhotoSource contentSource, PhotoSourceNavigatorHolder navigatorHolder) {
        super(contentSource, navigatorHolder);
    }

    /**
     * Keeps the next page for resume while paused.
     *
     * @return whether it was kept
     */
    private synchronized boolean putOff(String page, FeedClient.RequestCallback callback) {
        // isPaused is read and the page stored under the same lock that resume holds while it
        // takes the stored page, so a page either waits here or is fetched by the caller.
        if (isPaused) {
            pausedPage = page;
            pausedCallback = callback;
        }
        return isPaused;
    }

    /**
     * Goes on with the page that a pause put off, in the background.
     */
    @Override
    public void resume() {
        final String page;
        final FeedClient.RequestCallback callback;
        synchronized (this) {
            // super.resume() and the read of the stored page happen in one block under putOff's
            // lock.
            super.resume();
            page = pausedPage;
            callback = pausedCallback;
            // Clearing pausedPage makes each stored page resume only once.
            pausedPage = null;
        }
        if (page != null) {
            // getFeed makes the request and calls the callback on the calling thread, so the page
            // is run on a background thread instead.
            ViewUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    getFeed(page, null, callback);
                }
            });
        }
    }

    /**
     * Sends one request and passes its success flag and body to the callback on the same thread.
     * If the parameters can't be encoded, the callback gets failure with a null body.
     */
    private static void getFeed(String query, Bundle params, FeedClient.RequestCallback callback) {
        try {
            final ApiClient.ApiResponse response = ApiClient.request(ApiClient.appendParams(query, params), null, null);
            callback.onRequestComplete(response.succeeded, response.body);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onRequestComplete(false, null);
        }

    }

    /**
     * Returns null unless the entry's type is "image", so other media types are skipped. An image
     * without an images object, or without one of its sizes, is still returned with those fields
     * unset.
     */
    private static Photo parsePhoto(JSONObject object) {
        Photo photo = null;
        if (object != null && IMAGE_TYPE.equals(object.optString(JSON_TYPE))) {
            photo = new Photo();
            final JSONObject images = object.optJSONObject(JSON_IMAGES);
            if (images != null) {
                final JSONObject thumbnail = images.optJSONObject(JSON_THUMBNAIL);
                if (thumbnail != null) {
                    photo.setThumbnailUrl(thumbnail.optString(JSON_URL));
                }
                final JSONObject standardResolution = images.optJSONObject(JSON_STANDARD_RESOLUTION);
                if (standardResolution != null) {
                    photo.setImageUrl(standardResolution.optString(JSON_URL));
                    photo.setWidth(standardResolution.optInt(JSON_WIDTH));
                    photo.setHeight(standardResolution.optInt(JSON_HEIGHT));
                }

            }

        }
        return photo;
    }

    
    /**
     * folder, page and itemsPerPage are not sent with the request; they are only carried into the
     * retry after a new sign-in. The load starts with no sign-in retries used.
     */
    protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
        return onLoadMedia(folder, page, itemsPerPage, 0);
    }

    private LoadMediaResult onLoadMedia(final Folder folder, final int page, final int itemsPerPage,
                                        final int authorizationCount) {
        // The result and the photo list are shared by every page of this load, because the same
        // callback handles each page.
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        final List photos = new ArrayList();
        final Bundle params = new Bundle(1);
        // Only the first request carries the token; later pages are requested with no extra
        // params.
        params.putString("access_token", Instagram.getAccessToken(activity));
        getFeed(InstagramConstants.URL_GET_RECENT_MEDIA, params, new FeedClient.RequestCallback() {

            @Override
            public void onRequestComplete(boolean success, String response) {
                if (success) {
                    try {
                        final JSONObject responseObject = new JSONObject(response);
                        String nextUrl = null;
                        final JSONObject paginationObject = responseObject.optJSONObject("pagination");
                        if (paginationObject != null) {
                            nextUrl = paginationObject.optString("next_url", null);
                        }
                        final JSONObject metaObject = responseObject.optJSONObject("meta");
                        // Without meta the body is not the feed's, and it ends the load as one
                        // that is not JSON does.
                        if (metaObject == null)
                            throw new JSONException("No meta");
                        // Meta code 200 means the page holds media. Any other code is either the
                        // token error or another error whose message is shown.
                        if (metaObject.optInt("code") == 200) {
                            final JSONArray dataArray = responseObject.optJSONArray("data");
                            if (dataArray != null) {
                                final int dataArrayLen = dataArray.length();
                                for (int i = 0; i < dataArrayLen; i++) {
                                    final Photo photo = parsePhoto(dataArray.optJSONObject(i));
                                    if (photo != null)
                                        photos.add(photo);
                                }
                            }
                            // Keep following the next pages until all media is collected; while
                            // paused the next page waits for resume.
                            if (nextUrl != null) {
                                if (!putOff(nextUrl, this)) {
                                    getFeed(nextUrl, null, this);
                                }
                            } else {
                                // With three pages, the first two have a next URL and the third
                                // does not, so the list set here holds the images of all three.
                                result.setItems(photos);
                                result.ready();
                            }
                        } else if (InstagramConstants.ERROR_TOKEN_EXCEPTION.equals(metaObject.optString("error_type"))
                                && authorizationCount < 1) {
                            // Token was rejected: authorize again and retry once
                            Instagram.authorize(activity, new PhotoSource.AuthorizationCompleteCallback() {

                                @Override
                                public void call(boolean cancelled, boolean success, String accessToken) {
                                    // A cancelled sign-in makes the result ready with neither
                                    // items nor a message.
                                    if (!cancelled) {
                                        if (success) {
                                            // The retry runs with authorizationCount 1, so a
                                            // second rejection fails the authorizationCount < 1
                                            // test and shows the error message instead of signing
                                            // in again.
                                            result.setResult(onLoadMedia(folder, page, itemsPerPage,
                                                    authorizationCount + 1));
                                        } else {
                                            result.setMessage(activity.getString(R.string.please_try_again));
                                        }
                                    }
                                    result.ready();
                                }
                            }, photoSource.getClientId(), photoSource.getCallbackUri());
                        } else {
                            // Any other error shows the service's error_message text as it is.
                            result.setMessage(metaObject.optString("error_message"));
                            result.ready();
                        }

                    } catch (JSONException e) {
                        // A body that is not JSON, or has no meta, is logged and ends the load with
                        // the retry message.
                        Logger.info(InstagramPhotoSourceNavigator.class, response);
                        e.printStackTrace();
                        result.setMessage(activity.getString(R.string.please_try_again));
                        result.ready();
                    }
                } else {
                    // A failed request, including one whose parameters could not be encoded, ends
                    // the load with the retry message.
                    result.setMessage(activity.getString(R.string.please_try_again));
                    result.ready();
                }
            }
        });

        return result.waitOnResult();
    }
}
