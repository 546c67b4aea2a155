/*
 * Reads the HadError flag, the Result array into ShipItem objects and the Errors array into
 * ApiError messages. Result is read slot for slot, so index i of getResult matches entry i of the
 * array, while Errors drops entries that are not objects.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.ShipItem;

/**
 * Ship options per group of SKUs shipped together. A non-object entry in the result stays as null.
 */
public class ShippingPricesResponse {

	private static final String JSON_RESULT = "Result";

	private static final String JSON_HAD_ERROR = "HadError";

	private static final String JSON_ERRORS = "Errors";


	private List<ShipItem> result = new ArrayList<ShipItem>();

	private boolean hadError;

	private List<ApiError> errors = new ArrayList<ApiError>();


	public ShippingPricesResponse(JSONObject json) {
		// False when the key is missing, and read apart from Errors, so the flag and the list can
		// disagree.
		hadError = json.optBoolean(JSON_HAD_ERROR);
		JSONArray array = json.optJSONArray(JSON_RESULT);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject shipItemObj = array.optJSONObject(i);
			result.add(shipItemObj != null ? new ShipItem(shipItemObj) : null);
		}
		array = json.optJSONArray(JSON_ERRORS);
		for(int i = 0; array != null && i < array.length(); ++i) {
			JSONObject errorObj = array.optJSONObject(i);
			if(errorObj != null)
				errors.add(new ApiError(errorObj));
		}
	}


	public List<ApiError> getErrors() {
		return errors;
	}

	public List<ShipItem> getResult() {
		return result;
	}

	public boolean isHadError() {
		return hadError;
	}


	public static class ApiError {

		private static final String JSON_ERROR_MESSAGE = "ErrorMessage";


		private String errorMessage;


		public ApiError(JSONObject json) {
			// An error object without ErrorMessage gives an empty string.
			errorMessage = json.optString(JSON_ERROR_MESSAGE);
		}


		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
