package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import print.io.PIOConfig;

/**
 * Addresses of the print service. The system property print.io.hosts, when set, sends every host
 * to that address instead (see resolve).
 */
public class UrlBuilder {

	private static final String LIVE_BASE_URL = "https://api.vendor.example/v1";

	private static final String STAGING_BASE_URL = "https://staging-api.vendor.example/v1";


	public static String getBaseUrl(PIOConfig config) {
		return config.isLiveApplication() ? LIVE_BASE_URL : STAGING_BASE_URL;
	}

	/**
	 * The url of a print-service path with the recipe id as its first query parameter, e.g.
	 * ".../v1/products?recipeId=abc".
	 */
	public static String getServiceUrl(PIOConfig config, String path) {
		// The recipe id is UTF-8 encoded, so characters such as spaces or & cannot break the
		// query.
		return getBaseUrl(config) + "/" + path + "?recipeId=" + URLEncoder.encode(config.getRecipeID(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the url unchanged when print.io.hosts is unset, else "<property>/<host><path and
	 * query>", e.g. "http://127.0.0.1:8123/api.vendor.example/v1/products?recipeId=abc".
	 */
	public static String resolve(String url) {
		// Read on every call, so changing the property takes effect at run time.
		String hosts = System.getProperty("print.io.hosts");
		if(hosts == null || hosts.length() == 0)
			return url;
		return hosts + "/" + url.substring(url.indexOf("://") + 3);
	}
}
