package print.io;

import print.io.beans.response.ProductVariantsResponse;

import unnamed.ApiCallback;

/**
 * Stores the variant list as returned; an empty or null list is caught by the batch success check.
 */
class ActivityProductDetails$5$3 extends ApiCallback<ProductVariantsResponse> {
				final ActivityProductDetails$5 outer;
					ActivityProductDetails$5$3(ActivityProductDetails$5 outer) {
						this.outer = outer;
					}
					
                    @Override
                    public void onResponse(ProductVariantsResponse response) {
                        outer.activity.productVariants = response.getProductVariants();
                    }
                }
