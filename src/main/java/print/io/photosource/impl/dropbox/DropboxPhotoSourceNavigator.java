/*
 * Lists a Dropbox folder for the generic photo-source browser. onLoadMedia passes null for the
 * root, or a folder's stored metadata URL, to Dropbox.asyncGetPath. The callback parses the JSON
 * "contents" array into DropboxFolder and DropboxPhoto items, building their URLs from
 * DropboxConstants. The calling thread blocks in waitOnResult until the callback calls ready,
 * which it does after both successful and failed requests.
 */
package print.io.photosource.impl.dropbox;

import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.BackItem;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.piopublic.PhotoData;

import unnamed.FeedClient;

class DropboxPhotoSourceNavigator extends DefaultPhotoSourceNavigator<DropboxPhotoSource> {

	public DropboxPhotoSourceNavigator(DropboxPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
		super(photoSource, holder);
	}
	
	/**
	 * A null path requests the root; otherwise it is a full metadata URL. The method returns the
	 * items and message set before ready.
	 */
	private LoadMediaResult getDropboxPath(String path) {
		final AsyncLoadMediaResult asyncLoadMediaResult = new AsyncLoadMediaResult();
		Dropbox.asyncGetPath(activity, path, new FeedClient.RequestCallback() {
			@Override
			public void onRequestComplete(boolean bSuccess, String strResponse) {
				if (bSuccess) {
					List<Item> items = new ArrayList<>();
					// These are matched against the lower-cased path, so "IMG.JPG" matches "jpg".
					List<String> extensions = Arrays.asList("jpg", "jpeg", "png", "bmp");
					try {
						JSONObject jsonObject = new JSONObject(strResponse);
						String strError = jsonObject.optString("error");
						// optString gives "" when the key is absent, so an empty string means the
						// response carries no error.
						if (strError.length() == 0) {
							JSONArray jsonArrayContents = jsonObject.optJSONArray("contents");
							if (jsonArrayContents != null) {
								for (int i = 0, len = jsonArrayContents.length(); i < len; i++) {
									JSONObject jsonObjectEntry = jsonArrayContents.optJSONObject(i);
									if (jsonObjectEntry != null) {
										boolean isDirectory = jsonObjectEntry.optBoolean("is_dir");
										boolean thumbExists = jsonObjectEntry.optBoolean("thumb_exists");
										
										// Entries that are neither a directory nor
										// thumbnail-capable are skipped.
										if (isDirectory || thumbExists) {
											String pathAndFilename = jsonObjectEntry.optString("path");
											// For "/Trips/a.jpg" lastIndexOf gives 6, so the name
											// is "a.jpg". A path without "/" gives -1 + 1 = 0,
											// which keeps the whole string.
											String name = pathAndFilename.substring(pathAndFilename.lastIndexOf("/") + 1);
											// Each name is percent-encoded and the "/" between names
											// kept, so "/Trips & #1/a b.jpg" becomes
											// "/Trips%20%26%20%231/a%20b.jpg".
											String encodedPathAndFilename = Uri.encode(pathAndFilename, "/");
											if (isDirectory) {
												items.add(new DropboxFolder(name, String.format(DropboxConstants.URL_GET_FOLDER_METADATA, encodedPathAndFilename)));
											} else if (thumbExists) {
												// Locale.US keeps lower-casing the same on every
												// device locale.
												String nameToLower = pathAndFilename.toLowerCase(Locale.US);
												// only image files with a supported extension are listed
												for (String extension : extensions) {
													if (nameToLower.endsWith(extension)) {
														// The break adds at most one photo per entry.
														items.add(new DropboxPhoto(String.format(DropboxConstants.URL_GET_FILE, encodedPathAndFilename), String.format(DropboxConstants.URL_GET_THUMBNAIL, encodedPathAndFilename), name));
														break;
													}
												}
											}
										}
									}
								}
							}
						} else {
							// An error reported by the server is only shown as a toast; the result
							// gets an empty item list and no retry message.
							Toast.makeText(activity, strError, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed response keeps whatever entries were parsed before the error,
						// with the retry message.
						e.printStackTrace();
						asyncLoadMediaResult.setMessage(activity.getString(R.string.please_try_again));
					}
					// Items are set even after a parse error, so a partial list can reach the
					// browser.
					asyncLoadMediaResult.setItems(items);
				} else {
					// A failed request sets only the retry message and no item list.
					asyncLoadMediaResult.setMessage(activity.getString(R.string.please_try_again));
				}
				asyncLoadMediaResult.ready();
			}
		}, photoSource.getConsumerKey(), photoSource.getConsumerSecret());
		return asyncLoadMediaResult.waitOnResult();
	}
	
	@Override
	protected BackItem createBackItem() {
		return new DropboxBackItem();
	}
	
	@Override
	protected PhotoData createPhotoData(Photo photo) {
		PhotoData photoData = super.createPhotoData(photo);
		// Dropbox file URLs load only with the appended access_token, so the photo data is flagged
		// as not publicly accessible.
		photoData.setImageUrlPubliclyAccessible(false);
		return photoData;
	}

	@Override
	protected LoadMediaResult onLoadMedia(Folder parentFolder, int page,
			int pageSize) {
		// page and pageSize are ignored, so each call returns the whole folder. The cast holds
		// because this navigator creates DropboxFolder as its only folder type.
		return parentFolder == null ? getDropboxPath(null) : getDropboxPath(((DropboxFolder) parentFolder).getPath());
	}

}
