/*
 * Describes Instagram as a photo source: its name, icons and service id, and sign-in through the
 * Instagram activity. The client id and callback URI are set through the setters. login passes
 * them to Instagram.authorize, and the navigator reads them again when a token is rejected.
 * Whether the source is authorized depends only on the token that Instagram has stored.
 */
package print.io.photosource.impl.instagram;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

public class InstagramPhotoSource extends DefaultPhotoSource {

    private static final long serialVersionUID = 3092915329953618176L;

    @Override
    public int getServiceId() {
        return InstagramConstants.SERVICE_ID;
    }

    /**
     * Each call builds a new navigator bound to this source and the given holder.
     */
    public PhotoSourceNavigator<InstagramPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder navigatorHolder) {
        return new InstagramPhotoSourceNavigator(this, navigatorHolder);
    }

    public String getCallbackUri() {
        return callbackUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getName(Context context) {
        return context.getString(R.string.instagram);
    }

    public Drawable getSelectImagesIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_instagram_60);
    }

    /**
     * The logged-in icon is shown whenever a non-empty token is stored.
     */
    public Drawable getSideMenuIcon(Context context) {
        if (isAuthorized(context)) {
            return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_instagram_logged);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_instagram);
        }
    }

    public boolean isAuthorized(Context context) {
        return Instagram.isAuthorized(context);
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return true;
    }

    public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback onComplete) {
        Instagram.authorize(activity, onComplete, clientId, callbackUri);
    }

    public void logout(Activity activity) {
        Instagram.logout(activity);
    }

    public void setCallbackUri(String callbackUri) {
        this.callbackUri = callbackUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

   
    private String clientId;
    private String callbackUri;


}
