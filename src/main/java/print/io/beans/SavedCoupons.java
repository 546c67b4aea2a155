/*
 * Coupon codes saved as a JSON string together with the time they were saved. fromJsonStr and
 * toJsonStr use the same two keys.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtils;

/**
 * Coupon codes entered but not applied, with the time they were saved.
 */
public class SavedCoupons {

	private static final String JSON_COUPONS = "Coupons";

	private static final String JSON_SAVED_TIME = "SavedTime";


	private List<String> coupons;

	private long savedTime;


	/**
	 * Returns null for a null or unparseable string.
	 */
	public static SavedCoupons fromJsonStr(String jsonStr) {
		// A null string is handled before parsing, because the JSONObject constructor is not given
		// null.
		if(jsonStr == null)
			return null;

		try {
			JSONObject json = new JSONObject(jsonStr);
			SavedCoupons savedCoupons = new SavedCoupons();
			savedCoupons.coupons = JsonUtils.toStringList(json.optJSONArray(JSON_COUPONS));
			// A missing "SavedTime" reads as 0, and a missing "Coupons" array is handed to
			// JsonUtils.toStringList as null.
			savedCoupons.savedTime = json.optLong(JSON_SAVED_TIME);
			return savedCoupons;
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}
	}


	public List<String> getCoupons() {
		return coupons;
	}
	public long getSavedTime() {
		return savedTime;
	}

	public void setCoupons(List<String> coupons) {
		this.coupons = coupons;
	}
	public void setSavedTime(long savedTime) {
		this.savedTime = savedTime;
	}


	public String toJsonStr() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_COUPONS, JsonUtils.toJsonArray(coupons));
			// savedTime is autoboxed to a non-null Long, so this key is always written, even when
			// it is 0.
			json.putOpt(JSON_SAVED_TIME, savedTime);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
