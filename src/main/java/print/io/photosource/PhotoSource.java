package print.io.photosource;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * A place the user picks photos from. The host lists its sources in PIOConfig.setPhotoSources;
 * the config store writes each one with its concrete class, so a source keeps only its settings
 * in fields.
 */
public interface PhotoSource extends Serializable {

	interface AuthorizationCompleteCallback {
		/**
		 * DefaultPhotoSourceNavigator loads only when success is true. A cancelled or failed login
		 * leaves its grid empty.
		 */
		void call(boolean cancelled, boolean success, String error);
	}

	PhotoSourceNavigator<?> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder);

	int getServiceId();

	String getName(Context context);

	Drawable getSelectImagesIcon(Context context);

	boolean isVisibleInSideMenu();

	Drawable getSideMenuIcon(Context context);

	boolean isAuthorized(Context context);

	/**
	 * The callback may be called from any thread. The default navigator posts its work to the UI
	 * thread.
	 */
	void login(Activity activity, AuthorizationCompleteCallback callback);

	void logout(Activity activity);

	HttpURLConnection openConnectionForImageDownload(Context context, String imageUrl) throws IOException;

}
