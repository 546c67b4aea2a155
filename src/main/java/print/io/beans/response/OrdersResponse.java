/*
 * Builds one OrderInfo per object in the Orders array, keeping the array's order; a missing array
 * gives an empty list and non-object entries are dropped.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.OrderInfo;

/**
 * The orders placed from this device, newest first.
 */
public class OrdersResponse {

	private static final String JSON_ORDERS = "Orders";


	private List<OrderInfo> orders = new ArrayList<OrderInfo>();


	public OrdersResponse(JSONObject json) {
		JSONArray array = json.optJSONArray(JSON_ORDERS);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject orderObj = array.optJSONObject(i);
			if(orderObj != null)
				orders.add(new OrderInfo(orderObj));
		}
	}


	public List<OrderInfo> getOrders() {
		return orders;
	}
}
