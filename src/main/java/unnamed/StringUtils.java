package unnamed;

import java.util.Locale;

public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}

	public static boolean isBlank(CharSequence text) {
		// Whitespace-only text such as "  " is blank as well, because it is trimmed first.
		return text == null || text.toString().trim().length() == 0;
	}

	public static boolean isNotBlank(CharSequence text) {
		return !isBlank(text);
	}

	/**
	 * @return the text trimmed and in lower case, or null for null.
	 */
	public static String normalize(String text) {
		// Locale.US keeps the lower-casing the same whatever the device language.
		return text == null ? null : text.trim().toLowerCase(Locale.US);
	}
}
