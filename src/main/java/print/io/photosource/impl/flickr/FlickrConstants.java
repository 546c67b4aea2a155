/*
 * Holds the Flickr endpoints, the intent-extra keys and the preference keys shared by the login
 * and API code. The login uses the request-token, authorize and access-token URLs in that order,
 * and it catches URL_CALLBACK as a redirect instead of loading it. SERVICE_ID is what the photo
 * source reports.
 */
package print.io.photosource.impl.flickr;

interface FlickrConstants {

    String URL_API_HOST = "https://api.flickr.com/services/rest/";
    String URL_AUTHORIZE = "https://www.flickr.com/services/oauth/authorize";
    String URL_CALLBACK = "http://x-oauthflow-flickr";
    String URL_REQUEST_TOKEN = "https://www.flickr.com/services/oauth/request_token";
    String URL_ACCESS_TOKEN = "https://www.flickr.com/services/oauth/access_token";
    
    int SERVICE_ID = 19;
    
    /**
     * A format string with four %s placeholders, filled in by String.format-style callers.
     */
    String URL_COMMON = "http://farm%s.staticflickr.com/%s/%s_%s_";
    
    interface Extras {
        String CONSUMER_KEY = "CONSUMER_KEY";
        String CONSUMER_SECRET = "CONSUMER_SECRET";
    }
    
    interface Prefs {

        String ACCESS_TOKEN = "com.picture.app.prefs.flickr_token";
        String ACCESS_TOKEN_SECRET = "com.picture.app.prefs.flickr_token_secret";
        String USERNAME = "com.picture.app.prefs.flickr_username";
        String USER_NSID = "com.picture.app.prefs.flickr_user_nsid";

    }
}
