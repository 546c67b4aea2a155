/*
 * Keeps one order as Gson JSON text in a private file; each save replaces the previous one.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;

import print.io.beans.OrderInfo;

/**
 * The last order placed, kept across restarts.
 */
public class OrderStore {

	private static final String FILENAME = "PIOLastOrder.bin";

	public static OrderInfo load(Context context) {
		try {
			String json = FileStore.readFile(context, FILENAME);
			return json != null ? new Gson().fromJson(json, OrderInfo.class) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean save(Context context, OrderInfo order) {
		return FileStore.writeFile(context, FILENAME, new Gson().toJson(order));
	}
}
