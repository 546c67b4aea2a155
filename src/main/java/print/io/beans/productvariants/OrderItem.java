/*
 * Holds one order line, quantity, SKU, template name, shipping method id and image addresses, and
 * writes it as the object Order.toJson puts in its Items array.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class OrderItem {

	private static final String JSON_QUANTITY = "Quantity";

	private static final String JSON_SKU = "SKU";

	private static final String JSON_TEMPLATE_NAME = "TemplateName";

	private static final String JSON_SHIP_CARRIER_METHOD_ID = "ShipCarrierMethodId";

	private static final String JSON_IMAGE_URLS = "ImageUrls";


	private int quantity;

	private String sku;

	private String templateName;

	private int shipCarrierMethodId;

	private List<String> imageUrls;


	/**
	 * Uses a ship carrier method id of 0, which toJson still writes, as it does quantity, since
	 * int values are never null.
	 */
	public OrderItem(int quantity, String sku, String templateName) {
		this(quantity, sku, templateName, 0);
	}

	public OrderItem(int quantity, String sku, String templateName, int shipCarrierMethodId) {
		this.quantity = quantity;
		this.sku = sku;
		this.templateName = templateName;
		this.shipCarrierMethodId = shipCarrierMethodId;
	}


	public int getShipCarrierMethodId() {
		return shipCarrierMethodId;
	}
	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}
	public void setShipCarrierMethodId(int shipCarrierMethodId) {
		this.shipCarrierMethodId = shipCarrierMethodId;
	}


	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_QUANTITY, quantity);
			json.putOpt(JSON_SKU, sku);
			json.putOpt(JSON_TEMPLATE_NAME, templateName);
			json.putOpt(JSON_SHIP_CARRIER_METHOD_ID, shipCarrierMethodId);
			// The image addresses are copied into a new JSONArray in list order when toJson runs,
			// so setImageUrls must come before it.
			json.putOpt(JSON_IMAGE_URLS, new JSONArray(imageUrls));

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
