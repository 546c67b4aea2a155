package unnamed;

import android.content.Context;

/**
 * Writes the in-memory cart, as the screens changed it, to its file.
 */
public class CartUpdateAction implements Runnable {

	private final Context context;

	public CartUpdateAction(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// load returns the in-memory cart, so this writes the screens' current edits.
		CartStore.save(context, CartStore.load(context));
	}
}
