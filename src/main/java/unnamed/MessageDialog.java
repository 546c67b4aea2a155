package unnamed;

/**
 * Message alert with a single OK button that tells its listener when it is closed.
 */
public class MessageDialog extends ConfirmDialog {
	public interface DialogListener {
		/**
		 * @param cancelled false when closed with the OK button, true when cancelled (back key or
		 *            a touch outside)
		 */
		public void onDialogClosed(boolean cancelled);
	}

	/**
	 * Package-private, so the code that shows the dialog sets it. With null, nobody is told.
	 */
	DialogListener dialogListener;

	@Override
	void onResult(boolean result) {
		if (dialogListener != null) {
			dialogListener.onDialogClosed(!result);
		}
	}
}
