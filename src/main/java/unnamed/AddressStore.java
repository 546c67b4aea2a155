/*
 * Keeps the list of Address objects as Gson JSON in a FileStore file, so load returns what the
 * last save wrote.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.Address;

/**
 * The shipping addresses the user entered, kept across restarts.
 */
public class AddressStore {

	private static final String FILENAME = "PIOAddresses.bin";

	public static List<Address> load(Context context) {
		try {
			String json = FileStore.readFile(context, FILENAME);
			if (json != null) {
				return new Gson().fromJson(json, new TypeToken<List<Address>>() {}.getType());
			}
		} catch (Exception e) {
			// unreadable addresses start empty
		}
		// A missing file, or any failure to read or parse it, yields a new empty list.
		return new ArrayList<Address>();
	}

	public static boolean save(Context context, List<Address> addresses) {
		return FileStore.writeFile(context, FILENAME, new Gson().toJson(addresses));
	}
}
