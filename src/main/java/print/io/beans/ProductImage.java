/*
 * An image of a product: its URL and the list of type names read from the JSON "Types" array.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.JsonUtils;

public class ProductImage {

	private static final String JSON_URL = "Url";

	private static final String JSON_TYPES = "Types";


	private String url;

	private List<String> types;


	public ProductImage(JSONObject json) {
		url = json.optString(JSON_URL);
		// The types are read into a new empty list that this image owns.
		types = JsonUtils.toStringListInto(json.optJSONArray(JSON_TYPES), new ArrayList<String>(0));
	}


	public List<String> getTypes() {
		return types;
	}
	public String getUrl() {
		return url;
	}
}
