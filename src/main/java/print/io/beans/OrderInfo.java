/*
 * An order as the server returns it in JSON: its id, total price and status, read once in the
 * constructor and only read after that.
 */
package print.io.beans;

import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

/**
 * An order as the print service knows it.
 */
public class OrderInfo {

	private static final String JSON_ORDER_ID = "OrderId";

	private static final String JSON_TOTAL = "Total";

	private static final String JSON_STATUS = "Status";


	private String orderId;

	private PriceInfo total;

	private String status;


	public OrderInfo(JSONObject json) {
		orderId = json.optString(JSON_ORDER_ID);
		// optJSONObject gives null when "Total" is missing or is not an object, and that null is
		// passed on to PriceInfo.fromJsonObj.
		total = PriceInfo.fromJsonObj(json.optJSONObject(JSON_TOTAL));
		status = json.optString(JSON_STATUS);
	}


	public String getOrderId() {
		return orderId;
	}
	public String getStatus() {
		return status;
	}
	public PriceInfo getTotal() {
		return total;
	}
}
