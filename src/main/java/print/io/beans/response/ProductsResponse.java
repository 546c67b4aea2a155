/*
 * Builds a product list from the "Products" array and drops entries that Product.fromJsonObj turns
 * into null. A null argument or a missing array gives an empty list rather than null.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Product;

public class ProductsResponse {

	private static final String JSON_PRODUCTS = "Products";


	private List<Product> products;


	public ProductsResponse(final JSONObject json) {
		if(json != null) {
			// products
			final JSONArray productsArray = json.optJSONArray(JSON_PRODUCTS);
			if(productsArray != null) {
				// The length is read once and used both as the capacity and as the loop bound.
				final int length = productsArray.length();
				products = new ArrayList<Product>(length);
				for(int i=0; i<length; ++i) {
					final Product product = Product.fromJsonObj(productsArray.optJSONObject(i));
					if(product != null) {
						products.add(product);
					}
				}
			}
		}
		if(products == null) {
			// avoid NPE
			products = new ArrayList<Product>(0);
		}
	}


	public List<Product> getProducts() {
		return products;
	}
}
