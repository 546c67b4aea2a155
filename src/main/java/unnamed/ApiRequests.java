/*
 * Each public method builds a service url from the restored config, a path and query parameters.
 * It wraps that url in a Call together with an optional JSON body, a parser and the caller's
 * callback, and hands it to send. send adds the Call to the given BatchTask, or starts a new task
 * holding only that call. A Call's deliver reports the result its load set, so load has to run
 * first. Only requests made through get use the cache; the version and order lookups and all posts
 * do not.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.beans.OrderInfo;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.CurrenciesResponse;
import print.io.beans.response.OrdersResponse;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.beans.response.UserInfoResponse;
import print.io.beans.response.VersionResponse;

/**
 * The print-service requests. Each joins the given batch task, or runs on its own when the task is
 * null. Catalog answers are cached by url until clearCache.
 */
public class ApiRequests {

	/**
	 * Keys are full urls including their query, so the same path with a different country,
	 * currency or language is cached separately.
	 */
	private static final Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());


	public static void clearCache() {
		cache.clear();
	}

	public static void fetchVersion(ApiCallback<VersionResponse> callback) {
		Bundle params = new Bundle();
		params.putString("sdkVersion", PIO.getVersion());
		// Uses PIO.getConfig instead of a listener's activity and passes a null task and listener,
		// so this request always runs as a new task of its own.
		send(null, null, new Call<VersionResponse>(url(PIO.getConfig(), "version/android", params), null, false, VersionResponse::new, callback));
	}

	public static void fetchUserInfo(BatchTask task, BatchApiListener listener, ApiCallback<UserInfoResponse> callback) {
		Bundle params = new Bundle();
		// The device's default locale is sent as text, for example en_US.
		params.putString("locale", Locale.getDefault().toString());
		get(task, listener, "userinfo", params, UserInfoResponse::new, callback);
	}

	public static void fetchCountries(BatchTask task, BatchApiListener listener, ApiCallback<CountriesResponse> callback) {
		get(task, listener, "countries", new Bundle(), CountriesResponse::new, callback);
	}

	public static void fetchCurrencies(BatchTask task, BatchApiListener listener, ApiCallback<CurrenciesResponse> callback) {
		get(task, listener, "currencies", new Bundle(), CurrenciesResponse::new, callback);
	}

	public static void fetchProducts(BatchTask task, BatchApiListener listener, ApiCallback<ProductsResponse> callback) {
		get(task, listener, "products", catalogParams(listener), ProductsResponse::new, callback);
	}

	public static void fetchProductVariants(int productId, BatchTask task, BatchApiListener listener, ApiCallback<ProductVariantsResponse> callback) {
		get(task, listener, "products/" + productId + "/variants", catalogParams(listener), ProductVariantsResponse::new, callback);
	}

	public static void requestShipPriceEstimate(int productId, BatchTask task, BatchApiListener listener, ApiCallback<ShipPriceEstimateResponse> callback) {
		get(task, listener, "products/" + productId + "/shipestimate", catalogParams(listener), ShipPriceEstimateResponse::new, callback);
	}

	public static void fetchProductBuildInfo(String sku, BatchTask task, BatchApiListener listener, ApiCallback<ProductBuildInfoResponse> callback) {
		Bundle params = new Bundle();
		params.putString("sku", sku);
		get(task, listener, "buildinfo", params, ProductBuildInfoResponse::new, callback);
	}

	/**
	 * Prices the order's items in its currency, with shipping to its country and its coupon codes.
	 */
	public static void fetchPriceEstimate(Order order, BatchTask task, BatchApiListener listener, ApiCallback<PriceEstimateResponse> callback) {
		post(task, listener, "priceestimate", new Bundle(), order.toJson(), PriceEstimateResponse::new, callback);
	}

	public static void fetchShippingPrices(ShippingPricesRequest request, BatchTask task, BatchApiListener listener, ApiCallback<ShippingPricesResponse> callback) {
		post(task, listener, "shippingprices", new Bundle(), request.toJson(), ShippingPricesResponse::new, callback);
	}

	/**
	 * Sends the order, kept under this device's user id; the answer is the order as placed.
	 */
	public static void placeOrder(Order order, BatchTask task, BatchApiListener listener, ApiCallback<OrderInfo> callback) {
		Bundle params = new Bundle();
		// userId reads the preferences through the listener's activity, so the listener has to be
		// non-null here.
		params.putString("userId", userId(listener));
		post(task, listener, "orders", params, order.toJson(), OrderInfo::new, callback);
	}

	public static void fetchOrderStatus(String orderId, BatchTask task, BatchApiListener listener, ApiCallback<OrderInfo> callback) {
		send(task, listener, new Call<OrderInfo>(url(config(listener), "orders/" + orderId, new Bundle()), null, false, OrderInfo::new, callback));
	}

	/**
	 * The orders placed from this device.
	 */
	public static void fetchOrders(BatchTask task, BatchApiListener listener, ApiCallback<OrdersResponse> callback) {
		Bundle params = new Bundle();
		params.putString("userId", userId(listener));
		send(task, listener, new Call<OrdersResponse>(url(config(listener), "orders", params), null, false, OrdersResponse::new, callback));
	}

	/**
	 * A random id made on first use and kept in the preferences, so orders can be listed per device.
	 */
	private static String userId(BatchApiListener listener) {
		SharedPreferences preferences = ViewUtils.getPreferences(listener.getFragmentActivity());
		String userId = preferences.getString("USER_ID", null);
		// apply updates the in-memory preferences at once, so a later call in the same run reads
		// back the same id.
		if(userId == null) {
			userId = UUID.randomUUID().toString();
			preferences.edit().putString("USER_ID", userId).apply();
		}
		return userId;
	}

	private static Bundle catalogParams(BatchApiListener listener) {
		Bundle params = new Bundle();
		putIfSet(params, "countryCode", listener.getCountryCode());
		putIfSet(params, "currencyCode", listener.getCurrencyCode());
		putIfSet(params, "languageCode", listener.getLanguageCode());
		// The "all" flag is always sent, as "true" or "false", while each of the three codes is
		// left out when null.
		params.putString("all", String.valueOf(listener.shouldShowAllProductsAndVariants()));
		return params;
	}

	private static void putIfSet(Bundle params, String key, String value) {
		if(value != null)
			params.putString(key, value);
	}

	private static <T> void get(BatchTask task, BatchApiListener listener, String path, Bundle params, Parser<T> parser, ApiCallback<T> callback) {
		send(task, listener, new Call<T>(url(config(listener), path, params), null, true, parser, callback));
	}

	private static <T> void post(BatchTask task, BatchApiListener listener, String path, Bundle params, JSONObject body, Parser<T> parser, ApiCallback<T> callback) {
		// The JSON body is sent as UTF-8 bytes; cached is false, so every post reaches the
		// service.
		send(task, listener, new Call<T>(url(config(listener), path, params), body.toString().getBytes(StandardCharsets.UTF_8), false, parser, callback));
	}

	private static void send(BatchTask task, BatchApiListener listener, Call<?> call) {
		// With no task, a new one is made for the listener, given this single call and started. A
		// given task only has the call added and is not started here.
		if(task == null) {
			task = new BatchTask(listener);
			task.add(call);
			task.start();
		} else {
			task.add(call);
		}
	}

	private static PIOConfig config(BatchApiListener listener) {
		return PIO.getRestoredPIOConfig(listener.getFragmentActivity());
	}

	private static String url(PIOConfig config, String path, Bundle params) {
		try {
			return ApiClient.appendParams(UrlBuilder.getServiceUrl(config, path), params);
		}
		catch(UnsupportedEncodingException e) {
			// UnsupportedEncodingException is rethrown unchecked, so the request methods need not
			// declare it.
			throw new IllegalStateException(e);
		}
	}


	interface Parser<T> {
		/**
		 * Throws JSONException when the JSON does not fit the expected shape; load catches it.
		 */
		T parse(JSONObject json) throws JSONException;
	}


	static class Call<T> {

		private final String url;

		/**
		 * Null means load sends a GET; non-null bytes make it POST them.
		 */
		private final byte[] body;

		private final boolean cached;

		private final Parser<T> parser;

		final ApiCallback<T> callback;

		private T result;


		Call(String url, byte[] body, boolean cached, Parser<T> parser, ApiCallback<T> callback) {
			this.url = url;
			this.body = body;
			this.cached = cached;
			this.parser = parser;
			this.callback = callback;
		}

		void load() {
			// A cached call tries the cache first. A miss, like any uncached call, goes to the
			// network: a GET when there is no body, otherwise a POST with a JSON content type.
			String json = cached ? cache.get(url) : null;
			if(json == null) {
				Bundle headers = new Bundle();
				headers.putString("Content-Type", "application/json");
				ApiClient.ApiResponse response = body == null ? ApiClient.get(url) : ApiClient.post(url, body, headers);
				// An unreachable service leaves json null, so load returns with result still null,
				// which deliver reports as a failure.
				json = response.reachable ? response.body : null;
			}
			if(json == null)
				return;
			try {
				result = parser.parse(new JSONObject(json));
				// Only text that parsed is cached, so a malformed answer is fetched again next
				// time instead of being served from the cache.
				if(cached)
					cache.put(url, json);
			}
			catch(JSONException e) {
				// A parse error is only logged; result is not assigned.
				e.printStackTrace();
			}
		}

		/**
		 * Returns whether there was a result.
		 */
		boolean deliver() {
			// For each deliver, exactly one of onFailure or onResponse runs.
			if(result == null) {
				callback.onFailure();
				return false;
			}
			callback.onResponse(result);
			return true;
		}
	}
}
