/*
 * Base for sources whose images are fetched over HTTP(S): downloads open a connection on the URL
 * that UrlBuilder.resolve returns, and logins go through a shared user name and password dialog.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import print.io.photosource.PhotoSource;

import unnamed.UrlBuilder;

public abstract class DefaultPhotoSource implements PhotoSource {

	@Override
	public HttpURLConnection openConnectionForImageDownload(Context context, String imageUrl) throws IOException {
		// The cast throws ClassCastException when the resolved URL opens a connection that is not
		// HTTP.
		return (HttpURLConnection) new URL(UrlBuilder.resolve(imageUrl)).openConnection();
	}

	/**
	 * Asks for a user name and password in a dialog titled with this source's name.
	 */
	protected void showLoginDialog(FragmentActivity activity, DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback callback) {
		// The class name serves as the fragment tag.
		new DialogPhotoSourceLogin(getName(activity), callback).show(activity.getSupportFragmentManager(), getClass().getName());
	}

}
