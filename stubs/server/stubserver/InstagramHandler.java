package stubserver;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for Instagram's sign-in page (the implicit flow: the token comes back in the redirect's
 * fragment), its API v1 recent media of the account, 20 a page linked by next_url, and its image
 * host. Every tenth file is a video.
 */
class InstagramHandler extends PhotoServiceHandler {

	private static final String RECENT = "https://api.instagram.com/v1/users/self/media/recent";

	InstagramHandler() throws IOException {
		super("instagram.com", "api.instagram.com", "scontent.cdninstagram.com");
	}

	@Override
	public StubServer.Reply handle(StubServer.Request r) throws IOException {
		if(r.host.startsWith("scontent."))
			return image(r.path);
		if(r.host.equals("instagram.com"))
			return "token".equals(r.params.get("response_type")) && r.params.get("client_id") != null
					? StubServer.Reply.redirect(r.params.get("redirect_uri") + "#access_token=" + issue("access")) : text(400, "Bad request");
		String token = r.params.get("access_token");
		if(!tokens.contains(String.valueOf(token)))
			return StubServer.Reply.json(400, json("meta", json("code", 400, "error_type", "OAuthAccessTokenException", "error_message", "The access_token provided is invalid.")));
		List<String[]> files = files(null);
		// max_id is taken as an index into the list here, while Instagram's is a media id.
		int start = param(r, "max_id", 0);
		JsonArray data = new JsonArray();
		for(String[] file : page(files, start, 20)) {
			String url = "https://scontent.cdninstagram.com/" + file[0] + "/" + file[1];
			data.add(json("type", file[2].endsWith(".jpg") ? "image" : "video", "images", json("thumbnail", json("url", url + "_s150.jpg", "width", 150, "height", 150),
					"standard_resolution", json("url", url + "_n.jpg", "width", 1080, "height", 1080))));
		}
		return StubServer.Reply.json(200, json("meta", json("code", 200), "data", data,
				"pagination", start + 20 < files.size() ? json("next_url", RECENT + "?access_token=" + token + "&max_id=" + (start + 20)) : json()));
	}
}
