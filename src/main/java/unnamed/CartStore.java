package unnamed;

import android.content.Context;

import com.google.gson.Gson;

import print.io.beans.cart.ShoppingCart;

/**
 * The shopping cart, kept in memory for the screens that change it and in a file across restarts.
 * The first load after a cleared snapshot takes a copy of the cart, so a later change of its
 * content can be told.
 */
public class CartStore {

	private static final String FILENAME = "PIOShoppingCart.bin";

	private static ShoppingCart cart;

	private static ShoppingCart snapshot;

	public static synchronized ShoppingCart load(Context context) {
		Gson gson = new Gson();
		// The file is read once per process; later loads return the same object.
		if (cart == null) {
			try {
				String json = FileStore.readFile(context, FILENAME);
				if (json != null) {
					cart = gson.fromJson(json, ShoppingCart.class);
				}
			} catch (Exception e) {
				// an unreadable cart starts empty
			}
			if (cart == null) {
				cart = new ShoppingCart();
			}
		}
		if (snapshot == null) {
			// A deep copy made by a JSON round trip, so later edits to the cart leave it
			// unchanged.
			snapshot = gson.fromJson(gson.toJson(cart), ShoppingCart.class);
		}
		return cart;
	}

	public static synchronized boolean save(Context context, ShoppingCart shoppingCart) {
		// A null cart saves as an empty one; the given cart becomes the one held in memory.
		cart = shoppingCart != null ? shoppingCart : new ShoppingCart();
		return FileStore.writeFile(context, FILENAME, new Gson().toJson(cart));
	}

	public static synchronized ShoppingCart getSnapshot(Context context) {
		// Null until the first load after clearSnapshot.
		return snapshot;
	}

	public static synchronized void clearSnapshot(Context context) {
		snapshot = null;
	}
}
