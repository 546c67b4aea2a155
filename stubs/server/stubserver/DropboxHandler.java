package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for Dropbox's API v1 and its sign-in page: OAuth 1 tokens, the metadata of the root
 * (a folder per album and a text file) and of a folder, and the files and thumbnails of the
 * content host, which take the access token as a parameter.
 */
class DropboxHandler extends PhotoServiceHandler {

	DropboxHandler() throws IOException {
		super("api.dropbox.com", "www.dropbox.com", "api-content.dropbox.com");
	}

	@Override
	public StubServer.Reply handle(StubServer.Request r) throws IOException {
		if(r.path.equals("/1/oauth/authorize"))
			return authorize(r);
		if(!r.host.startsWith("api-content.") && !signed(r))
			return StubServer.Reply.json(401, json("error", "Invalid signature."));
		if(r.path.equals("/1/oauth/request_token"))
			return requestToken(r);
		if(r.path.equals("/1/oauth/access_token"))
			return accessToken(r, false, "&uid=" + account("Id"));
		if(!tokens.contains(String.valueOf(r.params.get(r.host.startsWith("api-content.") ? "access_token" : "oauth_token"))))
			return StubServer.Reply.json(401, json("error", "Access token not found."));
		if(r.host.startsWith("api-content."))
			return image(r.path);
		// Paths are matched case-sensitively here, unlike Dropbox, whose paths ignore case.
		String path = r.path.replaceFirst("^/1/metadata/dropbox", "");
		JsonArray contents = new JsonArray();
		if(path.isEmpty() || path.equals("/")) {
			for(JsonObject album : albums)
				contents.add(json("path", "/" + album.get("Title").getAsString(), "is_dir", true, "thumb_exists", false));
			contents.add(json("path", "/notes.txt", "is_dir", false, "thumb_exists", false));
		}
		else {
			JsonObject folder = null;
			for(JsonObject album : albums)
				folder = path.equals("/" + album.get("Title").getAsString()) ? album : folder;
			if(folder == null)
				return StubServer.Reply.json(404, json("error", "Path '" + path + "' not found"));
			for(String[] file : files(folder))
				contents.add(json("path", path + "/" + file[2], "is_dir", false, "thumb_exists", true));
		}
		return StubServer.Reply.json(200, json("path", path.isEmpty() ? "/" : path, "is_dir", true, "contents", contents));
	}
}
