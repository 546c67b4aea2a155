package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiCallback;
import unnamed.StringUtils;

/**
 * Stores the product matching the requested id, which may be null; the null case is reported by
 * the batch success check.
 */
class ActivityProductDetails$5$2 extends ApiCallback<ProductsResponse> {
				final ActivityProductDetails$5 outer;
					ActivityProductDetails$5$2(ActivityProductDetails$5 outer) {
						this.outer = outer;
					}
					
                    @Override
                    public void onResponse(ProductsResponse response) {
                        outer.activity.product = Product.findById(response.getProducts(), outer.productId);
                        if (outer.activity.product != null) {
                            String createButtonText = outer.activity.getString(R.string.button_label_create_it_with_product, outer.activity.product.getName());
                            // The button label is kept from the layout if the formatted text comes
                            // out empty.
                            if (StringUtils.isNotEmpty(createButtonText)) {
                                outer.activity.createButton.setText(createButtonText);
                                outer.activity.stickyCreateButton.setText(createButtonText);
                            }
                        }
                    }
                }
