/*
 * Builds an order request: createOrder fixes items, coupons, country, currency and test flag, the
 * address and transaction id are set afterwards, and toJson then writes one object per OrderItem
 * in list order with the address nested.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtils;

public class Order {

	private static final String JSON_ITEMS = "Items";

	private static final String JSON_COUPON_CODES = "CouponCodes";

	private static final String JSON_COUNTRY_CODE = "CountryCode";

	private static final String JSON_CURRENCY_CODE = "CurrencyCode";

	private static final String JSON_IS_TEST_ORDER = "IsTestOrder";

	private static final String JSON_SHIP_TO_ADDRESS = "ShipToAddress";

	private static final String JSON_TRANSACTION_ID = "TransactionId";


	private List<OrderItem> items;

	private List<String> couponCodes;

	private String countryCode;

	private String currencyCode;

	private boolean testOrder;

	private Address shipToAddress;

	private String transactionId;


	/**
	 * No constructor is declared, so this uses the default one; the lists are kept by reference,
	 * so later changes to them show in toJson.
	 */
	public static Order createOrder(List<OrderItem> items, List<String> couponCodes, String countryCode, String currencyCode, boolean testOrder) {
		Order order = new Order();
		order.items = items;
		order.couponCodes = couponCodes;
		order.countryCode = countryCode;
		order.currencyCode = currencyCode;
		order.testOrder = testOrder;
		return order;
	}


	public void setShipToAddress(Address shipToAddress) {
		this.shipToAddress = shipToAddress;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}


	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray itemsArray = new JSONArray();
			// items must be set: a null list throws NullPointerException here.
			for(OrderItem item : items) {
				itemsArray.put(item.toJson());
			}
			json.putOpt(JSON_ITEMS, itemsArray);
			json.putOpt(JSON_COUPON_CODES, JsonUtils.toJsonArray(couponCodes));
			json.putOpt(JSON_COUNTRY_CODE, countryCode);
			json.putOpt(JSON_CURRENCY_CODE, currencyCode);
			// A boolean is never null, so this key is always written, false when unset.
			json.putOpt(JSON_IS_TEST_ORDER, testOrder);
			// Without an address the key is left out.
			if(shipToAddress != null)
				json.putOpt(JSON_SHIP_TO_ADDRESS, shipToAddress.toJson());
			json.putOpt(JSON_TRANSACTION_ID, transactionId);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
