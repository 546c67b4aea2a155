/*
 * Runs the OAuth login for Flickr inside a WebView, then makes signed REST calls with the token it
 * stores. onCreate asks for a request token with loginClient, and parseRequestToken puts that
 * token and its secret on loginClient and loads the authorize page. When the page redirects to
 * URL_CALLBACK, dealWithResponse trades the verifier for an access token, and
 * finishAuthorizationProcess saves it to shared preferences and closes the activity. Two static
 * fields link the activity to its callers: the pending completion callback set by authorize, and
 * the shared client that the query helpers use through callApi.
 */
package print.io.photosource.impl.flickr;

import static print.io.photosource.impl.flickr.FlickrConstants.URL_ACCESS_TOKEN;
import static print.io.photosource.impl.flickr.FlickrConstants.URL_API_HOST;
import static print.io.photosource.impl.flickr.FlickrConstants.URL_AUTHORIZE;
import static print.io.photosource.impl.flickr.FlickrConstants.URL_CALLBACK;
import static print.io.photosource.impl.flickr.FlickrConstants.URL_REQUEST_TOKEN;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.flickr.FlickrConstants.Extras;
import print.io.photosource.impl.flickr.FlickrConstants.Prefs;
import print.io.superactivities.SuperActivity;

import unnamed.ApiClient;
import unnamed.StringUtils;
import unnamed.ViewUtils;
import unnamed.FeedClient;
import unnamed.FeedClient.HttpMethod;
import unnamed.FeedClient.RequestCallback;
import unnamed.Logger;

/**
 * Browser activity to work with Flickr
 */
@SuppressLint("SetJavaScriptEnabled")
public class Flickr extends SuperActivity {
    /**
     * Built in onCreate. It becomes the content view only in parseRequestToken, once the authorize
     * page starts loading.
     */
    private WebView webView;
    /**
     * Signs this activity's login requests; the request token and its secret go on it, never on
     * the shared client.
     */
    private FeedClient loginClient;
    /**
     * The pending login callback, set by authorize. Every exit path calls it and then nulls it, so
     * one login is reported at most once. Because the field is static, a second authorize replaces
     * a callback that is still waiting.
     */
    private static PhotoSource.AuthorizationCompleteCallback onAuthorizationComplete;
    /**
     * Shared by all static requests and built from the stored token; a login and a logout drop it,
     * so the next request builds it anew.
     */
    private static FeedClient asyncRestClient;

    /**
     * Posts an API call with the shared client. When no token is stored this opens the login
     * activity instead, and the request fails.
     */
    private static void callApi(Context context, String consumerKey, String consumerSecret, List<NameValuePair> params, RequestCallback callback) {
        // This local hides the static field. Null here means no token was stored and the login
        // activity has just been started.
        FeedClient asyncRestClient = getAsyncRestClient(context, consumerKey, consumerSecret);
        if (asyncRestClient == null) {
            callback.onRequestComplete(false, null);
        } else {
            asyncRestClient.execute(HttpMethod.POST, URL_API_HOST, params, callback);
        }
    }

