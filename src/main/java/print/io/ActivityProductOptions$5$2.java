package print.io;

import android.widget.TextView;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ScreenVersion;

import unnamed.ApiCallback;

class ActivityProductOptions$5$2 extends ApiCallback <ProductsResponse> {
	
	final ActivityProductOptions$5 parent;

	ActivityProductOptions$5$2(ActivityProductOptions$5 caller){
		super();
		parent = caller;
	}

	@Override
	public void onResponse(ProductsResponse response) {
		// Product.findById may not find the product; the title is then left as it is, and the
		// batch's completion handles the missing product.
		parent.activity.product = Product.findById(response.getProducts(), parent.productId);
		if (parent.activity.product != null && parent.activity.getPIOConfig().getScreenVersion() == ScreenVersion.V_2) {
			TextView title = (TextView) parent.activity.findViewById(R.id.textview_screen_title);
			title.setText(parent.activity.product.getName());
		}
	}
	
}
