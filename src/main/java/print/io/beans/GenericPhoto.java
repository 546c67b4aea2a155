/*
 * Describes a photo the user picked, extending the shared photo data with its source id, its
 * position in the selection and an optional local thumbnail. It can be rebuilt from JSON, written
 * to JSON, or passed through an Android Parcel. The Parcel writer and the CREATOR reader must use
 * one field order.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.piopublic.PhotoData;

/**
 * A selected photo: the photo data, the id of the source it came from and its 0-based position in
 * the selection.
 */
public class GenericPhoto extends PhotoData implements Parcelable {

	private static final String JSON_IMAGE_URL = "ImageUrl";

	private static final String JSON_THUMBNAIL_URL = "ThumbnailUrl";

	private static final String JSON_WIDTH = "Width";

	private static final String JSON_HEIGHT = "Height";

	private static final String JSON_PUBLICLY_ACCESSIBLE = "ImageUrlPubliclyAccessible";

	private static final String JSON_PHOTO_SOURCE_ID = "PhotoSourceId";

	private static final String JSON_INDEX_OF_PHOTO = "IndexOfPhoto";

	private static final String JSON_LOCAL_THUMBNAIL_URL = "LocalThumbnailUrl";

	/**
	 * Rebuilds a photo from a Parcel filled by writeToParcel. The values are read in the order
	 * they were written.
	 */
	public static final Parcelable.Creator<GenericPhoto> CREATOR = new Parcelable.Creator<GenericPhoto>() {
		@Override
		public GenericPhoto createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the write order: image
			// URL, thumbnail, width, height, flag, source id, then index. The flag is true only
			// for the int 1 written by writeToParcel.
			GenericPhoto photo = new GenericPhoto(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt() == 1, in.readInt(), in.readInt());
			photo.localThumbnailUrl = in.readString();
			return photo;
		}

		@Override
		public GenericPhoto[] newArray(int size) {
			return new GenericPhoto[size];
		}
	};


	private int photoSourceId;

	private int indexOfPhoto;

	private String localThumbnailUrl;


	public GenericPhoto(String imageUrl, String thumbnailUrl, int width, int height, boolean imageUrlPubliclyAccessible, int photoSourceId, int indexOfPhoto) {
		super(imageUrl, thumbnailUrl, width, height, imageUrlPubliclyAccessible);
		this.photoSourceId = photoSourceId;
		this.indexOfPhoto = indexOfPhoto;
	}

	public GenericPhoto(PhotoData photoData, int photoSourceId, int indexOfPhoto) {
		this(photoData.getImageUrl(), photoData.getThumbnailUrl(), photoData.getWidth(), photoData.getHeight(), photoData.isImageUrlPubliclyAccessible(), photoSourceId, indexOfPhoto);
	}

	public GenericPhoto(JSONObject json) {
		// Missing numbers become 0 and a missing flag becomes false. The thumbnail URLs default to
		// null rather than an empty string, so a photo without one keeps a null thumbnail after a
		// JSON round trip.
		this(json.optString(JSON_IMAGE_URL), json.optString(JSON_THUMBNAIL_URL, null), json.optInt(JSON_WIDTH), json.optInt(JSON_HEIGHT),
				json.optBoolean(JSON_PUBLICLY_ACCESSIBLE), json.optInt(JSON_PHOTO_SOURCE_ID), json.optInt(JSON_INDEX_OF_PHOTO));
		localThumbnailUrl = json.optString(JSON_LOCAL_THUMBNAIL_URL, null);
	}

	public int getPhotoSourceId() {
		return photoSourceId;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	public String getLocalThumbnailUrl() {
		return localThumbnailUrl;
	}

	public void setLocalThumbnailUrl(String localThumbnailUrl) {
		this.localThumbnailUrl = localThumbnailUrl;
	}

	/**
	 * The URLs go through putOpt, which skips null values, so a null thumbnail is left out and the
	 * JSON constructor reads it back as null.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_IMAGE_URL, getImageUrl());
			json.putOpt(JSON_THUMBNAIL_URL, getThumbnailUrl());
			json.put(JSON_WIDTH, getWidth());
			json.put(JSON_HEIGHT, getHeight());
			json.put(JSON_PUBLICLY_ACCESSIBLE, isImageUrlPubliclyAccessible());
			json.put(JSON_PHOTO_SOURCE_ID, photoSourceId);
			json.put(JSON_INDEX_OF_PHOTO, indexOfPhoto);
			json.putOpt(JSON_LOCAL_THUMBNAIL_URL, localThumbnailUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The Parcel holds only strings and ints and no file descriptors, so no content flags are set.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getImageUrl());
		dest.writeString(getThumbnailUrl());
		dest.writeInt(getWidth());
		dest.writeInt(getHeight());
		// A boolean is stored as 1 or 0 because the CREATOR reads it back with readInt.
		dest.writeInt(isImageUrlPubliclyAccessible() ? 1 : 0);
		dest.writeInt(photoSourceId);
		dest.writeInt(indexOfPhoto);
		dest.writeString(localThumbnailUrl);
	}

}
