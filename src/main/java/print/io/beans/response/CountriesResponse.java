/*
 * Reads the Countries array of a response into Country objects in array order; a missing array
 * leaves the list empty and entries that are not objects are skipped.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Country;

public class CountriesResponse {

	private static final String JSON_COUNTRIES = "Countries";


	private List<Country> countries = new ArrayList<Country>();


	public CountriesResponse(JSONObject json) {
		JSONArray array = json.optJSONArray(JSON_COUNTRIES);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject countryObj = array.optJSONObject(i);
			if(countryObj != null)
				countries.add(new Country(countryObj));
		}
	}


	public List<Country> getCountries() {
		return countries;
	}
}
