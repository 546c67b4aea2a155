/*
 * Reads the "Options" array into ProductBuildOption beans and keeps only those whose space
 * responses are not empty. toJson writes the kept options back under the same key. The list is
 * never null after construction, so a missing array gives an empty list.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.producttemplate.ProductBuildOption;

import unnamed.ViewUtils;

public class ProductBuildInfoResponse {

	private static final String JSON_OPTIONS = "Options";


	private List<ProductBuildOption> options;


	public ProductBuildInfoResponse(JSONObject json) {
		JSONArray array = json.optJSONArray(JSON_OPTIONS);
		if(array != null) {
			options = new ArrayList<ProductBuildOption>(array.length());
			for(int i=0; i<array.length(); ++i) {
				// getJSONObject throws for an entry that is not an object. That entry's stack
				// trace is printed and the loop goes on with the next index.
				try {
					ProductBuildOption option = new ProductBuildOption(array.getJSONObject(i));
					// Options with no space responses are dropped, so the list can be shorter than
					// the array.
					if(ViewUtils.isEmpty(option.getSpaceResponses()) == false) {
						options.add(option);
					}
				}
				catch(JSONException e) { e.printStackTrace(); }
			}
		}
		if(options == null) {
			// avoid NPE
			options = new ArrayList<ProductBuildOption>(0);
		}
	}


	public List<ProductBuildOption> getOptions() {
		return options;
	}


	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try	{
			if(options != null) {
				JSONArray array = new JSONArray();
				for(ProductBuildOption option : options) {
					array.put(option.toJson());
				}
				json.putOpt(JSON_OPTIONS, array);
			}

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
