package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the print service's API (version, user info, countries, currencies, catalog,
 * variants, build options, ship estimates, price estimates with coupons, shipping prices, orders,
 * image upload, e-mail sign-up) and its asset hosts. Answers are computed from the request and the
 * data files catalog.json, world.json, shipping.json, coupons.json and version.json. Prices in the
 * data are in USD. Orders, uploads and sign-ups are kept in memory.
 */
class PrintServiceHandler implements StubServer.Service {

	/** A request the service refuses, answered with the status and an error message. */
	private static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final JsonArray products;

	private final JsonObject world;

	private final JsonObject shipping;

	private final JsonArray coupons;

	private final JsonObject version;

	private final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();

	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	final List<String> signUps = new ArrayList<String>();

	/** Photobucket's stand-in, which answers the print service's Photobucket login. */
	PhotobucketHandler photobucket;

	PrintServiceHandler(Path dataDir) throws IOException {
		products = read(dataDir, "catalog.json").getAsJsonArray("Products");
		world = read(dataDir, "world.json");
		shipping = read(dataDir, "shipping.json");
		coupons = read(dataDir, "coupons.json").getAsJsonArray("Coupons");
		version = read(dataDir, "version.json");
	}

	private static JsonObject read(Path dir, String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	@Override
	public synchronized StubServer.Reply handle(StubServer.Request r) throws IOException {
		if(!r.host.contains("api."))
			return asset(r.path);
		String path = r.path.replaceFirst("^/v1/", "");
		String[] parts = path.split("/");
		boolean get = "GET".equals(r.method);
		try {
			if(get && path.equals("version/android"))
				return ok(version(r.params.get("recipeId"), r.params.get("sdkVersion")));
			if(!get && path.equals("photobucketv2"))
				return photobucket.login(r);
			if(get && path.equals("userinfo"))
				return ok(userInfo(r.params.get("locale")));
			if(get && path.equals("countries"))
				return ok(countries());
			if(get && path.equals("currencies"))
				return ok(currencies());
			if(get && path.equals("products"))
				return ok(products(r));
			if(parts[0].equals("products") && parts.length == 3) {
				JsonObject product = product(parts[1], "true".equals(r.params.get("all")));
				if(get && parts[2].equals("variants"))
					return ok(variants(product, r));
				if(get && parts[2].equals("shipestimate"))
					return ok(shipEstimate(product, r));
				if(!get && parts[2].equals("notify"))
					return ok(signUp(product, r.params.get("email")));
			}
			if(get && path.equals("buildinfo"))
				return ok(buildInfo(r.params.get("sku")));
			if(!get && path.equals("priceestimate"))
				return ok(estimate(body(r)));
			if(!get && path.equals("shippingprices"))
				return ok(shippingPrices(body(r)));
			if(!get && path.equals("images"))
				return ok(upload(r));
			if(get && parts[0].equals("images") && parts.length == 2 && images.containsKey(parts[1]))
				return new StubServer.Reply(200, "image/jpeg", images.get(parts[1]));
			if(path.equals("orders"))
				return ok(get ? pastOrders(r.params.get("userId")) : createOrder(body(r), r.params.get("userId")));
			if(get && parts[0].equals("orders") && parts.length == 2)
				return ok(order(parts[1]));
			throw new Refusal(404, "Unknown request " + r.method + " " + r.path);
		}
		catch(Refusal e) {
			JsonObject json = new JsonObject();
			json.addProperty("HadError", true);
			json.add("Errors", errors(Arrays.asList(e.getMessage())));
			return StubServer.Reply.json(e.status, json);
		}
	}

	private static StubServer.Reply ok(JsonObject json) {
		return StubServer.Reply.json(200, json);
	}

	private static JsonObject body(StubServer.Request r) {
		return JsonParser.parseString(r.bodyText()).getAsJsonObject();
	}

	/**
	 * The newest release offered to the app (recipe id): its own entry under "Apps" when it has one,
	 * else the general one; an upgrade is forced when the caller's SDK version is below its MinVersion.
	 */
	private JsonObject version(String recipeId, String sdkVersion) {
		JsonObject apps = version.getAsJsonObject("Apps");
		JsonObject release = recipeId != null && apps.has(recipeId) ? apps.getAsJsonObject(recipeId) : version;
		JsonObject json = new JsonObject();
		json.add("Version", release.get("Version"));
		json.add("NumberOfVersion", release.get("NumberOfVersion"));
		json.addProperty("ForceUpgrade", sdkVersion != null && compareVersions(sdkVersion, release.get("MinVersion").getAsString()) < 0);
		return json;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for(int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if(diff != 0)
				return diff;
		}
		return 0;
	}

	/** Guesses the country from the region of the device locale, e.g. "en_GB". */
	private JsonObject userInfo(String locale) {
		JsonObject country = country(locale != null && locale.indexOf('_') != -1 ? locale.substring(locale.indexOf('_') + 1) : null);
		JsonObject json = new JsonObject();
		json.add("CountryCode", country.get("Code"));
		json.add("CurrencyCode", country.get("Currency"));
		return json;
	}

	private JsonObject countries() {
		JsonArray list = new JsonArray();
		for(JsonElement e : world.getAsJsonArray("Countries")) {
			JsonObject country = e.getAsJsonObject().deepCopy();
			country.remove("Currency");
			country.addProperty("FlagUrl", "https://assets.vendor.example/flags/" + country.get("Code").getAsString().toLowerCase(Locale.US) + ".png");
			list.add(country);
		}
		return wrap("Countries", list);
	}

	private JsonObject currencies() {
		JsonArray list = new JsonArray();
		for(JsonElement e : world.getAsJsonArray("Currencies")) {
			JsonObject currency = e.getAsJsonObject().deepCopy();
			currency.remove("Rate");
			currency.remove("Digits");
			list.add(currency);
		}
		return wrap("Currencies", list);
	}

	private JsonObject products(StubServer.Request r) {
		boolean all = "true".equals(r.params.get("all"));
		JsonObject currency = currency(r.params.get("currencyCode"), r.params.get("countryCode"));
		JsonArray list = new JsonArray();
		for(JsonElement e : products) {
			JsonObject product = e.getAsJsonObject();
			if(!all && flag(product, "Hidden"))
				continue;
			JsonObject json = new JsonObject();
			json.add("Id", product.get("Id"));
			json.add("Name", product.get("Name"));
			double min = Double.MAX_VALUE;
			for(JsonObject variant : variants(product, all)) {
				min = Math.min(min, variant.get("Price").getAsDouble());
			}
			if(min != Double.MAX_VALUE)
				json.add("Price", price(min, currency));
			json.add("RetailPrice", price(product.get("RetailPrice").getAsDouble(), currency));
			json.addProperty("IsComingSoon", flag(product, "IsComingSoon"));
			JsonObject image = new JsonObject();
			image.addProperty("Url", "https://assets.vendor.example/products/" + product.get("Id") + ".png");
			JsonArray types = new JsonArray();
			types.add("AppDetails");
			types.add("Thumbnail");
			image.add("Types", types);
			JsonArray productImages = new JsonArray();
			productImages.add(image);
			json.add("Images", productImages);
			json.add("Info", product.get("Info"));
			list.add(json);
		}
		return wrap("Products", list);
	}

	private JsonObject variants(JsonObject product, StubServer.Request r) {
		JsonObject currency = currency(r.params.get("currencyCode"), r.params.get("countryCode"));
		Map<Integer, JsonElement> options = new HashMap<Integer, JsonElement>();
		for(JsonElement group : product.getAsJsonArray("Options")) {
			for(JsonElement option : group.getAsJsonObject().getAsJsonArray("Options")) {
				options.put(option.getAsJsonObject().get("Id").getAsInt(), option);
			}
		}
		JsonArray list = new JsonArray();
		for(JsonObject variant : variants(product, "true".equals(r.params.get("all")))) {
			JsonObject json = new JsonObject();
			json.add("SKU", variant.get("SKU"));
			json.addProperty("MaxImages", variant.has("MaxImages") ? variant.get("MaxImages").getAsInt() : 1);
			json.add("Price", price(variant.get("Price").getAsDouble(), currency));
			JsonArray variantOptions = new JsonArray();
			for(JsonElement id : variant.getAsJsonArray("Options")) {
				variantOptions.add(options.get(id.getAsInt()));
			}
			json.add("Options", variantOptions);
			list.add(json);
		}
		JsonObject json = wrap("ProductVariants", list);
		json.add("ProductOptions", product.get("Options"));
		return json;
	}

	/** The cheapest and dearest way to ship one item of the product to the country. */
	private JsonObject shipEstimate(JsonObject product, StubServer.Request r) {
		String countryCode = country(r.params.get("countryCode")).get("Code").getAsString();
		JsonObject currency = currency(r.params.get("currencyCode"), countryCode);
		JsonObject json = new JsonObject();
		json.add("VendorCountryCode", product.get("Vendor"));
		if(!shipsTo(product, countryCode))
			return json;
		double min = Double.MAX_VALUE, max = 0;
		int days = Integer.MAX_VALUE;
		boolean expedited = false;
		for(Map.Entry<String, JsonElement> rate : zone(countryCode).entrySet()) {
			JsonArray values = rate.getValue().getAsJsonArray();
			min = Math.min(min, values.get(0).getAsDouble());
			max = Math.max(max, values.get(0).getAsDouble());
			days = Math.min(days, values.get(2).getAsInt());
			expedited |= "Express".equals(method(rate.getKey()).get("MethodType").getAsString());
		}
		json.addProperty("CanShipExpedited", expedited);
		json.addProperty("EstShipDays", days);
		json.add("MinPrice", price(min, currency));
		json.add("MaxPrice", price(max, currency));
		return json;
	}

	private JsonObject signUp(JsonObject product, String email) {
		if(email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Refusal(400, "Not a valid e-mail address: " + email);
		signUps.add(product.get("Id") + " " + email);
		JsonObject json = new JsonObject();
		json.add("ProductId", product.get("Id"));
		json.addProperty("Email", email);
		json.addProperty("Queued", true);
		return json;
	}

	/**
	 * The layouts of the variant's product, with each relative image box of the data scaled to the
	 * variant's print size in pixels; a box with a fifth entry is a text layer with that default text.
	 */
	private JsonObject buildInfo(String sku) {
		JsonObject[] found = findSku(sku);
		JsonArray size = found[1].getAsJsonArray("Size");
		int width = size.get(0).getAsInt(), height = size.get(1).getAsInt();
		JsonArray options = new JsonArray();
		JsonArray templates = found[0].getAsJsonArray("Templates");
		for(int n = 0; n < templates.size(); n++) {
			JsonObject template = templates.get(n).getAsJsonObject();
			JsonObject option = new JsonObject();
			option.add("Name", template.get("Name"));
			option.addProperty("ImageUrl", "https://assets.vendor.example/templates/" + sku + "-" + n + ".png");
			option.addProperty("IsDefault", n == 0);
			JsonArray spaces = new JsonArray();
			JsonArray spaceBoxes = template.getAsJsonArray("Spaces");
			for(int s = 0; s < spaceBoxes.size(); s++) {
				JsonObject space = new JsonObject();
				space.addProperty("Id", id(sku, n, s, -1));
				space.addProperty("Index", s + 1);
				space.addProperty("DefaultRotation", 0);
				JsonArray layers = new JsonArray();
				JsonObject background = layer(id(sku, n, s, 0), "Design", 0, new int[] { 0, 0, width, height }, false);
				background.addProperty("BackgroundImageUrl", "https://assets.vendor.example/templates/" + sku + "-background.png");
				layers.add(background);
				JsonArray boxes = spaceBoxes.get(s).getAsJsonArray();
				for(int k = 0; k < boxes.size(); k++) {
					JsonArray box = boxes.get(k).getAsJsonArray();
					int[] pixels = { (int) Math.round(box.get(0).getAsDouble() * width), (int) Math.round(box.get(1).getAsDouble() * height),
							(int) Math.round(box.get(2).getAsDouble() * width), (int) Math.round(box.get(3).getAsDouble() * height) };
					JsonObject layer = layer(id(sku, n, s, k + 1), box.size() > 4 ? "Text" : "Image", k + 1, pixels, true);
					if(box.size() > 4) {
						layer.add("DefaultText", box.get(4));
						layer.addProperty("FontSize", (pixels[3] - pixels[1]) / 2);
					}
					layers.add(layer);
					if(k == 0) {
						space.addProperty("FinalX1", pixels[0]);
						space.addProperty("FinalY1", pixels[1]);
						space.addProperty("FinalX2", pixels[2]);
						space.addProperty("FinalY2", pixels[3]);
					}
				}
				space.add("Layers", layers);
				spaces.add(space);
			}
			option.add("Spaces", spaces);
			options.add(option);
		}
		return wrap("Options", options);
	}

	private static String id(String sku, int option, int space, int layer) {
		return String.format("%05X", (sku + "/" + option + "/" + space + "/" + layer).hashCode() & 0xFFFFF);
	}

	private static JsonObject layer(String id, String type, int zIndex, int[] box, boolean includeInPrint) {
		JsonObject layer = new JsonObject();
		layer.addProperty("Id", id);
		layer.addProperty("Type", type);
		layer.addProperty("ZIndex", zIndex);
		layer.addProperty("X1", box[0]);
		layer.addProperty("Y1", box[1]);
		layer.addProperty("X2", box[2]);
		layer.addProperty("Y2", box[3]);
		layer.addProperty("IncludeInPrint", includeInPrint);
		return layer;
	}

	/**
	 * Prices the items (SKU, Quantity, ShipCarrierMethodId) in the order's currency with shipping to
	 * its ship-to address's country (else its country), grouped per product and method, and applies
	 * its coupon codes. Totals add up the converted, rounded prices that the variants and shipping
	 * prices answer. Unknown SKUs and coupon codes are reported as errors.
	 */
	private JsonObject estimate(JsonObject order) {
		String countryCode = country(string(order.has("ShipToAddress") ? order.getAsJsonObject("ShipToAddress") : order, "CountryCode")).get("Code").getAsString();
		JsonObject currency = currency(string(order, "CurrencyCode"), countryCode);
		JsonObject zone = zone(countryCode);
		List<String> errors = new ArrayList<String>();
		double subtotal = 0;
		Map<String, Double> skuTotals = new HashMap<String, Double>();
		Map<String, Integer> groups = new LinkedHashMap<String, Integer>();
		for(JsonElement e : order.getAsJsonArray("Items")) {
			JsonObject item = e.getAsJsonObject();
			String sku = item.get("SKU").getAsString();
			JsonObject[] found = findSkuOrNull(sku);
			if(found == null) {
				errors.add("Unknown SKU " + sku);
				continue;
			}
			if(!shipsTo(found[0], countryCode)) {
				errors.add(found[0].get("Name").getAsString() + " can not be shipped to " + countryCode);
				continue;
			}
			int quantity = item.get("Quantity").getAsInt();
			double line = convert(found[1].get("Price").getAsDouble(), currency) * quantity;
			subtotal += line;
			skuTotals.merge(sku, line, Double::sum);
			String method = item.has("ShipCarrierMethodId") ? item.get("ShipCarrierMethodId").getAsString() : "";
			groups.merge(found[0].get("Id") + "/" + (zone.has(method) ? method : "1"), quantity, Integer::sum);
		}
		double shippingTotal = 0, standardShipping = 0;
		for(Map.Entry<String, Integer> group : groups.entrySet()) {
			String method = group.getKey().substring(group.getKey().indexOf('/') + 1);
			double cost = convert(shipCost(zone.getAsJsonArray(method), group.getValue()), currency);
			shippingTotal += cost;
			if("Standard".equals(method(method).get("MethodType").getAsString()))
				standardShipping += cost;
		}
		JsonArray couponList = new JsonArray();
		double savings = 0;
		JsonArray codes = order.has("CouponCodes") && order.get("CouponCodes").isJsonArray() ? order.getAsJsonArray("CouponCodes") : new JsonArray();
		for(JsonElement code : codes) {
			JsonObject coupon = coupon(code.getAsString());
			JsonObject info = new JsonObject();
			info.add("CouponCode", code);
			double saving = 0;
			if(coupon == null) {
				errors.add("Coupon code " + code.getAsString() + " is not valid.");
			} else {
				info.add("CouponType", coupon.get("Type"));
				info.addProperty("PercentOff", coupon.has("PercentOff") ? coupon.get("PercentOff").getAsInt() : 0);
				info.addProperty("IsCouponSingleUse", flag(coupon, "SingleUse"));
				info.add("AppliedToSkus", coupon.has("Skus") ? coupon.get("Skus") : new JsonArray());
				if("FreeShipping".equals(coupon.get("Type").getAsString())) {
					saving = standardShipping;
				} else if(!coupon.has("MinSubtotal") || subtotal >= convert(coupon.get("MinSubtotal").getAsDouble(), currency)) {
					double eligible = coupon.has("Skus") ? 0 : subtotal;
					for(JsonElement sku : coupon.has("Skus") ? coupon.getAsJsonArray("Skus") : new JsonArray()) {
						eligible += skuTotals.getOrDefault(sku.getAsString(), 0.0);
					}
					saving = eligible * coupon.get("PercentOff").getAsDouble() / 100;
				}
			}
			saving = round(saving, currency);
			JsonObject couponData = new JsonObject();
			couponData.addProperty("HadCouponApply", saving > 0);
			couponData.add("CouponInfo", info);
			couponData.add("CouponSavings", amount(saving, currency));
			couponList.add(couponData);
			savings += saving;
		}
		JsonObject json = new JsonObject();
		json.add("Items", amount(subtotal, currency));
		json.add("Shipping", amount(shippingTotal, currency));
		json.add("Total", amount(Math.max(0, subtotal + shippingTotal - savings), currency));
		json.add("Coupons", couponList);
		json.addProperty("HadCouponApply", savings > 0);
		json.addProperty("HadError", !errors.isEmpty());
		json.add("Errors", errors(errors));
		return json;
	}

	/** The ship options of each group of items shipped together (one product), to the country. */
	private JsonObject shippingPrices(JsonObject request) {
		String countryCode = country(string(request, "ShipToCountryCode")).get("Code").getAsString();
		JsonObject currency = currency(string(request, "CurrencyCode"), countryCode);
		List<String> errors = new ArrayList<String>();
		Map<JsonObject, JsonArray> skus = new LinkedHashMap<JsonObject, JsonArray>();
		Map<JsonObject, Integer> quantities = new HashMap<JsonObject, Integer>();
		for(JsonElement e : request.getAsJsonArray("Items")) {
			JsonObject item = e.getAsJsonObject();
			JsonObject[] found = findSkuOrNull(item.get("SKU").getAsString());
			if(found == null) {
				errors.add("Unknown SKU " + item.get("SKU").getAsString());
				continue;
			}
			skus.computeIfAbsent(found[0], k -> new JsonArray()).add(item.get("SKU"));
			quantities.merge(found[0], item.get("Quantity").getAsInt(), Integer::sum);
		}
		JsonArray result = new JsonArray();
		for(Map.Entry<JsonObject, JsonArray> group : skus.entrySet()) {
			JsonArray options = new JsonArray();
			if(shipsTo(group.getKey(), countryCode)) {
				for(Map.Entry<String, JsonElement> rate : zone(countryCode).entrySet()) {
					JsonObject method = method(rate.getKey());
					JsonObject option = new JsonObject();
					option.add("Id", method.get("Id"));
					option.add("MethodType", method.get("MethodType"));
					option.add("Name", method.get("Name"));
					option.add("CarrierName", method.get("CarrierName"));
					option.addProperty("CarrierLogoUrl", "https://assets.vendor.example/carriers/" + method.get("CarrierName").getAsString() + ".png");
					option.add("Price", price(shipCost(rate.getValue().getAsJsonArray(), quantities.get(group.getKey())), currency));
					option.add("EstBusinessDaysTilDelivery", rate.getValue().getAsJsonArray().get(2));
					options.add(option);
				}
			}
			JsonObject shipItem = new JsonObject();
			shipItem.add("SKUs", group.getValue());
			shipItem.add("ShipOptions", options);
			result.add(shipItem);
		}
		JsonObject json = wrap("Result", result);
		json.addProperty("HadError", !errors.isEmpty());
		json.add("Errors", errors(errors));
		return json;
	}

	private JsonObject upload(StubServer.Request r) {
		if(r.body.length == 0)
			throw new Refusal(400, "No image data");
		String id = "IMG" + (images.size() + 1);
		images.put(id, r.body);
		JsonObject json = new JsonObject();
		json.addProperty("Id", id);
		json.addProperty("Url", "https://" + r.host + "/v1/images/" + id);
		json.addProperty("Size", r.body.length);
		return json;
	}

	/** Keeps the user's order with the totals of its price estimate; refused if the estimate has errors. */
	private JsonObject createOrder(JsonObject request, String userId) {
		JsonObject estimate = estimate(request);
		if(estimate.get("HadError").getAsBoolean())
			throw new Refusal(400, estimate.getAsJsonArray("Errors").get(0).getAsJsonObject().get("ErrorMessage").getAsString());
		JsonObject order = request.deepCopy();
		String id = "PIO-" + (1001 + orders.size());
		order.addProperty("OrderId", id);
		order.addProperty("UserId", userId);
		order.addProperty("CreatedAt", System.currentTimeMillis());
		for(String key : new String[] { "Items", "Shipping", "Total", "Coupons" }) {
			order.add(key.equals("Items") ? "ItemsPrice" : key, estimate.get(key));
		}
		orders.put(id, order);
		return withStatus(order);
	}

	private JsonObject order(String id) {
		if(!orders.containsKey(id))
			throw new Refusal(404, "Unknown order " + id);
		return withStatus(orders.get(id));
	}

	/** The orders of the user (device) id, newest first. */
	private JsonObject pastOrders(String userId) {
		JsonArray list = new JsonArray();
		for(JsonObject order : orders.values()) {
			if(userId != null && userId.equals(string(order, "UserId")))
				list.add(withStatus(order));
		}
		JsonArray newestFirst = new JsonArray();
		for(int i = list.size() - 1; i >= 0; i--) {
			newestFirst.add(list.get(i));
		}
		return wrap("Orders", newestFirst);
	}

	/** The status follows the order's age: received, then in production after a minute, shipped after ten. */
	private static JsonObject withStatus(JsonObject order) {
		JsonObject json = order.deepCopy();
		long age = System.currentTimeMillis() - order.get("CreatedAt").getAsLong();
		json.addProperty("Status", age < 60000 ? "Received" : age < 600000 ? "In production" : "Shipped");
		return json;
	}

	/** A plain PNG whose colour follows the path, for product images, flags and layout icons. */
	static StubServer.Reply asset(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 64];
		Arrays.fill(pixels, path.hashCode() & 0xFFFFFF);
		image.setRGB(0, 0, 64, 64, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new StubServer.Reply(200, "image/png", out.toByteArray());
	}

	private JsonObject product(String id, boolean all) {
		for(JsonElement e : products) {
			JsonObject product = e.getAsJsonObject();
			if(product.get("Id").getAsString().equals(id) && (all || !flag(product, "Hidden")))
				return product;
		}
		throw new Refusal(404, "Unknown product " + id);
	}

	private static List<JsonObject> variants(JsonObject product, boolean all) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for(JsonElement e : product.getAsJsonArray("Variants")) {
			if(all || !flag(e.getAsJsonObject(), "Hidden"))
				list.add(e.getAsJsonObject());
		}
		return list;
	}

	/** The product and the variant of the SKU. */
	private JsonObject[] findSku(String sku) {
		JsonObject[] found = findSkuOrNull(sku);
		if(found == null)
			throw new Refusal(404, "Unknown SKU " + sku);
		return found;
	}

	private JsonObject[] findSkuOrNull(String sku) {
		for(JsonElement p : products) {
			for(JsonElement v : p.getAsJsonObject().getAsJsonArray("Variants")) {
				if(v.getAsJsonObject().get("SKU").getAsString().equals(sku))
					return new JsonObject[] { p.getAsJsonObject(), v.getAsJsonObject() };
			}
		}
		return null;
	}

	private JsonObject coupon(String code) {
		for(JsonElement e : coupons) {
			if(e.getAsJsonObject().get("Code").getAsString().equalsIgnoreCase(code))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** The country of the code, or the default country for a missing or unknown code. */
	private JsonObject country(String code) {
		JsonObject found = find(world.getAsJsonArray("Countries"), code);
		return found != null ? found : find(world.getAsJsonArray("Countries"), world.get("DefaultCountry").getAsString());
	}

	/** The currency of the code, or of the country when no code is given. */
	private JsonObject currency(String code, String countryCode) {
		JsonObject currency = find(world.getAsJsonArray("Currencies"), code != null ? code : country(countryCode).get("Currency").getAsString());
		if(currency == null)
			throw new Refusal(400, "Unknown currency " + code);
		return currency;
	}

	private static JsonObject find(JsonArray array, String code) {
		for(JsonElement e : array) {
			if(e.getAsJsonObject().get("Code").getAsString().equalsIgnoreCase(code))
				return e.getAsJsonObject();
		}
		return null;
	}

	private static boolean shipsTo(JsonObject product, String countryCode) {
		if(!product.has("ShipsTo"))
			return true;
		for(JsonElement e : product.getAsJsonArray("ShipsTo")) {
			if(e.getAsString().equals(countryCode))
				return true;
		}
		return false;
	}

	/** Ship method id to [first item, each further item, days] in USD for the country. */
	private JsonObject zone(String countryCode) {
		JsonObject rates = shipping.getAsJsonObject("Rates");
		return rates.getAsJsonObject(rates.has(countryCode) ? countryCode : "*");
	}

	private JsonObject method(String id) {
		for(JsonElement e : shipping.getAsJsonArray("Methods")) {
			if(e.getAsJsonObject().get("Id").getAsString().equals(id))
				return e.getAsJsonObject();
		}
		return null;
	}

	private static double shipCost(JsonArray rate, int quantity) {
		return rate.get(0).getAsDouble() + rate.get(1).getAsDouble() * (quantity - 1);
	}

	/** The USD amount in the currency, rounded to its digits, e.g. 14.99 USD in EUR gives 13.79. */
	private static double convert(double usd, JsonObject currency) {
		return round(usd * currency.get("Rate").getAsDouble(), currency);
	}

	private static double round(double value, JsonObject currency) {
		return BigDecimal.valueOf(value).setScale(currency.get("Digits").getAsInt(), RoundingMode.HALF_UP).doubleValue();
	}

	/** A PriceInfo of the USD amount converted to the currency, e.g. 14.99 USD in EUR gives "€13.79". */
	private static JsonObject price(double usd, JsonObject currency) {
		return amount(convert(usd, currency), currency);
	}

	/** A PriceInfo of an amount already in the currency. */
	private static JsonObject amount(double amount, JsonObject currency) {
		int digits = currency.get("Digits").getAsInt();
		String format = currency.get("Format").getAsString();
		double value = round(amount, currency);
		JsonObject json = new JsonObject();
		json.addProperty("Price", value);
		json.add("CurrencyCode", currency.get("Code"));
		json.addProperty("FormattedPrice", new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US)).format(value));
		json.addProperty("CurrencyFormat", format);
		json.addProperty("CurrencyDigits", digits);
		return json;
	}

	private static JsonArray errors(List<String> messages) {
		JsonArray list = new JsonArray();
		for(String message : messages) {
			JsonObject error = new JsonObject();
			error.addProperty("ErrorMessage", message);
			list.add(error);
		}
		return list;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject json = new JsonObject();
		json.add(key, value);
		return json;
	}

	private static boolean flag(JsonObject json, String key) {
		return json.has(key) && json.get(key).getAsBoolean();
	}

	private static String string(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}
}
