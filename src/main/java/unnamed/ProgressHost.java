package unnamed;

/**
 * A screen that shows one shared progress dialog for overlapping background jobs: every
 * showProgress is matched by one hideProgress or runWithProgressCallback.
 */
public interface ProgressHost {
	public interface ProgressCallback {
		/**
		 * @param stillShowing true while other jobs still keep the dialog open
		 */
		public void onResult(boolean stillShowing);
	}

	public void showProgress();

	public void hideProgress();

	/**
	 * Ends one job as hideProgress does, then tells the callback whether other jobs still hold the
	 * dialog.
	 */
	public void runWithProgressCallback(ProgressCallback callback);

	public ProgressDialog getProgressDialog();
}
