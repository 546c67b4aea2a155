package unnamed;

/**
 * Receives the outcome of a check that may ask the user first.
 */
public interface ResultCallback {

	/**
	 * Called once with the outcome of the check.
	 */
	void onResult(boolean success);
}
