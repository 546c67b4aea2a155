/*
 * Connects Dropbox to the photo-source framework. It supplies the display name, the icons and the
 * service id. It passes login, logout and the authorization check to the Dropbox class. It creates
 * a DropboxPhotoSourceNavigator for browsing folders. The consumer key and secret set through the
 * setters are forwarded unchanged to Dropbox.authorize and, through the navigator, to every folder
 * request. Image downloads get the stored access token appended as an access_token parameter
 * before the default connection logic opens them.
 */
package print.io.photosource.impl.dropbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.ApiClient;

public class DropboxPhotoSource extends DefaultPhotoSource {
	
	/**
	 * Fixed id for Java serialization of this source.
	 */
	private static final long serialVersionUID = -5574565325289218557L;
	
	/**
	 * Null until the setters run; passed through unchecked to Dropbox.authorize and the navigator
	 * requests.
	 */
	private String consumerKey;
	private String consumerSecret;
	
	@Override
	public PhotoSourceNavigator<DropboxPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		// Each call creates a new navigator bound to this source, so it reads the current consumer
		// key and secret.
		return new DropboxPhotoSourceNavigator(this, holder);
	}
	
	public String getConsumerKey() {
		return consumerKey;
	}
	
	public String getConsumerSecret() {
		return consumerSecret;
	}
	
	@Override
	public String getName(Context context) {
		return context.getString(R.string.dropbox);
	}
	
	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_dropbox_60);
	}
	
	@Override
	public int getServiceId() {
		return DropboxConstants.SERVICE_ID;
	}
	
	@Override
	public Drawable getSideMenuIcon(Context context) {
		// Checked on every call, so the side-menu icon follows the current login state.
		if (isAuthorized(context))
			return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_dropbox_logged);
		else
			return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_dropbox);
	}

	@Override
	public boolean isAuthorized(Context context) {
		return Dropbox.isAuthorized(context);
	}
	
	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback callback) {
		Dropbox.authorize(activity, callback, consumerKey, consumerSecret);
	}
	
	@Override
	public void logout(Activity activity) {
		Dropbox.logout(activity);
	}
	
	@Override
	public HttpURLConnection openConnectionForImageDownload(Context context, String imageUrl) throws IOException {
		// The token comes from Dropbox.getAccessToken; ApiClient.appendParams merges it into the
		// image URL.
		Bundle parameters = new Bundle();
		parameters.putString("access_token", Dropbox.getAccessToken(context));
		return super.openConnectionForImageDownload(context, ApiClient.appendParams(imageUrl, parameters));
	}
	
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

}
