package print.io;

import unnamed.BatchApiListener;
import unnamed.BatchTask;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

class ActivityProductOptions$5$1 extends BatchTask {
	
	final ActivityProductOptions$5 parent;
	
	ActivityProductOptions$5$1(ActivityProductOptions$5 caller, BatchApiListener listener) {
		super(listener);
		parent = caller;
	}

	@Override
	public void onSuccess() {
		// Any of the three batch results missing or empty is treated as a failed load.
		if (parent.activity.product == null ||
				ViewUtils.isEmpty(parent.activity.variants) ||
				ViewUtils.isEmpty(parent.activity.productOptions)) {
			DialogUtils.showErrorDialog(parent.activity);
			ActivityProductOptions.logger.error("Something was not fetched by batch API call.");
			return;
		}

		ActivityProductOptions.logger.info("Data fetched successfully.");
		// The loading flag is set before the session state is reset.
		parent.activity.stepsLoading = true;
		parent.activity.resetSessionState();
	}
	
	@Override
	public void onFailure() {
		parent.activity.finish();
	}
	
}
