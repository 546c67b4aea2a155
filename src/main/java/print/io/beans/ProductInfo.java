/*
 * One info entry of a product: a key, a content type and the content lines, with a helper that
 * counts entries of one content type.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.JsonUtils;

public class ProductInfo {

	private static final String JSON_KEY = "Key";

	private static final String JSON_CONTENT_TYPE = "ContentType";

	private static final String JSON_CONTENT = "Content";


	private String key;

	private String contentType;

	private String[] content;


	public ProductInfo(JSONObject json) {
		// The key defaults to null when missing, but the content type defaults to an empty string.
		key = json.optString(JSON_KEY, null);
		contentType = json.optString(JSON_CONTENT_TYPE);
		content = JsonUtils.toStringListInto(json.optJSONArray(JSON_CONTENT), new ArrayList<String>(0)).toArray(new String[0]);
	}


	/**
	 * Case-insensitive count. The argument must be non-null, because equalsIgnoreCase is called on
	 * it; a null content type on an entry just fails to match.
	 */
	public static int countWhereContentType(List<ProductInfo> infos, String contentType) {
		int count = 0;
		for(ProductInfo info : infos) {
			if(contentType.equalsIgnoreCase(info.contentType))
				++count;
		}
		return count;
	}


	public String[] getContent() {
		return content;
	}
	public String getContentType() {
		return contentType;
	}
	public String getKey() {
		return key;
	}
}
