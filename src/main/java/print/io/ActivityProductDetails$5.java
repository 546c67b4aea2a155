package print.io;

import unnamed.ViewUtils;
import unnamed.ApiRequests;
import unnamed.DialogUtils;

class ActivityProductDetails$5
  implements Runnable
{
  int productId;
  final ActivityProductDetails activity;
  
  ActivityProductDetails$5(ActivityProductDetails paramActivityProductDetails)
  {
    this.activity = paramActivityProductDetails;
  }
  
  @Override
  public void run()
  {
    this.activity.showProgress();
    // Cancel the previous batch before starting a new one
    ViewUtils.cancelTask(this.activity.batchTask);
    if (!this.activity.loadCountryAndCurrency())
    {
      this.activity.hideProgress();
      // The error dialog is shown only while the activity is active.
      if (this.activity.isResumed()) {
        DialogUtils.showErrorDialog(this.activity);
      }
      return;
    }
    // -1 is the default when the extra is absent, so a real product ID of -1 is treated as
    // missing.
    this.productId = this.activity.getIntent().getIntExtra("PRODUCT_ID", -1);
    if (this.productId == -1)
    {
      ActivityProductDetails.log.d("Product ID must be defined for this activity.");
      this.activity.finish();
      return;
    }
    // A new batch is created on every run so the three requests below share one task and start
    // together on execute.
    this.activity.batchTask = new ActivityProductDetails$5$1(this, this.activity);
    ApiRequests.fetchProducts(this.activity.batchTask, this.activity, new ActivityProductDetails$5$2(this));
    ApiRequests.fetchProductVariants(this.productId, this.activity.batchTask, this.activity, new ActivityProductDetails$5$3(this));
    ApiRequests.requestShipPriceEstimate(this.productId, this.activity.batchTask, this.activity, new ActivityProductDetails$5$4(this));
    this.activity.batchTask.start();
    this.activity.hideProgress();
  }
}
