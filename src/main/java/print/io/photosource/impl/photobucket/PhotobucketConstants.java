/*
 * Fixed strings for Photobucket: form parameter names for the token refresh request,
 * shared-preference keys for the stored sign-in values, the title given to untitled albums, and
 * the service id this source reports.
 */
package print.io.photosource.impl.photobucket;

interface PhotobucketConstants {
	
	interface Params {
		public static final String GRANT_TYPE = "grant_type";
		public static final String REFRESH_TOKEN = "refresh_token";
		public static final String CLIENT_ID = "client_id";
		public static final String CLIENT_SECRET = "client_secret";
	}

	interface Prefs {
		public static final String BASE_API_URL = "com.picture.app.prefs.photobucket_base_api_url";
		public static final String ACCESS_TOKEN = "com.picture.app.prefs.photobucket_access_token";
	    public static final String REFRESH_TOKEN = "com.picture.app.prefs.photobucket_refresh_token";
	    public static final String USERNAME = "com.picture.app.prefs.photobucket_username";
	}
	
	public static final String PHOTOBUCKET_DEFAULT_ALBUM_TITLE = "Your Bucket";
	
	public static final int SERVICE_ID = 22;
	
}
