/*
 * Constants shared by the Instagram classes: the preference key of the stored token, the intent
 * extra keys of the sign-in activity, the API and authorization URLs, the service id and the error
 * type of a rejected token.
 */
package print.io.photosource.impl.instagram;

interface InstagramConstants {

    String ERROR_TOKEN_EXCEPTION = "OAuthAccessTokenException";
    
    int SERVICE_ID = 17;

    interface Prefs {
        String ACCESS_TOKEN = "com.picture.app.prefs.instagram_token";
    }

    interface Extras {
        String CLIENT_ID = "CLIENT_ID";
        String CALLBACK_URI = "CALLBACK_URI";
    }
    
    String URL_GET_RECENT_MEDIA = "https://api.instagram.com/v1/users/self/media/recent";

    String URL_AUTHORIZE = "https://instagram.com/oauth/authorize/";

}
