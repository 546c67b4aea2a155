package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the stand-ins of the photo services (Picasa, Photobucket, Instagram, Dropbox, Flickr)
 * share: the one account and its albums of data/photos.json, the tokens they issued, the OAuth 1
 * sign-in and request signatures of Flickr and Dropbox, and the images they make. Photo n (from 1)
 * of an album is a JPEG, except every tenth, which is another kind of file.
 */
abstract class PhotoServiceHandler implements StubServer.Service {

	private static final Gson GSON = new Gson();

	final String[] hosts;
	final JsonObject account;
	/** The consumer secrets of the apps, by consumer key. */
	private final JsonObject consumers;
	final List<JsonObject> albums = new ArrayList<JsonObject>();
	/** The tokens issued and still accepted. */
	final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** OAuth 1 request tokens: "" until signed in, then their verifier. */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();

	PhotoServiceHandler(String... hosts) throws IOException {
		this.hosts = hosts;
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(StubServer.DATA_DIR.resolve("photos.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		account = data.getAsJsonObject("Account");
		consumers = data.getAsJsonObject("Consumers");
		for(JsonElement album : data.getAsJsonArray("Albums"))
			albums.add(album.getAsJsonObject());
	}

	/**
	 * Tokens issued here never expire, and only a used Photobucket refresh token is ever
	 * withdrawn. The services' own tokens can expire or be revoked.
	 */
	String issue(String kind) {
		String token = kind + "-" + UUID.randomUUID();
		tokens.add(token);
		return token;
	}

	String account(String key) {
		return account.get(key).getAsString();
	}

	JsonObject album(String id) {
		for(JsonObject album : albums)
			if(album.get("Id").getAsString().equals(id))
				return album;
		return null;
	}

	/** The files of an album, or of all albums for null: {album id, n, file name}. */
	List<String[]> files(JsonObject only) {
		List<String[]> files = new ArrayList<String[]>();
		for(JsonObject album : albums)
			for(int n = 1; (only == null || only == album) && n <= album.get("Photos").getAsInt(); n++)
				files.add(new String[] { album.get("Id").getAsString(), String.valueOf(n), album.get("Title").getAsString() + " " + n + (n % 10 != 0 ? ".jpg" : ".gif") });
		return files;
	}

	static <T> List<T> page(List<T> all, int start, int count) {
		return all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
	}

	static int param(StubServer.Request r, String name, int otherwise) {
		return r.params.containsKey(name) ? Integer.parseInt(r.params.get(name)) : otherwise;
	}

	/** An object of the keys and values given in turn. */
	static JsonObject json(Object... keysAndValues) {
		JsonObject json = new JsonObject();
		for(int i = 0; i < keysAndValues.length; i += 2)
			json.add((String) keysAndValues[i], keysAndValues[i + 1] instanceof JsonElement ? (JsonElement) keysAndValues[i + 1] : GSON.toJsonTree(keysAndValues[i + 1]));
		return json;
	}

	static StubServer.Reply text(int status, String text) {
		return new StubServer.Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static StubServer.Reply image(String path) throws IOException {
		return PrintServiceHandler.asset(path);
	}

	/**
	 * Whether an OAuth 1 request carries the HMAC-SHA1 signature made with its consumer's secret
	 * and its token's ("secret-" and the token).
	 */
	boolean signed(StubServer.Request r) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for(Map.Entry<String, String> param : r.params.entrySet())
			if(!param.getKey().equals("oauth_signature"))
				sorted.put(encode(param.getKey()), encode(param.getValue()));
		StringBuilder query = new StringBuilder();
		for(Map.Entry<String, String> param : sorted.entrySet())
			query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		String base = r.method + "&" + encode("https://" + r.host + r.rawPath) + "&" + encode(query.toString());
		JsonElement secret = consumers.get(String.valueOf(r.params.get("oauth_consumer_key")));
		String token = r.params.get("oauth_token");
		if(secret == null)
			return false;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(secret.getAsString()) + "&" + (token == null ? "" : encode("secret-" + token))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(r.params.get("oauth_signature"));
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** OAuth 1: a request token, to be signed in on the authorize page. */
	StubServer.Reply requestToken(StubServer.Request r) {
		String token = "request-" + UUID.randomUUID();
		requestTokens.put(token, "");
		// A missing oauth_callback is accepted here, though OAuth 1.0a requires it on this
		// request.
		if(r.params.containsKey("oauth_callback"))
			callbacks.put(token, r.params.get("oauth_callback"));
		return text(200, "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=secret-" + token);
	}

	/** The sign-in page: the account signs in and is sent on to the callback address. */
	StubServer.Reply authorize(StubServer.Request r) {
		String token = r.params.get("oauth_token");
		String callback = r.params.containsKey("oauth_callback") ? r.params.get("oauth_callback") : callbacks.remove(token);
		if(token == null || !requestTokens.containsKey(token) || callback == null)
			return text(400, "oauth_problem=token_rejected");
		// Signs the account in at once with no page shown, while the services ask the user to sign
		// in and allow the app.
		String verifier = "verifier-" + UUID.randomUUID();
		requestTokens.put(token, verifier);
		return StubServer.Reply.redirect(callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier + "&uid=" + account("Id"));
	}

	/**
	 * OAuth 1: trades a signed-in request token (and its verifier, if the service asks for one) for
	 * an access token.
	 */
	StubServer.Reply accessToken(StubServer.Request r, boolean verifierNeeded, String more) {
		String verifier = requestTokens.get(String.valueOf(r.params.get("oauth_token")));
		if(verifier == null || verifier.isEmpty() || verifierNeeded && !verifier.equals(r.params.get("oauth_verifier")))
			return text(401, "oauth_problem=token_rejected");
		requestTokens.remove(r.params.get("oauth_token"));
		String token = issue("access");
		return text(200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + more);
	}
}
