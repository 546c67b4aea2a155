package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for Picasa Web Albums' GData feeds (JSON, GData-Version 2) and its image host: the
 * album list and the photos of an album, for an OAuth token of the device's Google account.
 */
class PicasaHandler extends PhotoServiceHandler {

	private static final String IMAGES = "https://lh3.googleusercontent.com/";

	PicasaHandler() throws IOException {
		super("picasaweb.google.com", "lh3.googleusercontent.com");
	}

	@Override
	public StubServer.Reply handle(StubServer.Request r) throws IOException {
		// Any image path gets a plain 64×64 PNG here; the real host serves the photo at the size
		// asked.
		if(r.host.startsWith("lh3."))
			return image(r.path);
		if(r.authorization == null || !tokens.contains(r.authorization.replaceFirst("^OAuth ", "")))
			return text(401, "Token invalid - Invalid token: Token not found");
		String[] parts = r.path.split("/");
		JsonArray entries = new JsonArray();
		if(r.path.equals("/data/feed/api/user/default")) {
			for(JsonObject album : albums) {
				String id = album.get("Id").getAsString();
				entries.add(json("title", t(album.get("Title")), "gphoto$id", t(id), "gphoto$numphotos", t(album.get("Photos")),
						"media$group", json("media$thumbnail", thumbnails(IMAGES + id + "/1/s160/cover.jpg"))));
			}
		}
		else if(parts.length == 8 && album(parts[7]) != null) {
			for(String[] file : files(album(parts[7]))) {
				String url = IMAGES + file[0] + "/" + file[1] + "/";
				// Every photo claims 1600×1200 here; Picasa gives each photo's own size.
				entries.add(json("content", json("type", file[2].endsWith(".jpg") ? "image/jpeg" : "image/gif", "src", url + "s1600/" + file[2]),
						"gphoto$width", t("1600"), "gphoto$height", t("1200"), "media$group", json("media$thumbnail", thumbnails(url + "s72/t.jpg", url + "s144/t.jpg"))));
			}
		}
		else
			return text(404, "No such feed");
		return StubServer.Reply.json(200, json("feed", json("entry", entries)));
	}

	private static JsonObject t(Object value) {
		return json("$t", value);
	}

	private static JsonArray thumbnails(String... urls) {
		JsonArray array = new JsonArray();
		for(String url : urls)
			array.add(json("url", url));
		return array;
	}
}
