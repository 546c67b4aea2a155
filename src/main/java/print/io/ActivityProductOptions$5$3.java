package print.io;

import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;

import unnamed.ApiRequests;
import unnamed.ApiCallback;

class ActivityProductOptions$5$3 extends ApiCallback<ProductVariantsResponse> {
	final ActivityProductOptions$5 parent;

	@Override
	public void onResponse(ProductVariantsResponse response) {

		parent.activity.variants = response.getProductVariants();
		parent.activity.productOptions = response.getProductOptions();

		// Without variants nothing more is requested; the batch success check then reports the
		// error.
		if (parent.activity.variants == null) {
			return;
		}

		// A lone variant has its build info fetched right away, within the same session.
		if (parent.activity.variants.size() == 1) {
			ApiRequests.fetchProductBuildInfo(parent.activity.variants.get(0).getSku(), parent.activity.session, parent.activity, new ActivityProductOptions$5$3$1(this));
		}
	}

	ActivityProductOptions$5$3(ActivityProductOptions$5 caller) {
		parent = caller;
	}
}
