package print.io;

import java.util.List;

import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiCallback;
import unnamed.ApiRequests;

/**
 * Fetches the product of PRODUCT_ID, its variant of PRODUCT_VARIANT_SKU and that variant's build
 * options in one batch.
 */
class ActivitySelectPhotos$2 implements Runnable {
    final ActivitySelectPhotos this$0;

    ActivitySelectPhotos$2(ActivitySelectPhotos activity) {
        this$0 = activity;
    }

    @Override
    public void run() {
        final int productId = this$0.getIntent().getIntExtra("PRODUCT_ID", -1);
        final String sku = this$0.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
        this$0.batchCallback = new ActivitySelectPhotos$2$1(this, this$0);
        ApiRequests.fetchProducts(this$0.batchCallback, this$0, new ApiCallback<ProductsResponse>() {
            @Override
            public void onResponse(ProductsResponse response) {
                this$0.product = Product.findById(response.getProducts(), productId);
            }
        });
        ApiRequests.fetchProductVariants(productId, this$0.batchCallback, this$0, new ApiCallback<ProductVariantsResponse>() {
            @Override
            public void onResponse(ProductVariantsResponse response) {
                List<ProductVariant> variants = response.getProductVariants();
                for (int i = 0; variants != null && i < variants.size(); i++) {
                    if (variants.get(i).getSku().equalsIgnoreCase(sku)) {
                        this$0.productVariant = variants.get(i);
                    }
                }
            }
        });
        ApiRequests.fetchProductBuildInfo(sku, this$0.batchCallback, this$0, new ApiCallback<ProductBuildInfoResponse>() {
            @Override
            public void onResponse(ProductBuildInfoResponse response) {
                this$0.buildOptions = response.getOptions();
            }
        });
        this$0.batchCallback.start();
    }
}
