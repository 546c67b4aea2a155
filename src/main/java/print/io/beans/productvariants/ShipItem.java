/*
 * Maps a JSON object holding a list of SKU strings and a list of shipping options into a bean, and
 * writes it back. The JSON constructor reads "SKUs" through a helper and removes empty entries. It
 * then builds one ShipOption for each object entry of "ShipOptions". toJson writes both lists back
 * under the same keys.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtils;
import unnamed.ViewUtils;

public class ShipItem {

	private static final String JSON_SKUS = "SKUs";
	
	private static final String JSON_SHIP_OPTIONS = "ShipOptions";


	private List<ShipOption> shipOptions;

	private List<String> skus;


	/**
	 * Leaves both lists null.
	 */
	public ShipItem() { }

	public ShipItem(JSONObject json) {
		skus = JsonUtils.toStringListInto(json.optJSONArray(JSON_SKUS), new ArrayList<String>());
		ViewUtils.removeEmptyItems(skus);

		// The list is created before the early return, so a missing "ShipOptions" array still
		// gives an empty list rather than null.
		shipOptions = new ArrayList<ShipOption>();

		JSONArray shipOptionsArray = json.optJSONArray(JSON_SHIP_OPTIONS);
		if(shipOptionsArray == null)
			return;

		for(int i = 0, size = shipOptionsArray.length(); i < size; ++i) {
			JSONObject shipOptionObj = shipOptionsArray.optJSONObject(i);
			// Entries that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			if(shipOptionObj == null)
				continue;

			shipOptions.add(new ShipOption(shipOptionObj));
		}
	}

	public List<ShipOption> getShipOptions() {
		return shipOptions;
	}
	public List<String> getSkus() {
		return skus;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try  {
			json.putOpt(JSON_SKUS, JsonUtils.toJsonArray(skus));
			JSONArray shipOptionsArray = new JSONArray();
			for(ShipOption shipOption : shipOptions) {
				JSONObject shipOptionObj = shipOption.toJson();
				shipOptionsArray.put(shipOptionObj);
			}
			json.putOpt(JSON_SHIP_OPTIONS, shipOptionsArray);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
