/*
 * Wraps HttpURLConnection for GET, POST and any-method calls and folds each outcome into an
 * immutable ApiResponse instead of throwing. The short get and post overloads fill in a 20000 ms
 * timeout and null body or headers, then hand off to the full get or post. Those two share one
 * flow: resolve the URL through UrlBuilder, copy the headers, read the body only on a 2xx code,
 * and map exceptions to flags. Query strings and form bodies are built from Bundle entries by
 * appendParams and encodeParams, with each pair URL-encoded as UTF-8; if encoding fails, skipped()
 * is returned and no request is made.
 */
package unnamed;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class ApiClient {
	/**
	 * succeeded is false for a non-2xx code or an I/O failure but true on a socket timeout.
	 * reachable is true only for a 2xx code. fast marks a timeout that ended within 1000 ms of the
	 * configured limit.
	 */
	public static class ApiResponse {
		public final boolean succeeded;
		public final boolean fast;
		public final boolean timedOut;
		public final boolean reachable;
		public final int statusCode;
		public final String body;

		private ApiResponse(boolean succeeded, boolean fast, boolean timedOut, boolean reachable, int statusCode, String body) {
			this.succeeded = succeeded;
			this.fast = fast;
			this.timedOut = timedOut;
			this.reachable = reachable;
			this.statusCode = statusCode;
			this.body = body;
		}

		/**
		 * Stands for a request that was never sent: succeeded is true, every other flag is false,
		 * the status is 0 and the body is null.
		 */
		public static ApiResponse skipped() {
			return new ApiResponse(true, false, false, false, 0, null);
		}
	}

	public static ApiResponse get(String urlString) {
		return get(urlString, null, 20000);
	}

	public static ApiResponse get(String urlString, int timeoutMillis) {
		return get(urlString, null, timeoutMillis);
	}

	public static ApiResponse get(String urlString, Bundle queryParams, Bundle headers) {
		try {
			urlString = appendParams(urlString, queryParams);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ApiResponse.skipped();
		}
		return get(urlString, headers, 20000);
	}

	public static ApiResponse get(String urlString, Bundle headers, int timeoutMillis) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		// result starts true and is cleared only on a non-2xx code, a malformed URL or another
		// IOException.
		boolean result = true;
		boolean fastResult = false;
		boolean timedout = false;
		boolean reachable = false;
		int statusCode = 0;
		long startConnectTime = System.currentTimeMillis();
		String json = null;

		try {
			URL url = new URL(UrlBuilder.resolve(urlString));
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");

			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.getString(key));
				}
			}

			urlConnection.setConnectTimeout(timeoutMillis);
			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setDoInput(true);

			// getResponseCode sends the request and waits for the status line, so both the connect
			// and read timeouts can fire here.
			statusCode = urlConnection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 == 2 counts as reachable, 304 /
			// 100 == 3 does not.
			reachable = statusCode / 100 == 2;

			// For a non-2xx code the body is not read, so json stays null.
			if (!reachable) {
				result = false;
			}
			else {
				in = urlConnection.getInputStream();
				json = readStream(in, "UTF-8");
				if (in != null) {
					in.close();
				}
			}
		}
		catch (MalformedURLException mue) {
			mue.printStackTrace();
			result = false;
			reachable = false;
		}
		catch (SocketTimeoutException ste) {
			result = true;
			timedout = true;
			reachable = false;
			// With a 20000 ms limit, a timeout after 20400 ms gives |20400 - 20000| = 400, which
			// is within 1000, so fast is set; a timeout after 5000 ms gives 15000 and leaves it
			// clear.
			long connectTime = Math.abs((System.currentTimeMillis() - startConnectTime) - timeoutMillis);
			if (connectTime <= 1000L) {
				fastResult = true;
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			result = false;
			reachable = false;
		}
		finally {
			// Runs on every path, including after a body has been read or an exception caught.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return new ApiResponse(result, fastResult, timedout, reachable, statusCode, json);
	}

	public static ApiResponse post(String urlString) {
		return post(urlString, null, null, 20000);
	}

	public static ApiResponse post(String urlString, Bundle headers) {
		return post(urlString, null, headers, 20000);
	}

	/**
	 * Bundle entries become a UTF-8 body of the form key=value&key=value; a null bundle sends a
	 * POST with no body. No Content-Type header is set here.
	 */
	public static ApiResponse postForm(String urlString, Bundle bundle) {
		byte[] bytes = null;
		if (bundle != null) {
			try {
				bytes = encodeParams(bundle).getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return ApiResponse.skipped();
			}
		}

		return post(urlString, bytes, null, 20000);
	}

	public static ApiResponse post(String urlString, byte[] postData, Bundle headers) {
		return post(urlString, postData, headers, 20000);
	}

	public static ApiResponse post(String urlString, byte[] postData, Bundle headers, int timeoutMillis) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		boolean result = true;
		boolean fastResult = false;
		boolean timedout = false;
		boolean reachable = false;
		String json = null;
		int statusCode = 0;
		long startConnectTime = System.currentTimeMillis();
		try {
			URL url = new URL(UrlBuilder.resolve(urlString));
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("POST");

			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.getString(key));
				}
			}

			urlConnection.setConnectTimeout(timeoutMillis);
			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.connect();

			// With null postData nothing is written, and the request goes out with an empty body
			// when getResponseCode runs.
			if (postData != null) {
				BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(postData);
				out.flush();
				out.close();
			}

			statusCode = urlConnection.getResponseCode();
			reachable = statusCode / 100 == 2;
			if (!reachable) {
				result = false;
			}
			else {
				in = urlConnection.getInputStream();
				json = readStream(in, "UTF-8");
				if (in != null) {
					in.close();
				}
			}
		}
		catch (MalformedURLException mue) {
			mue.printStackTrace();
			result = false;
			reachable = false;
		}
		catch (SocketTimeoutException ste) {
			result = true;
			timedout = true;
			reachable = false;
			long connectTime = Math.abs((System.currentTimeMillis() - startConnectTime) - timeoutMillis);
			if (connectTime <= 1000L) {
				fastResult = true;
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			result = false;
			reachable = false;
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return new ApiResponse(result, fastResult, timedout, reachable, statusCode, json);
	}

	/**
	 * The query parameters go into the URL, and the GET goes through the status-agnostic request
	 * below, so a non-2xx answer still returns its error body.
	 */
	public static ApiResponse request(String urlString, Bundle queryParams, Bundle headers) {
		try {
			return request("GET", appendParams(urlString, queryParams), null, headers);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ApiResponse.skipped();
		}
	}

	/**
	 * Reads the answer whatever its status, the error text of a non-2xx one too: succeeded is false
	 * only when no answer came, reachable is set for a 2xx answer. postData, when given, is sent as
	 * a form body.
	 */
	public static ApiResponse request(String method, String urlString, byte[] postData, Bundle headers) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection)new URL(UrlBuilder.resolve(urlString)).openConnection();
			urlConnection.setRequestMethod(method);
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(20000);
			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.getString(key));
				}
			}
			if (postData != null) {
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = urlConnection.getOutputStream();
				out.write(postData);
				out.close();
			}
			int statusCode = urlConnection.getResponseCode();
			// getErrorStream can return null when the server sent no error body; the next line
			// maps that to a null body.
			InputStream in = statusCode / 100 == 2 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			return new ApiResponse(true, false, false, statusCode / 100 == 2, statusCode, in == null ? null : readStream(in, "UTF-8"));
		}
		catch (IOException e) {
			e.printStackTrace();
			// No timeout flag is set here, because a SocketTimeoutException lands in this same
			// catch as any other IOException.
			return new ApiResponse(false, false, false, false, 0, null);
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Joins all entries as key=value pairs with & and no leading separator, in Bundle key order;
	 * an empty bundle gives an empty string. For example, {a: "x y"} gives "a=x+y", since
	 * URLEncoder turns a space into +.
	 */
	private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
		StringBuilder postParamBuilder = new StringBuilder();

		boolean first = true;
		for (String key : params.keySet()) {
			if (first) {
				first = false;
			}
			else {
				postParamBuilder.append("&");
			}
			postParamBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		return postParamBuilder.toString();
	}

	/**
	 * Reads in 4096-char chunks, decoding with the given charset, until read returns -1, and
	 * returns everything read as one string.
	 */
	private static String readStream(InputStream in, String charset)
			throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		InputStreamReader input = new InputStreamReader(in, charset);
		char[] buffer = new char[4096];
		int read;
		while (true) {
			read = input.read(buffer);
			if (-1 == read) {
				break;
			}

			sb.append(buffer, 0, read);
		}

		return sb.toString();
	}

	public static String appendParams(String urlString, Bundle queryParams) throws UnsupportedEncodingException {
		if (queryParams == null) {
			return urlString;
		}

		if (queryParams.isEmpty()) {
			return urlString;
		}

		StringBuilder builder = new StringBuilder();

		int index = urlString.indexOf("?");
		boolean first;
		if (index == -1) {
			builder.append("?");
			first = true;
		}
		else {
			// first is true only when '?' is the last character, so no & is put right after a bare
			// '?'.
			first = index == urlString.length() - 1;
		}

		for (String key : queryParams.keySet()) {
			if (first) {
				first = false;
			}
			else {
				builder.append("&");
			}
			builder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(queryParams.getString(key), "UTF-8"));
		}

		return urlString + builder.toString();
	}
}
