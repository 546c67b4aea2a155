/*
 * Connects Flickr to the photo-source framework. It supplies the name, icons and service id, and
 * hands login, logout and the authorization check to the static methods of the Flickr activity.
 * The consumer key and secret come in through setters and go to Flickr.authorize on login.
 * Browsing is handed to a FlickrPhotoSourceNavigator built for each holder.
 */
package print.io.photosource.impl.flickr;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

/**
 * {@link PhotoSource} implementation for Flickr service.
 * 
 */
public class FlickrPhotoSource extends DefaultPhotoSource {

    private static final long serialVersionUID = -5817010830976370480L;
    /**
     * Null until setConsumerKey is called. A login before that puts null into the activity's
     * intent extras.
     */
    private String consumerKey;
    private String consumerSecret;

    @Override
    public PhotoSourceNavigator<FlickrPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
        return new FlickrPhotoSourceNavigator(this, holder);
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    @Override
    public String getName(Context context) {
    	return context.getString(R.string.flickr);
    }

    @Override
    public Drawable getSelectImagesIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_flickr_60);
    }

    @Override
    public int getServiceId() {
        return FlickrConstants.SERVICE_ID;
    }

    @Override
    public Drawable getSideMenuIcon(Context context) {
        Drawable drawable;
        // The icon is chosen from the stored token on every call, so it follows a login or logout
        // without any state here.
        if (Flickr.isAuthorized(context) == false) {
            drawable = context.getResources().getDrawable(R.drawable.icon_side_menu_ps_flickr);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.icon_side_menu_ps_flickr_logged);
        }
        return drawable;
    }

    @Override
    public boolean isAuthorized(Context context) {
        // True only when a non-empty access token is stored in preferences.
        return Flickr.isAuthorized(context);
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return true;
    }

    @Override
    public void login(Activity context, PhotoSource.AuthorizationCompleteCallback callback) {
        // The callback is kept statically in Flickr and replaces any login callback still pending.
        Flickr.authorize(context, callback, consumerKey, consumerSecret);
    }

    @Override
    public void logout(Activity context) {
        // Clears the stored token, its secret, the username and the user id, and drops the shared
        // API client.
        Flickr.logout(context);
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }
}
