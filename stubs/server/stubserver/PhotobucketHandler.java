package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Photobucket's API v2 and its image host, and for the login that the print service
 * makes there for the app: albums with their image counts, the images of an album a page at a
 * time (offset counts from 1), and the refresh of a refused access token.
 */
class PhotobucketHandler extends PhotoServiceHandler {

	private static final String API = "https://api.photobucket.com";

	PhotobucketHandler() throws IOException {
		super("api.photobucket.com", "hosted.photobucket.com");
	}

	/** The print service's login with the account's user name and password, read from the POSTed form alone. */
	StubServer.Reply login(StubServer.Request r) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		StubServer.parseParams(r.bodyText(), form);
		if(!account("Username").equals(form.get("username")) || !account("Password").equals(form.get("password")))
			return StubServer.Reply.json(401, json("HadError", true));
		return StubServer.Reply.json(200, json("HadError", false, "username", account("Username"), "base_api_url", API, "access_token", issue("access"), "refresh_token", issue("refresh")));
	}

	@Override
	public StubServer.Reply handle(StubServer.Request r) throws IOException {
		if(r.host.startsWith("hosted."))
			return image(r.path);
		if(r.path.equals("/v2/oauth/token")) {
			if(!"refresh_token".equals(r.params.get("grant_type")) || r.params.get("client_id") == null || r.params.get("client_secret") == null
					|| !tokens.remove(String.valueOf(r.params.get("refresh_token"))))
				return StubServer.Reply.json(401, json("error", "invalid_grant"));
			return StubServer.Reply.json(200, json("access_token", issue("access"), "refresh_token", issue("refresh")));
		}
		if(r.authorization == null || !tokens.contains(r.authorization.replaceFirst("^Bearer ", "")))
			return StubServer.Reply.json(401, json("error", "invalid_token"));
		String[] parts = r.path.split("/");
		if(parts.length < 5 || !parts[3].equals(account("Username")))
			return StubServer.Reply.json(404, json("error", "not_found"));
		JsonArray list = new JsonArray();
		if(parts.length == 5) {
			for(JsonObject album : albums) {
				int images = 0;
				for(String[] file : files(album))
					images += file[2].endsWith(".jpg") ? 1 : 0;
				list.add(json("id", album.get("Id"), "title", album.get("Title"), "thumbnailUrl", "https://hosted.photobucket.com/" + album.get("Id").getAsString() + "/cover.jpg",
						"stats", json("imageCount", images)));
			}
			return StubServer.Reply.json(200, json("albums", list));
		}
		JsonObject album = album(parts[5]);
		if(album == null)
			return StubServer.Reply.json(404, json("error", "not_found"));
		List<JsonObject> images = new ArrayList<JsonObject>();
		for(String[] file : files(album))
			if(file[2].endsWith(".jpg"))
				images.add(json("thumbnailUrl", "https://hosted.photobucket.com/" + file[0] + "/th_" + file[1] + ".jpg", "originalUrl", "https://hosted.photobucket.com/" + file[0] + "/" + file[1] + ".jpg"));
		for(JsonObject image : page(images, Math.max(param(r, "offset", 0) - 1, 0), param(r, "limit", 20)))
			list.add(image);
		return StubServer.Reply.json(200, json("media", list));
	}
}
