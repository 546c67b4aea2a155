/*
 * Wraps Android's Log with a tag built once in the constructor by joining the classes' simple
 * names with a slash, so Logger(PhotoAdapter.class, Logger.class) tags with PhotoAdapter/Logger.
 * The static methods log under one class's simple name.
 */
package unnamed;

import android.util.Log;

/**
 * Logs under a tag made of the simple names of the given classes.
 */
public class Logger {

	private final String tag;

	public Logger(Class<?>... classes) {
		StringBuilder builder = new StringBuilder();
		for (Class<?> cls : classes) {
			if (builder.length() > 0) {
				builder.append('/');
			}
			builder.append(cls.getSimpleName());
		}
		tag = builder.toString();
	}

	public void d(String message) {
		Log.d(tag, message);
	}

	public void info(String message) {
		Log.i(tag, message);
	}

	public void warn(String message) {
		Log.w(tag, message);
	}

	public void error(String message) {
		Log.e(tag, message);
	}

	public static void info(Class<?> cls, String message) {
		Log.i(cls.getSimpleName(), message);
	}

	public static void warn(Class<?> cls, String message) {
		Log.w(cls.getSimpleName(), message);
	}

	public static void error(Class<?> cls, String message) {
		Log.e(cls.getSimpleName(), message);
	}
}
