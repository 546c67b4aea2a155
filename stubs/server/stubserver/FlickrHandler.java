/*
 * Answers OAuth 1 token exchange, photoset lists, photoset photos and photostream search as
 * Flickr-shaped JSON, paging by per_page (default 100) and page (default 1), and serves farm
 * images without a token check.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for Flickr's OAuth 1 sign-in, its REST API (photosets of the account, a photoset's
 * photos, the account's photostream, a page at a time) and its image farm. A token it does not
 * know gets Flickr's "Invalid auth token" answer.
 */
class FlickrHandler extends PhotoServiceHandler {

	FlickrHandler() throws IOException {
		super("www.flickr.com", "api.flickr.com", "farm1.staticflickr.com");
	}

	@Override
	public StubServer.Reply handle(StubServer.Request r) throws IOException {
		if(r.host.startsWith("farm"))
			return image(r.path);
		if(r.path.equals("/services/oauth/authorize"))
			return authorize(r);
		if(!signed(r))
			return text(401, "oauth_problem=signature_invalid");
		if(r.path.equals("/services/oauth/request_token"))
			return requestToken(r);
		if(r.path.equals("/services/oauth/access_token"))
			return accessToken(r, true, "&fullname=" + account("Name").replace(" ", "%20") + "&user_nsid=" + account("Id") + "%40N00&username=" + account("Username"));
		if(!tokens.contains(String.valueOf(r.params.get("oauth_token"))))
			return StubServer.Reply.json(200, json("stat", "fail", "code", 98, "message", "Invalid auth token"));
		String method = String.valueOf(r.params.get("method"));
		int perPage = param(r, "per_page", 100);
		int start = (param(r, "page", 1) - 1) * perPage;
		JsonArray list = new JsonArray();
		if(method.equals("flickr.photosets.getList")) {
			for(JsonObject album : page(albums, start, perPage))
				list.add(json("id", album.get("Id"), "primary", album.get("Id").getAsString() + "1", "secret", "s1", "server", "7", "farm", 1,
						"photos", album.get("Photos"), "title", json("_content", album.get("Title"))));
			return StubServer.Reply.json(200, json("stat", "ok", "photosets", json("photoset", list)));
		}
		boolean photoset = method.equals("flickr.photosets.getPhotos");
		JsonObject album = photoset ? album(r.params.get("photoset_id")) : null;
		if(photoset ? album == null : !method.equals("flickr.photos.search"))
			return StubServer.Reply.json(200, json("stat", "fail", "code", 1, "message", "Not found"));
		List<String[]> files = files(album);
		for(String[] file : page(files, start, perPage)) {
			String id = file[0] + file[1];
			list.add(json("id", id, "secret", "s" + file[1], "server", "7", "farm", 1, "originalformat", file[2].substring(file[2].length() - 3),
					"url_o", "https://farm1.staticflickr.com/7/" + id + "_o" + file[1] + "_o." + file[2].substring(file[2].length() - 3), "width_o", 1600, "height_o", 1200));
		}
		return StubServer.Reply.json(200, json("stat", "ok", photoset ? "photoset" : "photos", json("photo", list, "page", param(r, "page", 1), "total", files.size())));
	}
}
