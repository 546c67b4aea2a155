package unnamed;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends OAuth 1.0a requests signed with HMAC-SHA1 by the consumer secret and, once set, the token
 * secret. The request runs in the background; the callback hears on the main thread whether an
 * answer came, with its text.
 */
public class FeedClient {

	public enum HttpMethod {
		GET, POST
	}

	public interface RequestCallback {
		void onRequestComplete(boolean success, String response);
	}

	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * Either may be null. Without a token, no oauth_token is sent, and without a token secret the
	 * key ends in a bare "&".
	 */
	private String token;
	private String tokenSecret;

	public FeedClient(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/**
	 * The parameters and the oauth ones go in the query of a GET or the form body of a POST.
	 */
	public void execute(final HttpMethod method, final String url, List<NameValuePair> params, final RequestCallback callback) {
		// Copied so the caller's list does not get the oauth pairs.
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		all.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
		// A new nonce for every request.
		all.add(new BasicNameValuePair("oauth_nonce", UUID.randomUUID().toString()));
		all.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		// Seconds since the epoch.
		all.add(new BasicNameValuePair("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		all.add(new BasicNameValuePair("oauth_version", "1.0"));
		if (token != null) {
			all.add(new BasicNameValuePair("oauth_token", token));
		}
		// The signature base string takes the encoded pairs sorted by name.
		Map<String, String> sorted = new TreeMap<String, String>();
		// Keyed by encoded name, so duplicate parameter names keep only the last value.
		for (NameValuePair pair : all) {
			sorted.put(encode(pair.getName()), encode(pair.getValue()));
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> pair : sorted.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
		}
		// Method, encoded URL and encoded parameter string joined by "&". The url is used as
		// given, so it should carry no query of its own.
		String baseString = method.name() + "&" + encode(url) + "&" + encode(query.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key is the encoded consumer secret and token secret joined by "&", e.g. "cs&"
			// before a token secret is set.
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The signature is appended after signing, outside the sorted order, and is itself
			// encoded.
			query.append("&oauth_signature=").append(encode(Base64.encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)));
		}
		catch (GeneralSecurityException e) {
			// HmacSHA1 is a required algorithm of the Java platform, so this is not expected.
			throw new IllegalStateException(e);
		}
		// Fixed here, so later setToken calls do not change this request.
		final String signedQuery = query.toString();
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				final ApiClient.ApiResponse response = method == HttpMethod.GET
						? ApiClient.request("GET", url + "?" + signedQuery, null, null)
						: ApiClient.request("POST", url, signedQuery.getBytes(StandardCharsets.UTF_8), null);
				ViewUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Delivered on the main thread, for failures as well.
						callback.onRequestComplete(response.succeeded, response.body);
					}
				});
			}
		});
	}

	/**
	 * Percent-encoding as OAuth wants it: only letters, digits and "-._~" stay as they are.
	 */
	private static String encode(String value) {
		// URLEncoder gives "+" for a space and leaves "*" as it is, so both are replaced, and "~"
		// is restored. E.g. "a b*~" becomes "a%20b%2A~". Null encodes as empty.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

}
