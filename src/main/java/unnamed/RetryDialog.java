package unnamed;

/**
 * Error alert offering to retry the failed work or to give it up.
 */
public class RetryDialog extends ConfirmDialog {
	public interface Listener {
		public void onRetry();

		public void onCancel();
	}

	Listener retryListener;

	/**
	 * A positive answer retries and any other answer cancels. retryListener must be set before the
	 * dialog answers.
	 */
	@Override
	void onResult(boolean result) {
		if (result) {
			retryListener.onRetry();
		}
		else {
			retryListener.onCancel();
		}
	}
}
