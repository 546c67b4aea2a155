/*
 * Holds the Picasa service id, the OAuth token scope, the feed URLs and the preference keys under
 * which the chosen account name and token are stored. URL_GET_ALBUM_PHOTOS takes the album id
 * through its %s placeholder.
 */
package print.io.photosource.impl.picasa;

interface PicasaConstants {
    static final int SERVICE_ID = 20;

    final static String AUTH_TOKEN_TYPE = "oauth2:https://picasaweb.google.com/data/";
    final static String URL_GET_ALBUMS = "https://picasaweb.google.com/data/feed/api/user/default";
    final static String URL_GET_ALBUM_PHOTOS = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s";
    final static String URL_DEFAULT_ALBUM = "https://picasaweb.google.com/data/feed/api/user/default/albumid/default";

    interface Prefs {
        public static final String AUTH_TOKEN =
                "com.picture.app.prefs.picasa_google_auth_token";
        public static final String ACCOUNT_NAME =
                "com.picture.app.prefs.picasa_google_account_name";
    }
}
