/*
 * Connects the photo source to the Photobucket web API. Signing in through a service endpoint
 * stores the returned username, base API url, access token and refresh token in shared
 * preferences, and these are used to list albums and the photos of an album. The static getters
 * read each value from preferences and fall back to the value held on the PhotobucketPhotoSource
 * passed in. Album and photo loads run on a new thread and report through a listener. On a 400,
 * 401 or 404 response they refresh the tokens and retry themselves, at most twice, and logout
 * removes all four stored values.
 */
package print.io.photosource.impl.photobucket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.ApiClient;
import unnamed.StringUtils;
import unnamed.ViewUtils;
import unnamed.UrlBuilder;

class Photobucket {
	
	/**
	 * Receives the outcome of an album load: whether it succeeded, the HTTP status (0 if none was
	 * read, -1 if the request was never sent) and the parsed albums.
	 */
	public interface PhotobucketAlbumsLoadCompleteListener {
		public void onComplete(final boolean success, final int responseCode, final List<PhotobucketAlbum> albums);
	}
	
	/**
	 * Same contract as the album listener, carrying photos instead of albums.
	 */
	public interface PhotobucketPhotosLoadCompleteListener {
		public void onComplete(final boolean success, final int responseCode, final List<Photo> photos);
	}
	
	/**
	 * Each getter returns the stored preference, or defaultValue when no value is stored under
	 * that key.
	 */
	private static String getAccessToken(final Context context, final String defaultValue) {
		return ViewUtils.getPreferences(context).getString(PhotobucketConstants.Prefs.ACCESS_TOKEN, defaultValue);
	}
	
	private static String getBaseApiUrl(final Context context, final String defaultValue) {
		return ViewUtils.getPreferences(context).getString(PhotobucketConstants.Prefs.BASE_API_URL, defaultValue);
	}
	
	private static String getRefreshToken(final Context context, final String defaultValue) {
		return ViewUtils.getPreferences(context).getString(PhotobucketConstants.Prefs.REFRESH_TOKEN, defaultValue);
	}
	
	private static String getUsername(final Context context, final String defaultValue) {
		return ViewUtils.getPreferences(context).getString(PhotobucketConstants.Prefs.USERNAME, defaultValue);
	}
	
	/**
	 * Counts as authorized when a non-empty access token is stored or, failing that, is given as
	 * the default.
	 */
	protected static boolean isAuthorized(final Context context, final String defaultTokenValue) {
		return StringUtils.isNotEmpty(getAccessToken(context, defaultTokenValue));
	}
	