    /**
     * Requests one page of a photoset's photos. format=json with nojsoncallback=1 asks for bare
     * JSON, not a function-wrapped reply. extras asks for the original format, original dimensions
     * and original URL of each photo.
     */
    protected static void asyncGetAlbumPhotos(String albumId, int pageNum, int pageSize, Context context, RequestCallback callback, String consumerKey, String consumerSecret) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "flickr.photosets.getPhotos"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("nojsoncallback", "1"));
        params.add(new BasicNameValuePair("photoset_id", albumId));
        params.add(new BasicNameValuePair("page", Integer.toString(pageNum)));
        params.add(new BasicNameValuePair("per_page", Integer.toString(pageSize)));
        params.add(new BasicNameValuePair("media", "photos"));
        params.add(new BasicNameValuePair("extras", "original_format,o_dims,url_o"));

        callApi(context, consumerKey, consumerSecret, params, callback);
    }
    
    /**
     * Requests one page of the user's photosets. The page number and page size are sent exactly as
     * given.
     */
    protected static void asyncGetAlbumsList(int pageNum, int pageSize, Context context, RequestCallback callback, String consumerKey, String consumerSecret) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "flickr.photosets.getList"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("nojsoncallback", "1"));
        params.add(new BasicNameValuePair("page", Integer.toString(pageNum)));
        params.add(new BasicNameValuePair("per_page", Integer.toString(pageSize)));

        callApi(context, consumerKey, consumerSecret, params, callback);
    }
    
    /**
     * Searches the photos of the account that owns the stored token; the user_id value "me" stands
     * for that account.
     */
    protected static void asyncGetPhotos(int pageNum, int pageSize, Context context, RequestCallback callback, String consumerKey, String consumerSecret) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "flickr.photos.search"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("nojsoncallback", "1"));
        params.add(new BasicNameValuePair("user_id", "me"));
        params.add(new BasicNameValuePair("page", Integer.toString(pageNum)));
        params.add(new BasicNameValuePair("per_page", Integer.toString(pageSize)));
        params.add(new BasicNameValuePair("media", "photos"));
        params.add(new BasicNameValuePair("extras", "original_format,o_dims,url_o"));

        callApi(context, consumerKey, consumerSecret, params, callback);
    }

    /**
     * Starts this activity with the consumer key and secret as extras; onCreate reads them back to
     * build loginClient. The callback is stored statically and is read only by later events of
     * that activity.
     */
    protected static void authorize(Context context, PhotoSource.AuthorizationCompleteCallback callback, String consumerKey, String consumerSecret) {
    	Intent authIntent = new Intent(context, Flickr.class);
        authIntent.putExtra(Extras.CONSUMER_KEY, consumerKey);
        authIntent.putExtra(Extras.CONSUMER_SECRET, consumerSecret);
        context.startActivity(authIntent);
        onAuthorizationComplete = callback;
    }

    /**
     * Handles the redirect to URL_CALLBACK, whose query carries oauth_token and oauth_verifier, by
     * posting the verifier to the access-token URL. Any other URI ends the login as a failure,
     * with the URI text as the result.
     */
    private void dealWithResponse(Uri uri) {
        if (uri != null && uri.toString().startsWith(URL_CALLBACK)) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onRequestComplete(boolean success, String result) {
                    // A failed exchange passes null, which finishAuthorizationProcess reports as a
                    // failure.
                    finishAuthorizationProcess(success ? result : null);
                }
            };
            String oauthToken = uri.getQueryParameter("oauth_token");
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("oauth_verifier", oauthVerifier));
            // loginClient still holds the request-token secret set in parseRequestToken. Only the
            // token is replaced here, with the one echoed back in the redirect.
            loginClient.setToken(oauthToken);
            loginClient.execute(HttpMethod.POST, URL_ACCESS_TOKEN, params, callback);

        } else {
            if (onAuthorizationComplete != null) {
                onAuthorizationComplete.call(false, false, uri.toString());
                onAuthorizationComplete = null;
            }
            finish();
        }
    }
    
    /**
     * Parses the form-encoded access-token reply, for example
     * "fullname=A&oauth_token=t&oauth_token_secret=s&user_nsid=n&username=u", and saves the four
     * values. A null result, or one with no token such as a refusal, is reported as a failure.
     */
    private void finishAuthorizationProcess(String result) {
        boolean success = false;
        Bundle bundle = new Bundle();
        String fullName = null;
        if (result != null && result.contains("oauth_token=")) {
            success = true;
            String[] pairs = result.split("&");

            for (String pair : pairs) {
                if (pair != null && pair.contains("=")) {
                    // split("=") has no limit, so a value that itself contains "=" keeps only the
                    // text before its second "=". A pair with an empty value, such as "fullname=",
                    // splits into one element and is skipped, so that key reads back as null.
                    String[] keyAndValue = pair.split("=");
                    if (keyAndValue.length > 1) {
                        bundle.putString(keyAndValue[0], keyAndValue[1]);
                    }
                }
            }

            fullName = bundle.getString("fullname");
            String oauthToken = bundle.getString("oauth_token");
            String oauthTokenSecret = bundle.getString("oauth_token_secret");

            String userNsid = bundle.getString("user_nsid");
            String username = bundle.getString("username");

            // The token and its secret are saved before the callback runs, because the callback in
            // getAsyncRestClient reads them straight back from preferences.
            saveAccessToken(oauthToken);
            saveAccessTokenSecret(oauthTokenSecret);
            // The shared client is built anew from the saved token on the next request.
            asyncRestClient = null;
            saveUserNsid(userNsid);
            saveUsername(username);
        }

        if (onAuthorizationComplete != null) {
            // The full name is the result. It is null when the reply had none, even on success.
            onAuthorizationComplete.call(false, success, fullName);
            onAuthorizationComplete = null;
        }
        finish();
    }

    /**
     * Null before the first login and after logout.
     */
    protected static String getAccessToken(Context context) {
        return ViewUtils.getPreferences(context).getString(Prefs.ACCESS_TOKEN, null);
    }

    protected static String getAccessTokenSecret(Context context) {
        return ViewUtils.getPreferences(context).getString(Prefs.ACCESS_TOKEN_SECRET, null);
    }

    /**
     * Creates the client when there is none, using the stored token. With no token it starts the
     * login flow and returns null; the client is built later, in the login callback.
     */
    private static FeedClient getAsyncRestClient(final Context context, final String consumerKey, final String consumerSecret) {
        if (asyncRestClient == null) {
            SharedPreferences preferences = ViewUtils.getPreferences(context);
            String token = preferences.getString(Prefs.ACCESS_TOKEN, null);
            String tokenSecret = preferences.getString(Prefs.ACCESS_TOKEN_SECRET, null);
            if (token == null) {
                // On success the client is built from the newly saved token.
                Flickr.authorize(context, new PhotoSource.AuthorizationCompleteCallback() {
                    @Override
                    public void call(boolean isCancel, boolean isSuccess, String result) {
                        if (!isCancel && isSuccess) {
                            SharedPreferences preferences = ViewUtils.getPreferences(context);
                            String token = preferences.getString(Prefs.ACCESS_TOKEN, null);
                            String tokenSecret = preferences.getString(Prefs.ACCESS_TOKEN_SECRET, null);
                            // Runs after finishAuthorizationProcess has saved the token and nulled
                            // the field, so the client built here is the one kept.
                            asyncRestClient = new FeedClient(consumerKey, consumerSecret, token, tokenSecret);
                        }
                    }
                }, consumerKey, consumerSecret);
            } else {
                asyncRestClient = new FeedClient(consumerKey, consumerSecret, token, tokenSecret);
            }
        }
        // Still null after a login has just been started; callApi then reports failure for that
        // request.
        return asyncRestClient;
    }

    protected static String getUserNsid(Context context) {
        return ViewUtils.getPreferences(context).getString(Prefs.USER_NSID, null);
    }

    protected static String getUsername(Context context) {
        return ViewUtils.getPreferences(context).getString(Prefs.USERNAME, null);
    }

    protected static boolean isAuthorized(Context context) {
        // An empty stored token also counts as not authorized.
        return StringUtils.isNotEmpty(getAccessToken(context));
    }

    /**
     * Each removal is committed on its own; the token goes last, so isAuthorized stays true until
     * the other values are cleared. The shared client, which holds the token too, is dropped.
     */
    protected static void logout(Context context) {
        SharedPreferences prefs = ViewUtils.getPreferences(context);
        prefs.edit().remove(Prefs.USERNAME).commit();
        prefs.edit().remove(Prefs.USER_NSID).commit();
        prefs.edit().remove(Prefs.ACCESS_TOKEN_SECRET).commit();
        prefs.edit().remove(Prefs.ACCESS_TOKEN).commit();
        asyncRestClient = null;
    }

    /**
     * Parses the request-token reply, for example
     * "oauth_callback_confirmed=true&oauth_token=t&oauth_token_secret=s", with the same split as
     * finishAuthorizationProcess. It goes on only when oauth_callback_confirmed is exactly "true".
     * Otherwise, or when the result is null, the pending callback gets a failure with the raw
     * result and the activity finishes.
     */
    private void parseRequestToken(String result) {
        boolean success = false;
        Bundle bundle = new Bundle();
        if (result != null) {
            String[] pairs = result.split("&");

            for (String pair : pairs) {
                if (pair != null && pair.contains("=")) {
                    String[] keyAndValue = pair.split("=");
                    if (keyAndValue.length > 1) {
                        bundle.putString(keyAndValue[0], keyAndValue[1]);
                    }
                }
            }

            String isCallbackConfirmed = bundle.getString("oauth_callback_confirmed");
            if ("true".equals(isCallbackConfirmed)) {
                String oauthToken = bundle.getString("oauth_token");
                String oauthTokenSecret = bundle.getString("oauth_token_secret");
                // This temporary token and secret sign the later access-token request in
                // dealWithResponse.
                loginClient.setToken(oauthToken);
                loginClient.setTokenSecret(oauthTokenSecret);

                Bundle urlParams = new Bundle();
                urlParams.putString("oauth_token", oauthToken);
                String url = null;
                try {
                    // Builds the authorize URL with the request token as its oauth_token query
                    // parameter.
                    url = ApiClient.appendParams(URL_AUTHORIZE, urlParams);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // With no access token stored, the WebView cache, its history and the session
                // cleared by ViewUtils.clearSession are reset before the page loads.
                if (StringUtils.isEmpty(getAccessToken(this))) {
                    webView.clearCache(true);
                    webView.clearHistory();
                    ViewUtils.clearSession(this);
                }
                webView.loadUrl(url);
                setContentView(webView);
                success = true;
            }
        }
        if (!success) {
            if (onAuthorizationComplete != null) {
                onAuthorizationComplete.call(false, false, result);
                onAuthorizationComplete = null;
            }
            finish();
        }
    }

    /**
     * commit() writes synchronously, so the value can be read back right after this returns. The
     * same holds for the other three savers.
     */
    private void saveAccessToken(String oauthToken) {
        ViewUtils.getPreferences(this).edit().putString(Prefs.ACCESS_TOKEN, oauthToken).commit();
    }

    private void saveAccessTokenSecret(String oauthTokenSecret) {
        ViewUtils.getPreferences(this).edit().putString(Prefs.ACCESS_TOKEN_SECRET, oauthTokenSecret).commit();
    }    
    
    private void saveUserNsid(String userNsid) {
        ViewUtils.getPreferences(this).edit().putString(Prefs.USER_NSID, userNsid).commit();
    }
    
    private void saveUsername(String username) {
        ViewUtils.getPreferences(this).edit().putString(Prefs.USERNAME, username).commit();
    }

    /**
     * Back reports a cancel (isCancel true), unlike the error paths, which report a plain failure.
     */
    @Override
    public void onBackPressed() {
        if (onAuthorizationComplete != null) {
            onAuthorizationComplete.call(true, false, null);
            onAuthorizationComplete = null;
        }
        super.onBackPressed();
    }

    /**
     * loginClient starts with any stored access token and secret. parseRequestToken later swaps
     * both for the request token before the user sees the authorize page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = ViewUtils.getPreferences(this);
        String token = preferences.getString(Prefs.ACCESS_TOKEN, null);
        String tokenSecret = preferences.getString(Prefs.ACCESS_TOKEN_SECRET, null);
        loginClient = new FeedClient(getIntent().getStringExtra(Extras.CONSUMER_KEY), getIntent().getStringExtra(Extras.CONSUMER_SECRET), token, tokenSecret);
        webView = new WebView(this);
        // The Flickr login page runs in this WebView with JavaScript on and allowed to open
        // windows.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(URL_CALLBACK)) {
                    dealWithResponse(Uri.parse(url));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            // This overrides WebViewClient's older error method by signature, without an
            // annotation. Any load error ends the login as a failure, with the error description
            // as the result.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.error(Flickr.class, "Error:" + errorCode + ":" + description + ":" + failingUrl);
                if (onAuthorizationComplete != null) {
                    onAuthorizationComplete.call(false, false, description);
                    onAuthorizationComplete = null;
                }
                finish();
            }
        });

        // A failed request-token call is reported as a failure without showing any page.
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onRequestComplete(boolean success, String result) {
                if (success) {
                    parseRequestToken(result);
                } else {
                    if (onAuthorizationComplete != null) {
                        onAuthorizationComplete.call(false, false, result);
                        onAuthorizationComplete = null;
                    }
                    finish();
                }
            }
        };

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The authorize page later redirects to this URL, which shouldOverrideUrlLoading catches.
        params.add(new BasicNameValuePair("oauth_callback", URL_CALLBACK));
        loginClient.execute(HttpMethod.POST, URL_REQUEST_TOKEN, params, callback);
    }
}
