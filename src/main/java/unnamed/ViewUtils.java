package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.io.PIOConfig;

/**
 * View, collection and threading helpers shared by the screens.
 */
public class ViewUtils {

	/**
	 * A cached pool: each job reuses an idle thread or gets a new one, with no upper bound.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Photos chosen on the photo selection screen, keyed by image URL, until a customize screen
	 * reads them back.
	 */
	private static Bundle selectedPhotos;

	/**
	 * Work that the SDK's screens run in the background when they resume.
	 */
	private static Runnable resumeAction;

	public static SharedPreferences getPreferences(Context context) {
		// One private preferences file shared by every SDK screen.
		return context.getSharedPreferences("PIO_SDK", Context.MODE_PRIVATE);
	}

	public static void runInBackground(Runnable runnable) {
		executor.execute(runnable);
	}

	public static void registerResumeAction(Runnable action) {
		// Only one action is kept; a new registration replaces the old one.
		resumeAction = action;
	}

	public static void handleResume(Activity activity) {
		if (resumeAction != null) {
			// Runs on the executor, not on the calling thread.
			runInBackground(resumeAction);
		}
	}

	public static void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Forgets the web logins of the photo sources' login pages.
	 */
	public static void clearCookies(Context context) {
		// With a null callback, the caller is not told when the removal finishes.
		CookieManager.getInstance().removeAllCookies(null);
	}

	public static void clearSession(Context context) {
		// Only session cookies are removed; persistent ones stay.
		CookieManager.getInstance().removeSessionCookies(null);
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static int countItems(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	/**
	 * Removes the null elements of the list.
	 * 
	 * @return true if any were removed.
	 */
	public static boolean removeNulls(Collection<?> collection) {
		// singleton(null) makes removeAll drop every null, not just the first.
		return collection != null && collection.removeAll(java.util.Collections.singleton(null));
	}

	public static <T> boolean contains(Collection<T> collection, T item) {
		return collection != null && collection.contains(item);
	}

	/**
	 * Removes null and blank strings from the list.
	 */
	public static void removeEmptyItems(List<String> list) {
		if (list != null) {
			// Removing through the iterator avoids ConcurrentModificationException during the
			// loop.
			for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
				if (StringUtils.isBlank(iterator.next())) {
					iterator.remove();
				}
			}
		}
	}

	public static void cancelTask(BatchTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	public static void cancelTask(PendingTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	public static void setVisible(boolean visible, View... views) {
		for (View view : views) {
			if (view != null) {
				// Hidden views become GONE, so they take no layout space.
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public static void reveal(Context context, View view) {
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		// Visibility is set before the fade-in starts, which lasts the platform's short animation
		// time.
		animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static void unbind(View... views) {
		for (View view : views) {
			if (view != null) {
				view.setOnClickListener(null);
			}
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null && view != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which gives 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Thumbnails in lists take a quarter of the screen width.
	 */
	public static int getThumbSize(Context context) {
		// Integer division: a 1080 px wide screen gives 270.
		return getScreenWidth(context) / 4;
	}

	/**
	 * @return the horizontal scale of the matrix, or -1 when there is no matrix.
	 */
	public static float getScale(Matrix matrix) {
		if (matrix == null) {
			return -1f;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		// Length of the first column, so rotation leaves it unchanged. For example, scale 2 turned
		// 90° has MSCALE_X 0 and MSKEW_Y 2, which gives 2.
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}

	public static void recycle(Bitmap bitmap) {
		// Skipping already recycled bitmaps makes repeat calls harmless.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public static void recycle(LoadedBitmap loadedBitmap) {
		if (loadedBitmap != null) {
			recycle(loadedBitmap.getBitmap());
		}
	}

	/**
	 * Sizes the separator under the title to show how far the user is in the checkout steps.
	 */
	public static void setupCheckoutProgress(Activity activity, int separatorViewId, int step, int stepCount) {
		View separator = activity.findViewById(separatorViewId);
		if (separator != null) {
			ViewGroup.LayoutParams params = separator.getLayoutParams();
			// Multiply before dividing so integer division loses less. For example, width 1080 at
			// step 2 of 3 gives 720. stepCount must not be zero.
			params.width = getScreenWidth(activity) * step / stepCount;
			separator.setLayoutParams(params);
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Analytics events of one recipe in one environment share this key.
	 */
	public static String buildAnalyticsKey(PIOConfig config) {
		// For example, recipe "recipe-1" gives "recipe-1-staging" in staging and the bare id when
		// live.
		return config.getRecipeID() + (config.isLiveApplication() ? "" : "-staging");
	}

	public static void saveSelectedPhotos(Context context, Bundle photos) {
		// Held only in a static field, so a process restart loses it.
		selectedPhotos = photos;
	}

	public static Bundle loadSelectedPhotos(Context context) {
		return selectedPhotos;
	}

	public static void clearSelectedPhotos(Context context) {
		selectedPhotos = null;
	}
}
