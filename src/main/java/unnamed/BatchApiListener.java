package unnamed;

import android.support.v4.app.FragmentActivity;

/**
 * The screen a batch of print-service requests works for: it supplies the request settings and
 * hosts the progress shown while the batch runs.
 */
public interface BatchApiListener {

	FragmentActivity getFragmentActivity();

	/**
	 * Shown when a batch starts, hidden when it finishes or is cancelled while running.
	 */
	ProgressHost getProgressHost();

	String getAnalyticsKey();

	String getRecipeId();

	String getCurrencyCode();

	String getCountryCode();

	String getLanguageCode();

	/**
	 * Sent to catalog requests as the "all" parameter.
	 */
	boolean shouldShowAllProductsAndVariants();
}
