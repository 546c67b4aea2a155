/*
 * Reads an option group's name and its Options array through ProductVariant.parseOptions, which
 * skips non-object entries and gives an empty list when the array is missing.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONObject;

public class ProductOption {

	private static final String JSON_NAME = "Name";

	private static final String JSON_OPTIONS = "Options";


	private String name;

	private List<Option> options;


	public ProductOption(JSONObject json) {
		name = json.optString(JSON_NAME);
		options = ProductVariant.parseOptions(json.optJSONArray(JSON_OPTIONS));
	}


	public String getName() {
		return name;
	}
	public List<Option> getOptions() {
		return options;
	}
}
