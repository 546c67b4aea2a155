/*
 * Holds one currency read from a JSON object: its code, name, symbol and number format pattern.
 * findByCode looks it up in a list, and fromJson and toJson convert it to and from a string with
 * the same four keys.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency {

	private static final String JSON_CODE = "Code";

	private static final String JSON_NAME = "Name";

	private static final String JSON_SYMBOL = "Symbol";

	private static final String JSON_FORMAT = "Format";


	private String code;

	private String name;

	private String symbol;

	/** A java.text.DecimalFormat pattern, e.g. "$#,##0.00". */
	private String format;


	public Currency(JSONObject json) {
		code = json.optString(JSON_CODE);
		name = json.optString(JSON_NAME);
		symbol = json.optString(JSON_SYMBOL);
		// Each missing key becomes an empty string rather than null, so a currency sent without
		// "Format" has an empty pattern.
		format = json.optString(JSON_FORMAT);
	}


	/**
	 * Returns the first currency whose code equals the given one, ignoring case, e.g. "usd" finds
	 * "USD". A null list or no match gives null.
	 */
	public static Currency findByCode(List<Currency> currencies, String code) {
		if(currencies == null)
			return null;

		for(Currency currency : currencies) {
			if(currency.code.equalsIgnoreCase(code))
				return currency;
		}
		return null;
	}

	/**
	 * Returns null for an empty or unparseable string.
	 */
	public static Currency fromJson(String jsonStr) {
		try {
			return new Currency(new JSONObject(jsonStr));
		} catch(JSONException e) {
			return null;
		}
	}


	public String getCode() {
		return code;
	}
	public String getFormat() {
		return format;
	}
	public String getName() {
		return name;
	}
	public String getSymbol() {
		return symbol;
	}


	/**
	 * putOpt leaves out null values, but fields set by the constructor are never null, so all four
	 * keys are written.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_CODE, code);
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_SYMBOL, symbol);
			json.putOpt(JSON_FORMAT, format);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
