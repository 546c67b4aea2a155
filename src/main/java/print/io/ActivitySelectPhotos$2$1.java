package print.io;

import unnamed.BatchTask;
import unnamed.BatchApiListener;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

/**
 * Handles the batch fetch of product, variant and build options for the select-photos screen.
 */
class ActivitySelectPhotos$2$1 extends BatchTask {
    final ActivitySelectPhotos$2 owner;

    ActivitySelectPhotos$2$1(ActivitySelectPhotos$2 activitySelectPhotos$2, BatchApiListener batchapilistener) {
        super(batchapilistener);
        owner = activitySelectPhotos$2;
    }

    @Override
    public void onSuccess() {
        // All three must arrive. A partial result shows an error and leaves dataLoaded false, so
        // the next resume fetches again.
        if (owner.this$0.product == null || owner.this$0.productVariant == null || ViewUtils.isEmpty(owner.this$0.buildOptions)) {
            DialogUtils.showErrorDialog(owner.this$0);
            ActivitySelectPhotos.logger.error("Something was not fetched by batch API call.");
        } else {
            ActivitySelectPhotos.logger.info("Data fetched successfully.");
            owner.this$0.dataLoaded = true;
            owner.this$0.loadProductData(true);
        }
    }

    @Override
    public void onFailure() {
        // A failed fetch closes the screen, because it cannot work without product data.
        owner.this$0.finish();
    }
}
