/*
 * Runs the login as its own activity. authorize stores the callback and starts the activity with
 * the consumer key and secret. onCreate gets the request token and opens the authorize page, and
 * the callback redirect triggers requestAccessToken, which saves the tokens in shared preferences
 * and finishes. The static helpers read those preferences, and complete tells the stored callback
 * the outcome.
 */
package print.io.photosource.impl.dropbox;

import static print.io.photosource.impl.dropbox.DropboxConstants.URL_ACCESS_TOKEN;
import static print.io.photosource.impl.dropbox.DropboxConstants.URL_AUTHORIZE;
import static print.io.photosource.impl.dropbox.DropboxConstants.URL_CALLBACK;
import static print.io.photosource.impl.dropbox.DropboxConstants.URL_REQUEST_TOKEN;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.dropbox.DropboxConstants.Extras;
import print.io.photosource.impl.dropbox.DropboxConstants.Prefs;
import print.io.superactivities.SuperActivity;

import unnamed.FeedClient;
import unnamed.FeedClient.HttpMethod;
import unnamed.FeedClient.RequestCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Dropbox login (OAuth 1: a request token, the authorize page in a WebView until it redirects to
 * URL_CALLBACK, then the access token) and the calls made with the stored tokens. The access
 * token is kept once more under ACCESS_TOKEN for the file downloads, which take it as a parameter.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Dropbox extends SuperActivity {

	/**
	 * Static so it outlives the activity that authorize() starts; it is told at most once.
	 */
	private static PhotoSource.AuthorizationCompleteCallback onAuthorizationComplete;

	/**
	 * Created in onCreate without a token; setToken then gives it the request token, which the
	 * access-token request is signed with.
	 */
	private FeedClient feedClient;
	private WebView webView;

	/**
	 * A null path asks for URL_METADATA; the request is signed with the stored token pair, which
	 * is null before any login.
	 */
	static void asyncGetPath(Context context, String path, RequestCallback callback, String consumerKey, String consumerSecret) {
		SharedPreferences preferences = ViewUtils.getPreferences(context);
		FeedClient feedClient = new FeedClient(consumerKey, consumerSecret, preferences.getString(Prefs.OAUTH_TOKEN, null), preferences.getString(Prefs.OAUTH_TOKEN_SECRET, null));
		feedClient.execute(HttpMethod.GET, path == null ? DropboxConstants.URL_METADATA : path, new ArrayList<NameValuePair>(), callback);
	}

	static void authorize(Context context, PhotoSource.AuthorizationCompleteCallback callback, String consumerKey, String consumerSecret) {
		Intent intent = new Intent(context, Dropbox.class);
		intent.putExtra(Extras.CONSUMER_KEY, consumerKey);
		intent.putExtra(Extras.CONSUMER_SECRET, consumerSecret);
		context.startActivity(intent);
		// Set after starting the activity; it replaces any earlier callback that was never told.
		onAuthorizationComplete = callback;
	}

	static String getAccessToken(Context context) {
		return ViewUtils.getPreferences(context).getString(Prefs.ACCESS_TOKEN, null);
	}

	static boolean isAuthorized(Context context) {
		// Only the access token counts; a null or empty value means logged out.
		return StringUtils.isNotEmpty(getAccessToken(context));
	}

	static void logout(Context context) {
		// commit is used, so the removal is written when this returns.
		ViewUtils.getPreferences(context).edit().remove(Prefs.OAUTH_TOKEN).remove(Prefs.OAUTH_TOKEN_SECRET).remove(Prefs.UID).remove(Prefs.ACCESS_TOKEN).commit();
	}

	private void complete(boolean cancelled, boolean success, String result) {
		if (onAuthorizationComplete != null) {
			onAuthorizationComplete.call(cancelled, success, result);
			// Cleared after the call, so a later back press or result does not report again.
			onAuthorizationComplete = null;
		}
	}

	/**
	 * Answers come form-encoded, e.g. "oauth_token_secret=s&oauth_token=t&uid=1".
	 */
	private static Uri parse(String response) {
		// The "?" prefix makes Uri read the body as a query, so that
		// getQueryParameter("oauth_token") on "oauth_token=t&uid=1" gives t.
		return Uri.parse("?" + response);
	}

	@Override
	public void onBackPressed() {
		// Leaving by back reports a cancel before the activity closes.
		complete(true, false, null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedClient = new FeedClient(getIntent().getStringExtra(Extras.CONSUMER_KEY), getIntent().getStringExtra(Extras.CONSUMER_SECRET), null, null);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The callback URL is never loaded: reaching it means the user approved, so the
				// access token is requested. Any other URL loads inside this WebView.
				if (url.startsWith(URL_CALLBACK)) {
					requestAccessToken();
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		setContentView(webView);
		feedClient.execute(HttpMethod.POST, URL_REQUEST_TOKEN, new ArrayList<NameValuePair>(), new RequestCallback() {
			@Override
			public void onRequestComplete(boolean success, String response) {
				// A failed request, or a body without oauth_token, ends the flow with the response
				// as the error text.
				String token = success ? parse(response).getQueryParameter("oauth_token") : null;
				if (token == null) {
					complete(false, false, response);
					finish();
					return;
				}
				feedClient.setToken(token);
				// The token and its secret are both needed to sign the access-token request made
				// after the redirect.
				feedClient.setTokenSecret(parse(response).getQueryParameter("oauth_token_secret"));
				// The authorize page gets the request token and the callback URL it should
				// redirect to.
				webView.loadUrl(Uri.parse(URL_AUTHORIZE).buildUpon().appendQueryParameter("oauth_token", token).appendQueryParameter("oauth_callback", URL_CALLBACK).toString());
			}
		});
	}

	/**
	 * Trades the authorized request token, which the client signs with, for the access token.
	 */
	private void requestAccessToken() {
		feedClient.execute(HttpMethod.POST, URL_ACCESS_TOKEN, new ArrayList<NameValuePair>(), new RequestCallback() {
			@Override
			public void onRequestComplete(boolean success, String response) {
				Uri values = parse(response);
				// On failure the body is still parsed, but its token is ignored.
				String token = success ? values.getQueryParameter("oauth_token") : null;
				if (token != null) {
					// Stored with its secret and uid; getAccessToken reads the ACCESS_TOKEN copy.
					ViewUtils.getPreferences(Dropbox.this).edit().putString(Prefs.OAUTH_TOKEN, token).putString(Prefs.OAUTH_TOKEN_SECRET, values.getQueryParameter("oauth_token_secret"))
							.putString(Prefs.UID, values.getQueryParameter("uid")).putString(Prefs.ACCESS_TOKEN, token).commit();
				}
				// Success reports the uid and failure the raw response; the activity closes either
				// way.
				complete(false, token != null, token != null ? values.getQueryParameter("uid") : response);
				finish();
			}
		});
	}

}
