package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the remote services the library talks to (the print service's API and its asset
 * hosts, the analytics collector, the photo services). The library sends a request for
 * https://host/path to <baseUrl>/host/path (see unnamed.UrlBuilder.resolve); the first path
 * segment picks the service that answers it.
 */
public class StubServer {

	static final Path DATA_DIR = Paths.get("stubs/server/data");

	/** One stood-in service. */
	interface Service {
		Reply handle(Request request) throws IOException;
	}

	static class Request {
		String method;
		String host;
		/** The original path, e.g. "/v1/products". */
		String path;
		/** The path as sent, still percent-encoded. */
		String rawPath;
		/** Query parameters, and the fields of a form body. */
		final Map<String, String> params = new HashMap<String, String>();
		byte[] body;
		String authorization;

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		/** Where a redirect sends the caller. */
		String location;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply redirect(String location) {
			Reply reply = new Reply(302, "text/plain", new byte[0]);
			reply.location = location;
			return reply;
		}

		static Reply json(int status, JsonElement json) {
			return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private final HttpServer server;

	private final Map<String, Service> services = new HashMap<String, Service>();

	private final PrintServiceHandler printService;

	/** The analytics collector's stand-in; a test reads the hits it received. */
	public final AnalyticsCollectorHandler collector = new AnalyticsCollectorHandler();

	private final PicasaHandler picasa = new PicasaHandler();

	private final PhotobucketHandler photobucket = new PhotobucketHandler();

	private final PhotoServiceHandler[] photoServices = { picasa, photobucket, new InstagramHandler(), new DropboxHandler(), new FlickrHandler() };

	private StubServer(HttpServer server) throws IOException {
		this.server = server;
		printService = new PrintServiceHandler(DATA_DIR);
		services.put("api.vendor.example", printService);
		services.put("staging-api.vendor.example", printService);
		services.put("assets.vendor.example", printService);
		services.put("app-imgs.vendor.example", printService);
		services.put("cdn.vendor.example", printService);
		services.put("www.google-analytics.com", collector);
		printService.photobucket = photobucket;
		for(PhotoServiceHandler photoService : photoServices)
			for(String host : photoService.hosts)
				services.put(host, photoService);
	}

	public static StubServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final StubServer stub = new StubServer(http);
		http.createContext("/", stub::dispatch);
		http.start();
		return stub;
	}

	public String baseUrl() {
		// The base URL is plain http on the loopback address, unlike the real hosts, which the
		// library addresses over https.
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** The e-mail sign-ups the print service received, as "productId address". */
	public List<String> signUps() {
		return printService.signUps;
	}

	/** A token of the device's Google account, as its account manager gets one for Picasa. */
	public String googleAccountToken() {
		return picasa.issue("ya29");
	}

	/** Makes every photo service refuse the tokens it issued so far. */
	public void revokeTokens() {
		for(PhotoServiceHandler photoService : photoServices)
			photoService.tokens.clear();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start().baseUrl());
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			int slash = path.indexOf('/', 1);
			request.host = slash == -1 ? path.substring(1) : path.substring(1, slash);
			request.rawPath = slash == -1 ? "/" : path.substring(slash);
			request.path = URLDecoder.decode(request.rawPath, "UTF-8");
			parseParams(exchange.getRequestURI().getRawQuery(), request.params);
			request.body = exchange.getRequestBody().readAllBytes();
			request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if(contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParams(request.bodyText(), request.params);
			}
			Service service = services.get(request.host);
			reply = service == null ? new Reply(404, "text/plain", ("No service for " + request.host).getBytes(StandardCharsets.UTF_8)) : service.handle(request);
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		if(reply.location != null)
			exchange.getResponseHeaders().set("Location", reply.location);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	static void parseParams(String text, Map<String, String> params) throws IOException {
		if(text == null || text.isEmpty())
			return;
		for(String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}
}
