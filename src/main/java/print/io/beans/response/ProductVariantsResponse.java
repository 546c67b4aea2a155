/*
 * Reads two independent arrays from one response, ProductVariants and ProductOptions, into lists
 * in array order; either may be missing, which leaves its list empty, and entries that are not
 * objects are skipped.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

public class ProductVariantsResponse {

	private static final String JSON_PRODUCT_VARIANTS = "ProductVariants";

	private static final String JSON_PRODUCT_OPTIONS = "ProductOptions";


	private List<ProductVariant> productVariants = new ArrayList<ProductVariant>();

	private List<ProductOption> productOptions = new ArrayList<ProductOption>();


	public ProductVariantsResponse(JSONObject json) {
		JSONArray array = json.optJSONArray(JSON_PRODUCT_VARIANTS);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject variantObj = array.optJSONObject(i);
			if(variantObj != null)
				productVariants.add(new ProductVariant(variantObj));
		}
		// array is reused for the second key; the variants are already copied into
		// productVariants.
		array = json.optJSONArray(JSON_PRODUCT_OPTIONS);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject optionObj = array.optJSONObject(i);
			if(optionObj != null)
				productOptions.add(new ProductOption(optionObj));
		}
	}


	public List<ProductOption> getProductOptions() {
		return productOptions;
	}

	public List<ProductVariant> getProductVariants() {
		return productVariants;
	}
}
