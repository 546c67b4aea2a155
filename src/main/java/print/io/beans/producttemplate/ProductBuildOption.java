/*
 * Reads a build option from template JSON, building one Space per entry of its Spaces array, and
 * writes the same shape back with toJson, which calls each space's toJson in list order.
 */
package print.io.beans.producttemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A layout a product variant can be built with: its name, preview icon and spaces.
 */
public class ProductBuildOption {

	private String name;

	private String imageUrl;

	private boolean isDefault;

	private List<Space> spaces = new ArrayList<Space>();


	public ProductBuildOption(JSONObject json) throws JSONException {
		name = json.optString("Name");
		imageUrl = json.optString("ImageUrl", null);
		isDefault = json.optBoolean("IsDefault");
		// A missing Spaces array leaves the option with no spaces and an image count of 0.
		JSONArray array = json.optJSONArray("Spaces");
		if(array != null) {
			for(int i=0; i<array.length(); ++i) {
				// getJSONObject throws JSONException for a non-object entry, so the whole option
				// fails rather than skipping it.
				spaces.add(new Space(array.getJSONObject(i)));
			}
		}
	}


	public String getImageUrl() {
		return imageUrl;
	}
	/**
	 * Number of photos the layout takes over all its spaces.
	 */
	public int getImageLayersCount() {
		int count = 0;
		for(Space space : spaces) {
			count += space.getImageLayersCount();
		}
		return count;
	}
	public String getName() {
		return name;
	}
	/**
	 * Returns the live list, so changes to it change this option.
	 */
	public List<Space> getSpaceResponses() {
		return spaces;
	}
	public boolean isDefault() {
		return isDefault;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Name", name);
			json.putOpt("ImageUrl", imageUrl);
			json.put("IsDefault", isDefault);
			JSONArray array = new JSONArray();
			for(Space space : spaces) {
				array.put(space.toJson());
			}
			json.put("Spaces", array);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
