package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * One step of the product options screen. The screen creates its view when the step is added,
 * marks it shown, and releases it when the step is removed; the same step may be added again.
 */
public abstract class OptionStep {

	protected final ProductOptionsCallbacks callbacks;

	protected OptionStep(ProductOptionsCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Called each time the step is added, so it should build a new view every time.
	 */
	public abstract View createView(ViewGroup parent);

	/**
	 * @param shown true when the step has just been added to the screen, false when its view is
	 *        put back on going back to its level.
	 */
	public abstract void setShown(boolean shown);

	/**
	 * The step may be added again after this, so it must still be able to create its view.
	 */
	public abstract void release();
}
