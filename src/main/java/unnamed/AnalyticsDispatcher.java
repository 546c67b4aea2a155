/*
 * Builds screen, action and transaction events from the tracking calls and passes each to send,
 * the one way out. send drops the event when the restored config has no trackers. Otherwise it
 * stamps the event with an anonymous id, created once and kept in the preferences. Then, on a
 * background thread, it gives each tracker its own copy of the event, chosen by the event's class.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import print.io.PIO;
import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.BaseEvent;
import print.io.analytics.EventConstants;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;

/**
 * Turns the screens' tracking calls into events and hands a copy of each to every tracker of the
 * config, on a background thread. Events carry an anonymous id kept for the installation.
 */
public class AnalyticsDispatcher {

	public static void trackScreen(Context context, String screenName) {
		ScreenViewEvent event = new ScreenViewEvent();
		event.setScreenName(screenName);
		send(context, event);
	}

	public static void trackEvent(Context context, String category, String action) {
		trackEvent(context, category, action, null);
	}

	public static void trackEvent(Context context, String category, String action, String label) {
		send(context, createActionEvent(category, action, label));
	}

	public static void trackEvent(Context context, String category, String action, String label, double value) {
		ActionEvent event = createActionEvent(category, action, label);
		event.setValue(value);
		send(context, event);
	}

	/**
	 * Applied coupon codes go out as one action, the codes joined with commas as its label.
	 */
	public static void trackCoupons(Context context, List<String> coupons) {
		// Two codes A and B give the label "A,B"; an empty list gives an empty label.
		trackEvent(context, EventConstants.Category.COUPONS, EventConstants.Actions.COUPON_APPLIED, TextUtils.join(",", coupons));
	}

	/**
	 * Reports a placed order. The affiliation is the config's analytics key.
	 */
	public static void trackTransaction(Context context, String orderId, double total, String currencyCode, List<String> couponCodes) {
		TransactionEvent event = new TransactionEvent();
		event.setTransactionId(orderId);
		event.setTransactionRevenue(total);
		event.setCurrencyCode(currencyCode);
		event.setTransactionAffiliation(ViewUtils.buildAnalyticsKey(PIO.getRestoredPIOConfig(context)));
		// A null list is sent as an empty one, so trackers get a list either way.
		event.setCouponCodes(couponCodes != null ? couponCodes : new ArrayList<String>());
		send(context, event);
	}

	private static ActionEvent createActionEvent(String category, String action, String label) {
		ActionEvent event = new ActionEvent();
		event.setCategory(category);
		event.setAction(action);
		event.setLabel(label);
		return event;
	}

	private static void send(Context context, final BaseEvent event) {
		// Only the application context is captured by the background runnable and handed to the
		// trackers.
		final Context appContext = context.getApplicationContext();
		final List<AnalyticsTracker> trackers = PIO.getRestoredPIOConfig(appContext).getAnalyticsTrackers();
		if (trackers == null || trackers.isEmpty()) {
			return;
		}
		SharedPreferences preferences = ViewUtils.getPreferences(appContext);
		// The id is made once per preferences store and written synchronously with commit, so
		// every later event reuses the same value.
		if (!preferences.contains("ANALYTICS_ANONYMOUS_ID")) {
			preferences.edit().putString("ANALYTICS_ANONYMOUS_ID", UUID.randomUUID().toString()).commit();
		}
		event.setAnonymousId(preferences.getString("ANALYTICS_ANONYMOUS_ID", null));
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				for (AnalyticsTracker tracker : trackers) {
					// The branch is picked by runtime class. Anything that is neither a screen
					// view nor an action is cast to TransactionEvent, which holds for the three
					// kinds of event built in this class. Each tracker gets a freshly constructed
					// event rather than the shared object.
					if (event instanceof ScreenViewEvent) {
						tracker.trackScreen(appContext, new ScreenViewEvent((ScreenViewEvent) event));
					}
					else if (event instanceof ActionEvent) {
						tracker.trackAction(appContext, new ActionEvent((ActionEvent) event));
					}
					else {
						tracker.trackTransaction(appContext, new TransactionEvent((TransactionEvent) event));
					}
				}
			}
		});
	}
}
