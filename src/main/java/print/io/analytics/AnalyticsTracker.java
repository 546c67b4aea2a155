package print.io.analytics;

import android.content.Context;

import java.io.Serializable;

/**
 * Interface used to track user's interactions and events.
 */
public interface AnalyticsTracker extends Serializable {
	/**
	 * Track an action event.
	 * @param context Android's context to use
	 * @param event Event to track
	 */
	void trackAction(Context context, ActionEvent event);

	/**
	 * Track a screen view event.
	 * @param context Android's context to use
	 * @param event Event to track
	 */
	void trackScreen(Context context, ScreenViewEvent event);
	
	/**
	 * Track a transaction event.
	 * @param context Android's context to use
	 * @param event Event to track
	 */
	void trackTransaction(Context context, TransactionEvent event);
}
