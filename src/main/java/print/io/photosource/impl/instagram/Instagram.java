/*
 * Runs Instagram sign-in in a full-screen WebView and keeps the resulting access token in the
 * app's preferences. authorize starts this activity with the client id and callback URI as extras,
 * and it stores the caller's callback in a static field shared by all instances. onCreate loads
 * the authorization page, and the WebViewClient watches each navigation. A navigation to the
 * callback URI goes to dealWithResponse, which saves the token and reports the outcome. Back press
 * and load errors also report, and each path clears the callback so it is called at most once.
 */
package print.io.photosource.impl.instagram;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;

import print.io.photosource.PhotoSource;
import print.io.superactivities.SuperActivity;

import unnamed.ApiClient;
import unnamed.Logger;
import unnamed.StringUtils;
import unnamed.ViewUtils;

@SuppressLint("SetJavaScriptEnabled")
public class Instagram extends SuperActivity {


    /**
     * Set by authorize and cleared after each call, so any later event reports only once a new
     * authorize has set it again.
     */
    private static PhotoSource.AuthorizationCompleteCallback onComplete;

    protected static void authorize(Context context, PhotoSource.AuthorizationCompleteCallback onComplete, String clientId,
                                    String callbackUri) {
        final Intent intent = new Intent(context, Instagram.class);
        intent.putExtra(InstagramConstants.Extras.CLIENT_ID, clientId);
        intent.putExtra(InstagramConstants.Extras.CALLBACK_URI, callbackUri);
        context.startActivity(intent);
        Instagram.onComplete = onComplete;
    }

    protected static String getAccessToken(Context context) {
        return ViewUtils.getPreferences(context).getString(InstagramConstants.Prefs.ACCESS_TOKEN, null);
    }

    /**
     * Authorized means a non-empty token is stored; no check is made with the service.
     */
    protected static boolean isAuthorized(Context context) {
        if (StringUtils.isNotEmpty(getAccessToken(context))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes only the stored token. Cookies and the web cache are cleared on the next onCreate,
     * because no token is then stored.
     */
    protected static void logout(Context context) {
        ViewUtils.getPreferences(context).edit().remove(InstagramConstants.Prefs.ACCESS_TOKEN).commit();
    }
    

    private WebView webView;

    /**
     * The token is everything after "access_token=" in the fragment, so a fragment
     * "access_token=abc" gives "abc". A callback URL without a token still ends the activity,
     * reporting not cancelled and not successful with a null token.
     */
    private void dealWithResponse(Uri uri, String callbackUri) {
        if (uri != null && uri.toString().startsWith(callbackUri)) {
            String accessToken = null;
            boolean ok = false;
            final String fragment = uri.getFragment();
            if (fragment != null) {
                final int index = fragment.indexOf("access_token=");
                if (index != -1) {
                    accessToken = fragment.substring(index + "access_token=".length());
                    saveAccessToken(accessToken);
                    ok = true;
                }
            }

            if (onComplete != null) {
                onComplete.call(false, ok, accessToken);
                onComplete = null;
            }
            finish();
        }
    }

   
    private void saveAccessToken(String accessToken) {
        ViewUtils.getPreferences(this).edit().putString(InstagramConstants.Prefs.ACCESS_TOKEN, accessToken).commit();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back reports a cancelled, unsuccessful sign-in.
        if (onComplete != null) {
            onComplete.call(true, false, null);
            onComplete = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info(Instagram.class, "Error:" + errorCode + ":" + description + ":" + failingUrl);
                if (onComplete != null) {
                    // On a load error the description is passed where a token would otherwise go.
                    onComplete.call(false, false, description);
                    onComplete = null;
                }
                finish();
            }

            // Returns true for every URL, so the view itself never loads the callback URI; every
            // other URL is loaded in the same view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final String callbackUri = getIntent().getStringExtra(InstagramConstants.Extras.CALLBACK_URI);
                if (url.startsWith(callbackUri)) {
                    dealWithResponse(Uri.parse(url), callbackUri);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

        });
        final Bundle params = new Bundle();
        params.putString("client_id", getIntent().getStringExtra(InstagramConstants.Extras.CLIENT_ID));
        params.putString("redirect_uri", getIntent().getStringExtra(InstagramConstants.Extras.CALLBACK_URI));
        // The token response type asks for the token in the redirect's fragment, which
        // dealWithResponse reads.
        params.putString("response_type", "token");
        String authorizationUrl = null;
        try {
            authorizationUrl = ApiClient.appendParams(InstagramConstants.URL_AUTHORIZE, params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Without a stored token, drop any cached session so the login page is shown
        if (StringUtils.isEmpty(getAccessToken(this))) {
            webView.clearCache(true);
            webView.clearHistory();
            ViewUtils.clearCookies(this);
        }
        webView.loadUrl(authorizationUrl);
        setContentView(webView);

    }

}
