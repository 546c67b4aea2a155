package print.io;

import unnamed.ApiRequests;
import unnamed.ProductTypeUtils;
import unnamed.ViewUtils;
import unnamed.DialogUtils;

class ActivityProductOptions$5 implements Runnable {
	
	final ActivityProductOptions activity;
	
	int productId;
	
	ActivityProductOptions$5(ActivityProductOptions activity2){
		activity = activity2;
	}

	@Override
	public void run() {
		activity.showProgress();
		// Any previous batch session is cancelled first, so its callbacks cannot overwrite the
		// state of this load.
		ViewUtils.cancelTask(activity.session);

		if (!activity.loadCountryAndCurrency()) {
			activity.hideProgress();
			// The error dialog is shown only while the activity is resumed.
			if (activity.isResumed()) {
				DialogUtils.showErrorDialog(activity);
			}
			return;
		}

		productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
		// The activity finishes when the id is missing (-1 default) or maps to no known product
		// type.
		if (productId == -1 || ProductTypeUtils.findProductType(activity, productId) == null) {
			ActivityProductOptions.logger.error("Product ID must be defined for this activity.");
			activity.finish();
			return;
		}
		// Both requests join one batch session, so its onSuccess runs after they complete and can
		// check all results together.
		activity.session = new ActivityProductOptions$5$1(this, activity);
		ApiRequests.fetchProducts(activity.session, activity, new ActivityProductOptions$5$2(this));
		ApiRequests.fetchProductVariants(productId, activity.session, activity, new ActivityProductOptions$5$3(this));
		activity.session.start();
		activity.hideProgress();
	}
	
}
