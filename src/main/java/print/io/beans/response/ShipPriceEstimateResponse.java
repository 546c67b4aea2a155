/*
 * Reads a shipping estimate: whether expedited shipping is possible, the estimated ship days, the
 * vendor country code, and minimum and maximum prices. Absent keys fall back to false, 0 and an
 * empty string. Each price goes through PriceInfo.fromJsonObj, which gets null when its key is
 * missing or is not an object. Nothing changes the values after construction.
 */
package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

public class ShipPriceEstimateResponse {

	private static final String JSON_CAN_SHIP_EXPEDITED = "CanShipExpedited";

	private static final String JSON_EST_SHIP_DAYS = "EstShipDays";

	private static final String JSON_VENDOR_COUNTRY_CODE = "VendorCountryCode";

	private static final String JSON_MAX_PRICE = "MaxPrice";

	private static final String JSON_MIN_PRICE = "MinPrice";


	private boolean canShipExpedited;

	private int estShipDays;

	private String vendorCountryCode;

	private PriceInfo maxPrice;

	private PriceInfo minPrice;


	/**
	 * json must be non-null, because its methods are called without a check.
	 */
	public ShipPriceEstimateResponse(JSONObject json) {
		canShipExpedited = json.optBoolean(JSON_CAN_SHIP_EXPEDITED);
		estShipDays = json.optInt(JSON_EST_SHIP_DAYS);
		vendorCountryCode = json.optString(JSON_VENDOR_COUNTRY_CODE);
		maxPrice = PriceInfo.fromJsonObj(json.optJSONObject(JSON_MAX_PRICE));
		minPrice = PriceInfo.fromJsonObj(json.optJSONObject(JSON_MIN_PRICE));
	}


	public int getEstShipDays() {
		return estShipDays;
	}

	public PriceInfo getMaxPrice() {
		return maxPrice;
	}

	public PriceInfo getMinPrice() {
		return minPrice;
	}

	public String getVendorCountryCode() {
		return vendorCountryCode;
	}

	public boolean isCanShipExpedited() {
		return canShipExpedited;
	}
}
