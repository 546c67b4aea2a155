package unnamed;

import android.content.Context;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import print.io.photosource.PhotoSource;

/**
 * Fills image views from image addresses. The placeholder shows until the image arrives and stays
 * when it fails; a view that was given another address meanwhile is left alone. Recent images are
 * kept in a small memory cache.
 */
public class ImageLoaderUtils {

	/**
	 * The budget is a sixteenth of the heap, weighed in bitmap bytes. For example, a 256 MB heap
	 * gives a 16 MB cache, and the least recently used images go first.
	 */
	private static final LruCache<String, LoadedBitmap> cache = new LruCache<String, LoadedBitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, LoadedBitmap loadedBitmap) {
			return loadedBitmap.getBitmap().getByteCount();
		}
	};

	/**
	 * Weak keys let a view that is gone drop out by itself. Each view maps to the key it asked for
	 * last.
	 */
	private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public static void load(Context context, String url, ImageView imageView, int placeholderId, int size, ImageLoader.LoadListener listener) {
		load(null, context, url, imageView, placeholderId, size, listener);
	}

	/**
	 * Must be called on the main thread; the listener is told there too.
	 *
	 * @param placeholderId drawable shown until the image is set, 0 for none
	 */
	public static void load(PhotoSource source, Context context, final String url, final ImageView imageView, int placeholderId, int size, final ImageLoader.LoadListener listener) {
		// The size is part of the key, so one address at two sizes is cached twice, for example
		// "a.jpg@200" and "a.jpg@400".
		final String key = url + "@" + size;
		LoadedBitmap cached = cache.get(key);
		if (cached != null) {
			// This drops any pending request for the view, so a slower earlier load can not
			// overwrite the cached image.
			requests.remove(imageView);
			imageView.setImageBitmap(cached.getBitmap());
			if (listener != null) {
				listener.onImageLoadComplete(true, cached);
			}
			return;
		}
		// The key is recorded before the load starts, so the callback can tell whether the view
		// still wants this image.
		requests.put(imageView, key);
		imageView.setImageResource(placeholderId);
		// With no address the placeholder stays and the listener is never told.
		if (url == null) {
			return;
		}
		ImageLoader.load(source, context, url, size, new ImageLoader.LoadListener() {
			@Override
			public void onImageLoadComplete(final boolean success, final LoadedBitmap loadedBitmap) {
				if (success) {
					cache.put(key, loadedBitmap);
				}
				ViewUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Only the view's latest request sets its image. The listener hears the
						// outcome either way.
						if (key.equals(requests.get(imageView))) {
							requests.remove(imageView);
							if (success) {
								imageView.setImageBitmap(loadedBitmap.getBitmap());
							}
						}
						if (listener != null) {
							listener.onImageLoadComplete(success, loadedBitmap);
						}
					}
				});
			}
		});
	}
}
