/*
 * Reads the country and currency codes from a service JSON reply into a holder; the constructor is
 * the only place they are set.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * The service's guess of the user's country and currency.
 */
public class UserInfoResponse {

	private static final String JSON_COUNTRY_CODE = "CountryCode";

	private static final String JSON_CURRENCY_CODE = "CurrencyCode";


	private String countryCode;

	private String currencyCode;


	public UserInfoResponse(JSONObject json) {
		// optString gives an empty string, not null, when the key is missing.
		countryCode = json.optString(JSON_COUNTRY_CODE);
		currencyCode = json.optString(JSON_CURRENCY_CODE);
	}


	public String getCountryCode() {
		return countryCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}