	/**
	 * repeatTimes counts the token-refresh retries still allowed after a 400, 401 or 404 response.
	 */
	private static void loadAlbums(final Context context, final PhotobucketAlbumsLoadCompleteListener callback, final int repeatTimes, final PhotobucketPhotoSource photobucketPhotoSource) {
		final ArrayList<PhotobucketAlbum> resultAlbums = new ArrayList<PhotobucketAlbum>();
		final String username = getUsername(context, photobucketPhotoSource.getUsername());
		final String baseApiUrl = getBaseApiUrl(context, photobucketPhotoSource.getBaseApiUrl());
		final String accessToken = getAccessToken(context, photobucketPhotoSource.getAccessToken());
		// Without these three values no request can be built, so the listener hears failure at
		// once, on the calling thread, with response code -1 and an empty list.
		if (baseApiUrl == null || accessToken == null || username == null) {
			callback.onComplete(false, -1, resultAlbums);
			return;
		}
		// The query asks for stats, and the parser below reads each album's stats.imageCount.
		final String url = new StringBuilder(baseApiUrl).append("/v2/users/").append(username).append("/albums?a=stats").toString();
		// The request and parsing run on a new thread, so the listener is called on that thread,
		// not the caller's.
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				int responseCode = 0;
				final Bundle headers = new Bundle(1);
				headers.putString("Authorization", "Bearer " + accessToken);
				final ApiClient.ApiResponse response = ApiClient.get(url, null, headers);
				try {
					responseCode = response.statusCode;
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							try {
								// A JSON error stops parsing but still counts as success, so the
								// listener gets whatever albums were parsed before the error,
								// possibly none.
								final JSONArray jsonAlbums = new JSONObject(response.body).getJSONArray("albums");
								for (int i = 0; i < jsonAlbums.length(); i++) {
									final JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);
									final int imageCount = jsonAlbum.getJSONObject("stats").getInt("imageCount");
									// Albums with no images are left out; an album with an empty
									// or missing title gets the default title instead.
									if (imageCount > 0) {
										String title = jsonAlbum.optString("title");
										if (StringUtils.isEmpty(title)) {
											title = PhotobucketConstants.PHOTOBUCKET_DEFAULT_ALBUM_TITLE;
										}
										resultAlbums.add(new PhotobucketAlbum(jsonAlbum.getString("id"), title, jsonAlbum.optString("thumbnailUrl"), imageCount));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							success = true;
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:
						case HttpURLConnection.HTTP_BAD_REQUEST:
						case HttpURLConnection.HTTP_NOT_FOUND:
							// refresh the token and retry on authorization errors
							if (repeatTimes > 0) {
								refreshToken(context, photobucketPhotoSource);
								// The retry starts another thread with repeatTimes one lower, and
								// this thread returns without calling back, leaving that to the
								// last attempt. Starting from 2, one load makes at most three
								// album requests.
								Photobucket.loadAlbums(context, callback, repeatTimes - 1, photobucketPhotoSource);
								return;
							}
							break;
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				// Reached for a 200, for an error code with no retries left, for any other status,
				// or after an exception. success is true only when the 200 branch ran.
				if (callback != null) {
					callback.onComplete(success, responseCode, resultAlbums);
				}
			}
		}.start();
	}

	/**
	 * Entry point for callers: starts the album load with two retries allowed.
	 */
	protected static void loadAlbums(final Context context, final PhotobucketAlbumsLoadCompleteListener callback, final PhotobucketPhotoSource photobucketPhotoSource) {
		Photobucket.loadAlbums(context, callback, 2, photobucketPhotoSource);
	}
	
	/**
	 * Same flow as the album load, but paged by limit and offset, and albumId must be non-null as
	 * well.
	 */
	@SuppressLint("DefaultLocale")
	private static void loadPhotosForAlbum(final Context context, final String albumId, final int limit, final int offset, final PhotobucketPhotosLoadCompleteListener callback, final int repeatTimes, final PhotobucketPhotoSource photobucketPhotoSource) {
		final ArrayList<Photo> photos = new ArrayList<Photo>();
		final String username = getUsername(context, photobucketPhotoSource.getUsername());
		final String baseApiUrl = getBaseApiUrl(context, photobucketPhotoSource.getBaseApiUrl());
		final String accessToken = getAccessToken(context, photobucketPhotoSource.getAccessToken());
		if (baseApiUrl == null || accessToken == null || username == null || albumId == null) {
			callback.onComplete(false, -1, photos);
			return;
		}
		// For example, limit 20 with offset 40 requests images 41 to 60, the third page of 20.
		// filter=image restricts the media to images.
		final String url = String.format("%s/v2/users/%s/albums/%s/media?filter=image&limit=%d&offset=%d", baseApiUrl, username, albumId, limit, offset);
		new Thread() {
			@Override
			@SuppressLint("DefaultLocale")
			public void run() {
				boolean success = false;
				int responseCode = 0;
				try {
					final Bundle headers = new Bundle(1);
					headers.putString("Authorization", "Bearer " + accessToken);
					final ApiClient.ApiResponse response = ApiClient.get(url, null, headers);
					responseCode = response.statusCode;
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							try {
								final JSONObject jsonResult = new JSONObject(response.body);
								// A missing media array, or a photo without originalUrl, ends the
								// loop but keeps success true. Only a body that is not a JSON
								// object leaves success false, through the outer catch.
								try {
									final JSONArray jsonMedia = jsonResult.getJSONArray("media");
									for (int i = 0; i < jsonMedia.length(); i++) {
										final JSONObject jsonPhoto = jsonMedia.getJSONObject(i);
										final String thumbnailUrl = jsonPhoto.optString("thumbnailUrl");
										final String originalUrl = jsonPhoto.getString("originalUrl");
										photos.add(new Photo(originalUrl, thumbnailUrl));
									}
								} catch (final JSONException e) {
									e.printStackTrace();
								}
								success = true;
							} catch (final Exception e) {
								e.printStackTrace();
							}
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:
						case HttpURLConnection.HTTP_BAD_REQUEST:
						case HttpURLConnection.HTTP_NOT_FOUND:
							// refresh the token and retry on authorization errors
							try {
								// Once repeatTimes reaches 0 the switch falls through to the
								// callback, which gets success false with the error code.
								if (repeatTimes > 0) {
									refreshToken(context, photobucketPhotoSource);
									Photobucket.loadPhotosForAlbum(context, albumId, limit, offset, callback, repeatTimes - 1, photobucketPhotoSource);
									return;
								}
							} catch (final Exception e) {
								e.printStackTrace();
							} 
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.onComplete(success, responseCode, photos);
				}
			}
		}.start();
	}

	/**
	 * Entry point for callers: starts the page load with two retries allowed.
	 */
	protected static void loadPhotosForAlbum(final Context context, final String albumId, final int limit, final int offset, final PhotobucketPhotosLoadCompleteListener callback, final PhotobucketPhotoSource photobucketPhotoSource) {
		Photobucket.loadPhotosForAlbum(context, albumId, limit, offset, callback, 2, photobucketPhotoSource);
	}
	
	/**
	 * Returns true only when the service call succeeds and the parsed access data reports no
	 * error; all four values are then saved. Any exception yields false.
	 */
	protected static boolean login(final Context context, final String username, final String password) {
		try {
			// The credentials go in a POSTed form, so no log of the address records the password
			final Bundle credentials = new Bundle(2);
			credentials.putString("username", username);
			credentials.putString("password", password);
			// The sign-in endpoint comes from the restored PIO config under the service key
			// photobucketv2.
			final ApiClient.ApiResponse response = ApiClient.postForm(UrlBuilder.getServiceUrl(PIO.getRestoredPIOConfig(context), "photobucketv2"), credentials);
			if (response.succeeded) {
				final PhotobucketAccess photobucketAccess = PhotobucketAccess.fromJson(response.body);
				if (photobucketAccess != null && !photobucketAccess.isHadError()) {
					saveUsername(context, photobucketAccess.getUsername());
					saveBaseApiUrl(context, photobucketAccess.getBaseApiUrl());
					saveAccessToken(context, photobucketAccess.getAccessToken());
					saveRefreshToken(context, photobucketAccess.getRefreshToken());
					return true;
				} 
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each key is removed in its own edit and commit, so the four removals are separate writes.
	 */
	protected static void logout(final Context context) {
		final SharedPreferences preferences = ViewUtils.getPreferences(context);
		preferences.edit().remove(PhotobucketConstants.Prefs.BASE_API_URL).commit();
		preferences.edit().remove(PhotobucketConstants.Prefs.ACCESS_TOKEN).commit();
		preferences.edit().remove(PhotobucketConstants.Prefs.REFRESH_TOKEN).commit();
		preferences.edit().remove(PhotobucketConstants.Prefs.USERNAME).commit();
	}
	
	/**
	 * Exchanges the refresh token for new tokens at the API's OAuth token endpoint, using the
	 * client id and secret held on the photo source. Returns false when any of the four values is
	 * null, the call fails, or the response reports an error.
	 */
	private static boolean refreshToken(final Context context, final PhotobucketPhotoSource photobucketPhotoSource) {
		final String baseApiUrl = getBaseApiUrl(context, photobucketPhotoSource.getBaseApiUrl());
		final String refreshToken = getRefreshToken(context, photobucketPhotoSource.getRefreshToken());
		final String clientSecret = photobucketPhotoSource.getClientSecret();
		final String clientId = photobucketPhotoSource.getClientId();
		if (clientId == null || clientSecret == null || baseApiUrl == null || refreshToken == null) {
			return false;
		}
		try {
			final String url = String.format("%s%s", baseApiUrl, "/v2/oauth/token");
			final Bundle data = new Bundle(4);
			data.putString(PhotobucketConstants.Params.GRANT_TYPE, "refresh_token");
			data.putString(PhotobucketConstants.Params.REFRESH_TOKEN, refreshToken);
			data.putString(PhotobucketConstants.Params.CLIENT_ID, clientId);
			data.putString(PhotobucketConstants.Params.CLIENT_SECRET, clientSecret);
			final ApiClient.ApiResponse response = ApiClient.postForm(url, data);
			if (response.succeeded) {
				final PhotobucketAccess photobucketAccess = PhotobucketAccess.fromJson(response.body);
				// Only the two tokens are replaced; the username and base API url stay as saved at
				// sign-in.
				if (photobucketAccess != null && !photobucketAccess.isHadError()) {
					saveAccessToken(context, photobucketAccess.getAccessToken());
					saveRefreshToken(context, photobucketAccess.getRefreshToken());
					return true;
				} 
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each saver writes one key and commits it synchronously before returning.
	 */
	private static void saveAccessToken(final Context context, final String accessToken) {
		ViewUtils.getPreferences(context).edit().putString(PhotobucketConstants.Prefs.ACCESS_TOKEN, accessToken).commit();
	}
	
	private static void saveBaseApiUrl(final Context context, final String baseApiUrl) {
		ViewUtils.getPreferences(context).edit().putString(PhotobucketConstants.Prefs.BASE_API_URL, baseApiUrl).commit();
	}
	
	private static void saveRefreshToken(final Context context, final String refreshToken) {
		ViewUtils.getPreferences(context).edit().putString(PhotobucketConstants.Prefs.REFRESH_TOKEN, refreshToken).commit();
	}
	
	private static void saveUsername(final Context context, final String username) {
		ViewUtils.getPreferences(context).edit().putString(PhotobucketConstants.Prefs.USERNAME, username).commit();
	}
	
}
