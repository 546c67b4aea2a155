package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs image downloads and resizing off the main thread, two at a time.
 */
public class ImageTaskExecutor {

	/**
	 * At most two tasks run at once; further tasks wait in the pool's unbounded queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);


	public static void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Images are prepared no larger than the longer side of the screen.
	 */
	public static int getMaxImageSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, a 1080x1920 screen gives 1920.
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}
}
