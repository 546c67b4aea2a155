/*
 * Browses the device's external image store through the content resolver, in two levels. With no
 * folder it lists albums, one per media bucket; with a folder it lists that bucket's photos.
 * onLoadMedia picks the level and ignores page and itemsPerPage, so each call returns the whole
 * level at once. Both queries use the activity inherited from the base navigator and close their
 * cursor when done. A null cursor yields an empty result.
 */
package print.io.photosource.impl.phone;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;

class PhonePhotoSourceNavigator extends DefaultPhotoSourceNavigator<PhonePhotoSource>  {

	public PhonePhotoSourceNavigator(final PhonePhotoSource photoSource, final PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
		super(photoSource, photoSourceNavigatorHolder);
	}

	/**
	 * Queries the images whose bucket id matches albumId, newest DATE_TAKEN first. Each row
	 * becomes a Photo that takes the file path as both of its first two arguments, plus the stored
	 * width and height.
	 */
	@SuppressLint("InlinedApi")
	private LoadMediaResult getAlbumPhotos(final String albumId) {
		final List<Photo> photos = new ArrayList<Photo>();
		final Uri images = Images.Media.EXTERNAL_CONTENT_URI;
		final String[] proj = {ImageColumns._ID,
							   ImageColumns.DATA,
							   ImageColumns.BUCKET_DISPLAY_NAME,
							   ImageColumns.MIME_TYPE,
							   ImageColumns.WIDTH,
							   ImageColumns.HEIGHT};
		// Both values are bound through the two placeholders, in order: the bucket id, then the
		// excluded MIME type, so GIF images never appear in an album.
		final String selection = ImageColumns.BUCKET_ID + "==? AND " + ImageColumns.MIME_TYPE + "!=?";
		final String[] selectionArgs = new String[] {albumId, "image/gif"};
		final Cursor cursor = activity.getContentResolver().query(images, proj, selection, selectionArgs, ImageColumns.DATE_TAKEN + " DESC");
		if (cursor != null) {
			// Column indexes are looked up once before the loop, since they are the same for every
			// row of the cursor.
			final int dataIndex = cursor.getColumnIndex(ImageColumns.DATA);
			final int widthIndex = cursor.getColumnIndex(ImageColumns.WIDTH);
			final int heightIndex = cursor.getColumnIndex(ImageColumns.HEIGHT);
			while (cursor.moveToNext()) {
				final String data = cursor.getString(dataIndex);
				final int width = cursor.getInt(widthIndex);
				final int height = cursor.getInt(heightIndex);
				// Rows with no file path are skipped, so every Photo has a source path.
				if (data != null) {
					photos.add(new Photo(data, data, width, height));
				}
			}
			cursor.close();
		}
		return new DefaultLoadMediaResult(photos);
	}
	
	private LoadMediaResult getAlbums() {
		final Map<String, PhoneAlbum> albumsMap = new HashMap<String, PhoneAlbum>();
		final List<Album> albums = new ArrayList<Album>();
		final Uri images = Images.Media.EXTERNAL_CONTENT_URI;
		final String[] proj = {ImageColumns.BUCKET_ID,
							   ImageColumns.BUCKET_DISPLAY_NAME,
							   ImageColumns.DATA,
							   ImageColumns.DATE_ADDED};
		// Reads every image sorted by DATE_ADDED ascending, so the first row seen for a bucket is
		// its earliest added image, and that row's path becomes the album's cover.
		final Cursor cursor = activity.getContentResolver().query(images, proj, null, null, ImageColumns.DATE_ADDED + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final String bucketId = cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_ID));
				PhoneAlbum album = albumsMap.get(bucketId);
				// The map keeps one PhoneAlbum per bucket id, and the list keeps first-seen order.
				// For example, rows from buckets A, B, A give album A with count 2 and album B
				// with count 1, in that order.
				if (album == null) {
					album = new PhoneAlbum(bucketId, 
										   cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)), 
										   cursor.getString(cursor.getColumnIndex(ImageColumns.DATA)));
					album.incPhotosCount();
					albumsMap.put(bucketId, album);
					albums.add(album);
				} else {
					album.incPhotosCount();
				}
			}
			cursor.close();
		}
		return new DefaultLoadMediaResult(albums);	
	}

	@Override
	protected LoadMediaResult onLoadMedia(final Folder folder, final int page, final int itemsPerPage) {
		// A null folder means the top level. Otherwise the folder must be a PhoneAlbum, as built
		// by getAlbums, or the cast throws.
		return folder == null ? getAlbums() : getAlbumPhotos(((PhoneAlbum)folder).getId());
	}
	
}
