/*
 * Holds one country read from a JSON object: its code, name and flag URL. fromJson parses a string
 * into it, and toJson writes the same three keys back, so toJson output reads back into the same
 * values.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {

	private static final String JSON_CODE = "Code";

	private static final String JSON_NAME = "Name";

	private static final String JSON_FLAG_URL = "FlagUrl";


	private String code;

	private String name;

	private String flagUrl;


	public Country(JSONObject json) {
		// optString gives an empty string for a missing key, so code is never null here and
		// findByCode can call equalsIgnoreCase on it.
		code = json.optString(JSON_CODE);
		name = json.optString(JSON_NAME);
		flagUrl = json.optString(JSON_FLAG_URL);
	}


	/**
	 * Linear, case-insensitive search that returns the first match. A null list, or a code that
	 * matches none (e.g. "xx" against "US" and "DE"), gives null.
	 */
	public static Country findByCode(List<Country> countries, String code) {
		if(countries == null)
			return null;

		for(Country country : countries) {
			if(country.code.equalsIgnoreCase(code))
				return country;
		}
		return null;
	}

	/**
	 * Returns null for an empty or unparseable string.
	 */
	public static Country fromJson(String jsonStr) {
		try {
			// An empty or malformed string makes the JSONObject constructor throw JSONException,
			// which is turned into a null result.
			return new Country(new JSONObject(jsonStr));
		} catch(JSONException e) {
			return null;
		}
	}


	public String getCode() {
		return code;
	}
	public String getFlagUrl() {
		return flagUrl;
	}
	public String getName() {
		return name;
	}


	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_CODE, code);
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_FLAG_URL, flagUrl);

		} catch(JSONException e) {
			// The error is only printed, and the JSON built so far is still returned.
			e.printStackTrace();
		}
		return json.toString();
	}
}
