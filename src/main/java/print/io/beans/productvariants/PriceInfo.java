/*
 * Holds one price with its currency code, formatted text, currency format and digit count;
 * fromJsonObj reads these from a price object and toJson writes them under the same keys.
 */
package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceInfo {

	private static final String JSON_PRICE = "Price";

	private static final String JSON_CURRENCY_CODE = "CurrencyCode";

	private static final String JSON_FORMATTED_PRICE = "FormattedPrice";

	private static final String JSON_CURRENCY_FORMAT = "CurrencyFormat";

	private static final String JSON_CURRENCY_DIGITS = "CurrencyDigits";


	private double price;

	private String currencyCode;

	private String formattedPrice;

	private String currencyFormat;

	private int currencyDigits;


	public PriceInfo(double price, String currencyCode, String formattedPrice, String currencyFormat, int currencyDigits) {
		this.price = price;
		this.currencyCode = currencyCode;
		this.formattedPrice = formattedPrice;
		this.currencyFormat = currencyFormat;
		this.currencyDigits = currencyDigits;
	}


	/**
	 * A null object gives a null PriceInfo rather than one of zeros, so ProductVariant keeps null
	 * when Price is missing.
	 */
	public static PriceInfo fromJsonObj(JSONObject json) {
		if(json == null)
			return null;
		// Missing keys become 0 for price and digits and empty strings for the texts, and toJson
		// then writes those empty strings back, since putOpt drops only null.
		return new PriceInfo(json.optDouble(JSON_PRICE, 0), json.optString(JSON_CURRENCY_CODE), json.optString(JSON_FORMATTED_PRICE),
				json.optString(JSON_CURRENCY_FORMAT), json.optInt(JSON_CURRENCY_DIGITS));
	}


	public String getCurrencyCode() {
		return currencyCode;
	}
	public int getCurrencyDigits() {
		return currencyDigits;
	}
	public String getCurrencyFormat() {
		return currencyFormat;
	}
	public String getFormattedPrice() {
		return formattedPrice;
	}
	public double getPrice() {
		return price;
	}


	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt rejects a NaN or infinite price with JSONException, which the catch below
			// prints.
			json.putOpt(JSON_PRICE, price);
			json.putOpt(JSON_CURRENCY_CODE, currencyCode);
			json.putOpt(JSON_FORMATTED_PRICE, formattedPrice);
			json.putOpt(JSON_CURRENCY_FORMAT, currencyFormat);
			json.putOpt(JSON_CURRENCY_DIGITS, currencyDigits);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
