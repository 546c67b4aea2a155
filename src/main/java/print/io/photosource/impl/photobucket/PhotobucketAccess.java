package print.io.photosource.impl.photobucket;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A Photobucket login or token refresh answer; the field names are its JSON keys.
 */
class PhotobucketAccess {

	/**
	 * Needed because the JSON key is capitalised as HadError. The other fields match their keys as
	 * spelled.
	 */
	@SerializedName("HadError")
	private boolean hadError;
	private String username;
	private String base_api_url;
	private String access_token;
	private String refresh_token;

	/**
	 * Gives null for a null text and throws on text that is not such JSON.
	 */
	static PhotobucketAccess fromJson(String json) {
		// A new Gson is made on each call.
		return new Gson().fromJson(json, PhotobucketAccess.class);
	}

	boolean isHadError() {
		return hadError;
	}

	String getUsername() {
		return username;
	}

	String getBaseApiUrl() {
		return base_api_url;
	}

	String getAccessToken() {
		return access_token;
	}

	String getRefreshToken() {
		return refresh_token;
	}

}
