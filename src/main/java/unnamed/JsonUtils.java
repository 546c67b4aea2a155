package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json utility methods.
 */
public class JsonUtils {

	/**
	 * Converts a string to a String map.
	 */
	public static AbstractMap<String, String> fromJsonString(String value) {
		try {
			return toStringMap(new JSONObject(value));
		}
		catch (JSONException e) {
			e.printStackTrace();
			// Unparseable input yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Converts a JSONObject to a String map.
	 */
	public static AbstractMap<String, String> toStringMap(JSONObject jsonObject) {
		if (jsonObject != null) {
			AbstractMap<String, String> map = new HashMap<String, String>(jsonObject.length());

			try {
				@SuppressWarnings("unchecked")
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String currentKey = keys.next();
					// getString turns non-string values into their string form. If it throws, the
					// entries read so far are returned.
					map.put(currentKey, jsonObject.getString(currentKey));
				}
				return map;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return map;
		}
		else {
			return null;
		}
	}

	/**
	 * Converts a json array to a list of strings.
	 */
	public static List<String> toStringList(JSONArray array) {
		return toStringListInto(array, null);
	}

	/**
	 * Converts a json array to a new list of strings; returns the given list if the array is null.
	 */
	public static List<String> toStringListInto(JSONArray array, List<String> list) {
		if (array != null) {
			// The passed list is never filled. Whenever the array is non-null, it is replaced by a
			// new list.
			list = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); i++) {
				try {
					// Elements that fail to convert are left out, so the list can be shorter than
					// the array.
					list.add(array.getString(i));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;
		}
		else {
			return list;
		}
	}

	/**
	 * Converts a list to a string JSONArray
	 */
	public static JSONArray toJsonArray(List<? extends Object> list) {
		JSONArray jsonArray = null;
		if (list != null) {
			jsonArray = new JSONArray();
			for (Object o : list) {
				// Each element is stored as its toString(); a null element throws
				// NullPointerException.
				jsonArray.put(o.toString());
			}
			return jsonArray;
		}
		else {
			return jsonArray;
		}
	}

	/**
	 * Converts a string map to a JSONObject.
	 */
	public static JSONObject toJsonObject(AbstractMap<String, String> stringMap) {
		JSONObject jsonObject = null;
		if (stringMap != null) {
			jsonObject = new JSONObject();

			try {
				for (Map.Entry<String, String> entry : stringMap.entrySet()) {
					// On failure, the entries put so far are kept in the returned object.
					jsonObject.put(entry.getKey(), entry.getValue());
				}
				return jsonObject;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
		else {
			return null;
		}
	}

}
