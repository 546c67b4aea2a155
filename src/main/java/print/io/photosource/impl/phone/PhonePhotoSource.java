/*
 * Describes the device's own photo gallery as a photo source. It supplies a service id, a name and
 * an icon, and it hands browsing to a PhonePhotoSourceNavigator bound to this instance. No sign-in
 * is needed: login and logout do nothing and isAuthorized always returns true. The source is kept
 * out of the side menu, so it has no side-menu icon.
 */
package print.io.photosource.impl.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

public class PhonePhotoSource extends DefaultPhotoSource {

	/**
	 * Holds the numeric id that getServiceId reports for this source.
	 */
	interface PhoneConstants {
		int SERVICE_ID = 16;
	}
	
	private static final long serialVersionUID = 2765164009249065624L;
	
	@Override
	public PhotoSourceNavigator<PhonePhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
		return new PhonePhotoSourceNavigator(this, photoSourceNavigatorHolder);
	}
	
	@Override
	public int getServiceId() {
		return PhoneConstants.SERVICE_ID;
	}
	
	@Override
	public Drawable getSelectImagesIcon(final Context context) {
		return context.getResources().getDrawable(R.drawable.icon_phone_60);
	}
	
	@Override
	public String getName(final Context context) {
		return context.getString(R.string.phone);
	}
	
	@Override
	public boolean isVisibleInSideMenu() {
		return false;
	}
	
	@Override
	public Drawable getSideMenuIcon(final Context context) {
		return null;
	}
	
	@Override
	public void logout(final Activity activity) {}
	
	@Override
	public void login(final Activity activity, final PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback) {}
	
	@Override
	public boolean isAuthorized(final Context context) {
		return true;
	}

}
