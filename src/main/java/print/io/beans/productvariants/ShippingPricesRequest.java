/*
 * create stores its arguments by reference and toJson reads them when called, turning each cart
 * item into a SKU and quantity pair from its product variant; of the address only the country code
 * is sent.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;

/**
 * Asks for the ship options of the cart items to the address's country, priced in the currency.
 */
public class ShippingPricesRequest {

	private static final String JSON_ITEMS = "Items";

	private static final String JSON_SKU = "SKU";

	private static final String JSON_QUANTITY = "Quantity";

	private static final String JSON_SHIP_TO_COUNTRY_CODE = "ShipToCountryCode";

	private static final String JSON_CURRENCY_CODE = "CurrencyCode";

	private static final String JSON_LANGUAGE_CODE = "LanguageCode";


	private List<CartItem> items;

	private Address address;

	private String currencyCode;

	private String languageCode;


	public static ShippingPricesRequest create(List<CartItem> items, Address address, String currencyCode, String languageCode) {
		ShippingPricesRequest request = new ShippingPricesRequest();
		request.items = items;
		request.address = address;
		request.currencyCode = currencyCode;
		request.languageCode = languageCode;
		return request;
	}


	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray itemsArray = new JSONArray();
			// items, and each item's product variant, must be non-null or this throws
			// NullPointerException.
			for(CartItem item : items) {
				JSONObject itemObj = new JSONObject();
				itemObj.putOpt(JSON_SKU, item.getProductVariant().getSku());
				itemObj.putOpt(JSON_QUANTITY, item.getQuantity());
				itemsArray.put(itemObj);
			}
			json.putOpt(JSON_ITEMS, itemsArray);
			// address must be non-null; a null country code, currency or language leaves that key
			// out.
			json.putOpt(JSON_SHIP_TO_COUNTRY_CODE, address.getCountryCode());
			json.putOpt(JSON_CURRENCY_CODE, currencyCode);
			json.putOpt(JSON_LANGUAGE_CODE, languageCode);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
