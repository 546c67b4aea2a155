/*
 * Takes over the screen's pendingTask slot. run cancels whatever task the screen had, takes its
 * place, settles country and currency, and then starts one BatchTask with three requests: the
 * product list, the product's variants and the SKU's build info. Each response callback only
 * stores its part in a field. onSuccess checks that all three arrived before copying them to the
 * activity and calling loadDesign; a batch failure finishes the activity.
 */
package print.io;

import java.util.List;

import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.BatchTask;
import unnamed.DialogUtils;
import unnamed.PendingTask;
import unnamed.ViewUtils;

/**
 * Fetches the product, variant and layouts named by the list screen's intent, then has the screen
 * load. The screen keeps it as its pending task, so a pause cancels the fetch.
 */
class CustomizeListDataLoader extends PendingTask {
	final ActivityCustomizeList activity;

	/**
	 * Null until run gets past the country check; cancel only forwards to it once it exists.
	 */
	private BatchTask fetchTask;

	private Product product;

	private ProductVariant productVariant;

	private List<ProductBuildOption> buildOptions;

	CustomizeListDataLoader(ActivityCustomizeList activity) {
		this.activity = activity;
	}

	@Override
	public void cancel() {
		super.cancel();
		if (fetchTask != null) {
			fetchTask.cancel();
		}
	}

	@Override
	public void run() {
		// The earlier pending task is cancelled before this one is registered, so only one loader
		// feeds the screen at a time.
		ViewUtils.cancelTask(activity.pendingTask);
		activity.pendingTask = this;
		// Without a country and currency the screen cannot work
		if (!activity.loadCountryAndCurrency()) {
			if (activity.isActive()) {
				DialogUtils.showErrorDialog(activity);
			}
			return;
		}
		// A missing PRODUCT_ID gives -1.
		final int productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
		final String sku = activity.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
		// A cancel that arrived during the country load stops here, before any request is made.
		if (isCancelled()) {
			return;
		}
		fetchTask = new BatchTask(activity) {
			@Override
			public void onSuccess() {
				// An unmatched product id or SKU, or empty build options, leaves a field null or
				// empty, and the load ends with an error dialog instead.
				if (product == null || productVariant == null || ViewUtils.isEmpty(buildOptions)) {
					ActivityCustomizeList.logger.warn("Something was not fetched by batch API call.");
					DialogUtils.showErrorDialog(activity);
					return;
				}
				activity.product = product;
				activity.productVariant = productVariant;
				activity.buildOptions = buildOptions;
				// Loaded for this intent; onNewIntent allows the next load
				activity.intentPending = true;
				activity.loadDesign();
			}

			@Override
			public void onFailure() {
				activity.finish();
			}
		};
		ApiRequests.fetchProducts(fetchTask, activity, new ApiCallback<ProductsResponse>() {
			@Override
			public void onResponse(ProductsResponse response) {
				product = Product.findById(response.getProducts(), productId);
			}
		});
		ApiRequests.fetchProductVariants(productId, fetchTask, activity, new ApiCallback<ProductVariantsResponse>() {
			@Override
			public void onResponse(ProductVariantsResponse response) {
				for (ProductVariant variant : response.getProductVariants()) {
					// The SKU match ignores case; if several variants match, the last one wins.
					if (variant.getSku().equalsIgnoreCase(sku)) {
						productVariant = variant;
					}
				}
			}
		});
		ApiRequests.fetchProductBuildInfo(sku, fetchTask, activity, new ApiCallback<ProductBuildInfoResponse>() {
			@Override
			public void onResponse(ProductBuildInfoResponse response) {
				buildOptions = response.getOptions();
			}
		});
		fetchTask.start();
	}
}
