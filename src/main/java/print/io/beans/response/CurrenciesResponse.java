/*
 * Reads the Currencies array of a response into Currency objects in array order; a missing array
 * leaves the list empty and entries that are not objects are skipped.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Currency;

public class CurrenciesResponse {

	private static final String JSON_CURRENCIES = "Currencies";


	private List<Currency> currencies = new ArrayList<Currency>();


	public CurrenciesResponse(JSONObject json) {
		JSONArray array = json.optJSONArray(JSON_CURRENCIES);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject currencyObj = array.optJSONObject(i);
			if(currencyObj != null)
				currencies.add(new Currency(currencyObj));
		}
	}


	public List<Currency> getCurrencies() {
		return currencies;
	}
}
