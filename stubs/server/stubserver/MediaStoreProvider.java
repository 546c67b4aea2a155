package stubserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.net.URLConnection;

/**
 * Stands in for the phone's media store (authority "media") under Robolectric: an images table
 * over the files it is given, each in the bucket of its folder. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY), then call
 * addImage for each file.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "images";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + ImageColumns._ID + " INTEGER PRIMARY KEY, " + ImageColumns.DATA + " TEXT, "
				+ ImageColumns.BUCKET_ID + " TEXT, " + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, " + ImageColumns.MIME_TYPE + " TEXT, "
				+ ImageColumns.WIDTH + " INTEGER, " + ImageColumns.HEIGHT + " INTEGER, " + ImageColumns.DATE_TAKEN + " INTEGER, "
				+ ImageColumns.DATE_ADDED + " INTEGER)");
		return true;
	}

	/**
	 * Adds the file with its size read from the image and its type from its name; the bucket id is
	 * made from the folder path as the media store does.
	 */
	public Uri addImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		File folder = file.getAbsoluteFile().getParentFile();
		ContentValues values = new ContentValues();
		values.put(ImageColumns.DATA, file.getAbsolutePath());
		values.put(ImageColumns.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase().hashCode()));
		values.put(ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		values.put(ImageColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(ImageColumns.WIDTH, options.outWidth);
		values.put(ImageColumns.HEIGHT, options.outHeight);
		values.put(ImageColumns.DATE_TAKEN, file.lastModified());
		values.put(ImageColumns.DATE_ADDED, file.lastModified() / 1000);
		return insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is ignored, so an item uri like the one addImage returns lists every image. The
		// media store gives just that one row.
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return Media.CONTENT_TYPE;
	}

}
