/*
 * Reads one variant's SKU, image limit, price and options, with static helpers that narrow a list
 * to variants holding chosen options and check whether a list shares one price.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductVariant {

	private static final String JSON_SKU = "SKU";

	private static final String JSON_MAX_IMAGES = "MaxImages";

	private static final String JSON_PRICE = "Price";

	private static final String JSON_OPTIONS = "Options";


	private String sku;

	private int maxImages;

	private PriceInfo priceInfo;

	private List<Option> options;


	public ProductVariant(JSONObject json) {
		sku = json.optString(JSON_SKU);
		maxImages = json.optInt(JSON_MAX_IMAGES);
		priceInfo = PriceInfo.fromJsonObj(json.optJSONObject(JSON_PRICE));
		options = parseOptions(json.optJSONArray(JSON_OPTIONS));
	}


	/**
	 * Never returns null: a missing array gives an empty list and non-object entries are skipped;
	 * ProductOption also reads its options through here.
	 */
	static List<Option> parseOptions(JSONArray array) {
		List<Option> options = new ArrayList<Option>();
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject optionObj = array.optJSONObject(i);
			if(optionObj != null)
				options.add(new Option(optionObj));
		}
		return options;
	}

	/**
	 * Returns the variants that have every one of the given options.
	 */
	public static List<ProductVariant> filterProductVariants(List<ProductVariant> variants, Collection<Option> options) {
		List<ProductVariant> filtered = new ArrayList<ProductVariant>();
		for(ProductVariant variant : variants) {
			// containsAll compares by Option id, e.g. a variant with options 1 and 4 is kept for
			// {4} and dropped for {4, 7}; an empty collection keeps every variant.
			if(variant.options.containsAll(options))
				filtered.add(variant);
		}
		return filtered;
	}

	/**
	 * Compares each price exactly with the first; an empty list gives true without reading index
	 * 0, and each variant needs a non-null priceInfo.
	 */
	public static boolean haveSamePrice(List<ProductVariant> variants) {
		for(ProductVariant variant : variants) {
			if(variant.priceInfo.getPrice() != variants.get(0).priceInfo.getPrice())
				return false;
		}
		return true;
	}


	public int getMaxImages() {
		return maxImages;
	}
	public List<Option> getOptions() {
		return options;
	}
	public PriceInfo getPriceInfo() {
		return priceInfo;
	}
	public String getSku() {
		return sku;
	}
}
