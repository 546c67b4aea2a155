package print.io;

import unnamed.BatchApiListener;
import unnamed.BatchTask;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

/**
 * Completion of the batch fetch. Success still counts as a fetch error unless both product and a
 * non-empty variant list arrived.
 */
class ActivityProductDetails$5$1 extends BatchTask {
				final ActivityProductDetails$5 outer;
                    ActivityProductDetails$5$1(ActivityProductDetails$5 outer, BatchApiListener batchApiListener) {
                        super(batchApiListener);
						this.outer = outer;
                    }
                    
                    @Override
                    public void onSuccess() {
                        if (outer.activity.product == null || ViewUtils.isEmpty(outer.activity.productVariants)) {
                            DialogUtils.showErrorDialog(outer.activity);
                            ActivityProductDetails.log.warn("Something was not fetched by batch API call.");
                        } else {
                            ActivityProductDetails.log.info("Data fetched successfully.");
                            outer.activity.dataFetched = true;
                            outer.activity.loadSavedCountry();
                        }
                    }
                    
                    @Override
                    public void onFailure() {
                        // A failed batch closes the screen; nothing is retried.
                        outer.activity.finish();
                    }
                }
