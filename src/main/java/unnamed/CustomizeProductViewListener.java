package unnamed;

import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;

/**
 * Lets the customize screen show its design once the product view has a size.
 */
public class CustomizeProductViewListener implements CustomizeProductView.ViewListener {

	private final SuperActivityCustomize activity;


	public CustomizeProductViewListener(SuperActivityCustomize activity) {
		this.activity = activity;
	}


	/**
	 * Forwards the event without the view; the screen reaches its product view through its own
	 * reference.
	 */
	@Override
	public void onViewReady(CustomizeProductView view) {
		activity.onProductViewReady();
	}
}
