package unnamed;

import android.support.v4.app.FragmentActivity;

/**
 * The screen a batch of print-service requests works for: it supplies the request settings and
 * hosts the progress shown while the batch runs.
 */
public interface BatchApiListener {

	FragmentActivity getFragmentActivity();

	ProgressHost getMenuCallbacks();

	String getAnalyticsKey();

	String getRecipeId();

	String getCurrencyCode2();

	String getCountryCode2();

	String getLanguageCode();

	boolean shouldShowAllProductsAndVariants();
}
