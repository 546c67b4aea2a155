package print.io.photosource.impl.dropbox;

interface DropboxConstants {
	int SERVICE_ID = 21;

	String URL_CALLBACK = "http://x-oauthflow-dropbox";
	String URL_REQUEST_TOKEN = "https://api.dropbox.com/1/oauth/request_token";
	String URL_AUTHORIZE = "https://www.dropbox.com/1/oauth/authorize";
	String URL_ACCESS_TOKEN = "https://api.dropbox.com/1/oauth/access_token";
	String URL_METADATA = "https://api.dropbox.com/1/metadata/dropbox";
	/**
	 * Each path-based URL takes one %s filled by String.format with a path that starts with "/"
	 * and is percent-encoded but for its "/", so it lands right after "dropbox" or "auto".
	 */
	String URL_GET_FILE = "https://api-content.dropbox.com/1/files/dropbox%s";
	/**
	 * size=m asks for a medium thumbnail; this URL feeds the grid cells, while URL_GET_FILE is
	 * used for the full image.
	 */
	String URL_GET_THUMBNAIL = "https://api-content.dropbox.com/1/thumbnails/auto%s?size=m";
	String URL_GET_FOLDER_METADATA = "https://api.dropbox.com/1/metadata/dropbox%s";
	String URL_ACCOUNT_INFO = "https://api.dropbox.com/1/account/info";

	/**
	 * Keys under which the OAuth tokens and uid are stored; renaming one loses the stored login of
	 * existing installs.
	 */
	public interface Prefs {
		String OAUTH_TOKEN = "com.picture.app.prefs.dropbox_oauth_token";
		String OAUTH_TOKEN_SECRET = "com.picture.app.prefs.dropbox_oauth_token_secret";
		String UID = "com.picture.app.prefs.dropbox_uid";
		String ACCESS_TOKEN = "com.picture.app.prefs.dropbox_access_token";
	}
	
	/**
	 * Keys for passing the consumer key and secret between components.
	 */
	interface Extras {
		String CONSUMER_KEY = "CONSUMER_KEY";
		String CONSUMER_SECRET = "CONSUMER_SECRET";
	}
}
