package unnamed;

import android.app.Activity;
import android.content.Context;

import print.io.analytics.EventConstants;

/**
 * Counts the SDK screens that are started. When the last one stops while order images are still
 * uploading, the app was put to the background during the upload, which is tracked.
 */
public class BackgroundUploadTracker {

	private static int startedScreens;

	public static synchronized void init(Context context) {
		startedScreens = 0;
	}

	public static synchronized void register(Activity activity) {
		startedScreens++;
	}

	public static synchronized void unregister(Activity activity) {
		// Clamped at zero, so an unregister without a matching register cannot drive the count
		// negative.
		startedScreens = Math.max(startedScreens - 1, 0);
		// Tracked each time the count drops to zero while an upload runs.
		if (startedScreens == 0 && CartPriceRequest.isUploading()) {
			AnalyticsDispatcher.trackEvent(activity, EventConstants.Category.GENERAL, EventConstants.Actions.PUT_TO_BACKGROUND_WHILE_UPLOADING);
		}
	}
}
