package unnamed;

/**
 * Told once when a step that the user or the screen had to confirm has finished.
 */
public interface OnConfirmListener {
	/**
	 * Called once per step.
	 */
	public void onComplete(boolean success);
}
