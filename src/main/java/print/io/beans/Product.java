/*
 * A catalogue product parsed from JSON, with its id, name, price and retail price, a coming-soon
 * flag, and lists of images and info entries. Products are made only through fromJsonObj. findById
 * picks one product from a list.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

public class Product {

	private static final String JSON_ID = "Id";

	private static final String JSON_NAME = "Name";

	private static final String JSON_PRICE = "Price";

	private static final String JSON_RETAIL_PRICE = "RetailPrice";

	private static final String JSON_IS_COMING_SOON = "IsComingSoon";

	private static final String JSON_IMAGES = "Images";

	private static final String JSON_INFO = "Info";


	private int id;

	private String name;

	private PriceInfo priceInfo;

	private PriceInfo retailPrice;

	private boolean comingSoon;

	private List<ProductImage> images = new ArrayList<ProductImage>();

	private List<ProductInfo> info = new ArrayList<ProductInfo>();


	/**
	 * This constructor is private. fromJsonObj filters out null input before it runs.
	 */
	private Product(JSONObject json) {
		id = json.optInt(JSON_ID);
		name = json.optString(JSON_NAME);
		priceInfo = PriceInfo.fromJsonObj(json.optJSONObject(JSON_PRICE));
		retailPrice = PriceInfo.fromJsonObj(json.optJSONObject(JSON_RETAIL_PRICE));
		comingSoon = json.optBoolean(JSON_IS_COMING_SOON);
		JSONArray array = json.optJSONArray(JSON_IMAGES);
		// A missing or non-array "Images" gives a null array. The loop then does not run and the
		// list stays empty, never null.
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject imageObj = array.optJSONObject(i);
			// Entries that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			if(imageObj != null)
				images.add(new ProductImage(imageObj));
		}
		array = json.optJSONArray(JSON_INFO);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject infoObj = array.optJSONObject(i);
			if(infoObj != null)
				info.add(new ProductInfo(infoObj));
		}
	}


	/**
	 * Returns the first product with the given id, or null if no product has it.
	 */
	public static Product findById(List<Product> products, int id) {
		for(Product product : products) {
			if(product.id == id)
				return product;
		}
		return null;
	}

	public static Product fromJsonObj(JSONObject json) {
		// Turns null input into a null product, so callers can pass optJSONObject results straight
		// in.
		if(json == null)
			return null;
		return new Product(json);
	}


	public int getId() {
		return id;
	}
	public List<ProductInfo> getInfo() {
		return info;
	}
	public String getName() {
		return name;
	}
	public PriceInfo getPriceInfo() {
		return priceInfo;
	}
	public List<ProductImage> getProductImage() {
		return images;
	}
	public PriceInfo getRetailPrice() {
		return retailPrice;
	}
	public boolean isComingSoon() {
		return comingSoon;
	}
}
