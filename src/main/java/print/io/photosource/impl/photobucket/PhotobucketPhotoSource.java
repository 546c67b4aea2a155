/*
 * Describes Photobucket as a photo source shown in the side menu, and holds its configuration
 * (base API url, tokens, username, client id and secret, default album id), all set through
 * setters. Photobucket reads these fields as fallbacks when shared preferences hold no value, and
 * this class delegates sign-in, sign-out and the authorization check to it. Browsing goes to a
 * PhotobucketPhotoSourceNavigator bound to this instance. Image downloads open their own
 * connection with a Referer header set.
 */
package print.io.photosource.impl.photobucket;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;
import print.io.photosource.defaultgenericimpl.DialogPhotoSourceLogin;

import unnamed.UrlBuilder;

public class PhotobucketPhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 158908499304005990L;
	
	/**
	 * These fields are only defaults passed to Photobucket; values saved in preferences after
	 * sign-in take precedence over them.
	 */
	private String baseApiUrl;
	private String accessToken;
	private String refreshToken;
	private String username;
	private String clientId;
	private String clientSecret;
	private String defaultAlbumId;

	@Override
	public PhotoSourceNavigator<PhotobucketPhotoSource> createPhotoSourceNavigator(final PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
		return new PhotobucketPhotoSourceNavigator(this, photoSourceNavigatorHolder);
	}
	
	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	public int getServiceId() {
		return PhotobucketConstants.SERVICE_ID;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getBaseApiUrl() {
		return baseApiUrl;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getDefaultAlbumId() {
		return defaultAlbumId;
	}
	
	@Override
	public String getName(final Context context) {
		return context.getString(R.string.photobucket);
	}
	
	public String getRefreshToken() {
		return refreshToken;
	}
	
	@Override
	public Drawable getSelectImagesIcon(final Context context) {
		return context.getResources().getDrawable(R.drawable.icon_photobucket_60);
	}
	
	@Override
	public Drawable getSideMenuIcon(final Context context) {
		// The side-menu icon switches to its signed-in form once a non-empty access token is
		// available.
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_photobucket_logged);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_photobucket);
		}
	}
	
	public String getUsername() {
		return username;
	}
	
	@Override
	public boolean isAuthorized(final Context context) {
		// The accessToken field is only the fallback; a token saved in preferences is checked
		// first.
		return Photobucket.isAuthorized(context, accessToken);
	}
	
	@Override
	public void login(final Activity activity, final PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback) {
		// The activity must be a FragmentActivity, or the cast throws. attemptLogin forwards the
		// entered username and password to Photobucket.login and returns its result.
		showLoginDialog((FragmentActivity)activity, new DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback() {
			
			@Override
			public void onLoginComplete(final boolean result, final String message) {
				if (authorizationCompleteCallback != null) {
					// Passes false as the first argument, where onCancel passes true, with the
					// login result and message following.
					authorizationCompleteCallback.call(false, result, message);
				}
			}
			
			@Override
			public boolean attemptLogin(final String username, final String password) {
				return Photobucket.login(activity, username, password);
			}
			
			@Override
			public void onCancel() {
				if (authorizationCompleteCallback != null) {
					authorizationCompleteCallback.call(true, false, null);
				}
			}
		});
	}
	
	@Override
	public void logout(final Activity activity) {
		Photobucket.logout(activity);
	}
	
	@Override
	public HttpURLConnection openConnectionForImageDownload(final Context context, final String url) throws IOException {
		// openConnection does not connect yet, so the caller can still add request properties
		// before reading the response.
		final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(UrlBuilder.resolve(url)).openConnection();
		httpURLConnection.setRequestProperty("Referer", "*.imageshop.example");
		return httpURLConnection;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void setBaseApiUrl(String baseApiUrl) {
		this.baseApiUrl = baseApiUrl;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	public void setDefaultAlbumId(String defaultAlbumId) {
		this.defaultAlbumId = defaultAlbumId;
	}
	
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
}
