/*
 * Holds one shipping choice read from JSON: id, method type, name, carrier, logo URL, price and
 * estimated business days. toJson writes the same keys back. Static helpers search a list of
 * options by id, by the name "Standard" ignoring case, or for a default that prefers the standard
 * option and falls back to the first entry. Missing keys leave the org.json optX defaults: 0 for
 * numbers and an empty string for text.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipOption {

	private static final String JSON_ID = "Id";

	private static final String JSON_METHOD_TYPE = "MethodType";

	private static final String JSON_NAME = "Name";

	private static final String JSON_CARRIER_NAME = "CarrierName";

	private static final String JSON_CARRIER_LOGO_URL = "CarrierLogoUrl";

	private static final String JSON_PRICE = "Price";

	private static final String JSON_EST_BUSNESS_DAYS_TIL_DELIVERY = "EstBusinessDaysTilDelivery";


	private String carrierLogoUrl;

	private String carrierName;

	private int daysToDelivery;

	private int id;

	private String methodType;

	private PriceInfo price;

	private String name;


	public ShipOption(JSONObject json) {
		id = json.optInt(JSON_ID);
		methodType = json.optString(JSON_METHOD_TYPE);
		name = json.optString(JSON_NAME);
		carrierName = json.optString(JSON_CARRIER_NAME);
		carrierLogoUrl = json.optString(JSON_CARRIER_LOGO_URL);
		// optJSONObject hands null to PriceInfo.fromJsonObj when "Price" is missing or is not an
		// object.
		price = PriceInfo.fromJsonObj(json.optJSONObject(JSON_PRICE));
		daysToDelivery = json.optInt(JSON_EST_BUSNESS_DAYS_TIL_DELIVERY);
	}


	/**
	 * Returns the first option with a matching id, or null for a null list or no match.
	 */
	public static ShipOption findById(List<ShipOption> options, int id) {
		if(options == null)
			return null;

		for(ShipOption option : options) {
			if(id == option.id)
				return option;
		}
		return null;
	}

	/**
	 * With options named "Express" and "standard", the second is returned. With "Express" and
	 * "Overnight", the first entry, "Express", is returned. A null or empty list gives null.
	 */
	public static ShipOption findDefaultOption(List<ShipOption> options) {
		ShipOption option = findStandardOption(options);
		if(option == null && options != null && options.size() >= 1)
			option = options.get(0);
		return option;
	}

	public static ShipOption findStandardOption(List<ShipOption> options) {
		if(options == null)
			return null;

		for(ShipOption option : options) {
			// Calling equalsIgnoreCase on the literal keeps a null name from throwing.
			if("Standard".equalsIgnoreCase(option.name))
				return option;
		}
		return null;
	}


	public String getCarrierLogoUrl() {
		return carrierLogoUrl;
	}
	public String getCarrierName() {
		return carrierName;
	}
	public int getDaysToDelivery() {
		return daysToDelivery;
	}
	public int getId() {
		return id;
	}
	public String getMethodType() {
		return methodType;
	}
	public String getName() {
		return name;
	}
	public PriceInfo getPrice() {
		return price;
	}




	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_ID, id);
			json.putOpt(JSON_METHOD_TYPE, methodType);
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_CARRIER_NAME, carrierName);
			json.putOpt(JSON_CARRIER_LOGO_URL, carrierLogoUrl);
			json.putOpt(JSON_PRICE, price.toJson());
			json.putOpt(JSON_EST_BUSNESS_DAYS_TIL_DELIVERY, daysToDelivery);

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
