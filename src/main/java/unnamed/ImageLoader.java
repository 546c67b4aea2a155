package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import print.io.photosource.PhotoSource;

/**
 * Decodes images off the main thread from http(s) URLs, content:// and file:// URIs and plain
 * file paths. Each image is sampled down by a power of two while its shorter side stays at least
 * the asked size.
 */
public class ImageLoader {
	public interface LoadListener {
		/**
		 * Called on the loader's thread; loadedBitmap is null when success is false.
		 */
		public void onImageLoadComplete(boolean success, LoadedBitmap loadedBitmap);
	}

	/**
	 * At most three images are read and decoded at once; further requests wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public static Future<?> load(Context context, String path, int size, LoadListener listener) {
		return load(null, context, path, size, listener);
	}

	/**
	 * @param source when set, web images are fetched over its connection (for sources that sign
	 *            their URLs)
	 */
	public static Future<?> load(final PhotoSource source, final Context context, final String path, final int size, final LoadListener listener) {
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				// An IOException ends as a failed load, reported to the listener like any other
				// failure.
				LoadedBitmap loaded = null;
				try {
					loaded = decode(read(source, context, path), size);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// Runs on the pool thread, so a listener that touches views must post to the main
				// thread.
				listener.onImageLoadComplete(loaded != null, loaded);
			}
		});
	}

	/**
	 * Opens a web address (over the photo source's connection when one is given), a content:// or
	 * file:// URI, or a file path.
	 */
	static InputStream open(PhotoSource source, Context context, String path) throws IOException {
		// A prefix test, so http and https both go to the web. Only URLs without a source pass
		// through UrlBuilder.resolve.
		if (path.startsWith("http")) {
			return source != null ? source.openConnectionForImageDownload(context, path).getInputStream() : new URL(UrlBuilder.resolve(path)).openStream();
		}
		else if (path.contains("://")) {
			return context.getContentResolver().openInputStream(Uri.parse(path));
		}
		// Anything without "://" is a plain file path.
		return new FileInputStream(path);
	}

	/**
	 * Reads the whole image into memory so it can be decoded twice: once for bounds, then for
	 * pixels.
	 */
	private static byte[] read(PhotoSource source, Context context, String path) throws IOException {
		InputStream in = open(source, context, path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}

	private static LoadedBitmap decode(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int shorterSide = Math.min(options.outWidth, options.outHeight);
		int sample = 1;
		// A size of 0 or less keeps sample 1. E.g. 3000x2000 for size 500: the shorter side 2000
		// allows sample 4 (500) but not 8 (250), giving 750x500.
		while (size > 0 && shorterSide / (sample * 2) >= size) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The sample is kept with the bitmap; an undecodable image gives null, which is reported
		// as a failure.
		return bitmap != null ? new LoadedBitmap(bitmap, sample) : null;
	}
}
