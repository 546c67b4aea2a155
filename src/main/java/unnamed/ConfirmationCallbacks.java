package unnamed;

/**
 * Callbacks of ConfirmDialog.
 */
public final class ConfirmationCallbacks {
	public interface OnResultListener {
		/**
		 * @param result true when the user took the positive button, false on the negative button
		 *            or a cancel
		 */
		public void onResult(ConfirmDialog dialog, boolean result);
	}

	/**
	 * Only holds the listener interface and is never instantiated.
	 */
	private ConfirmationCallbacks() {
	}
}
