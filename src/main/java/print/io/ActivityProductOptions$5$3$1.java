package print.io;

import print.io.beans.response.ProductBuildInfoResponse;

import unnamed.ApiCallback;

class ActivityProductOptions$5$3$1 extends ApiCallback<ProductBuildInfoResponse> {
	final ActivityProductOptions$5$3 parent;

	@Override
	public void onResponse(ProductBuildInfoResponse response) {

	}

	ActivityProductOptions$5$3$1(ActivityProductOptions$5$3 caller) {
		parent = caller;
	}
}
