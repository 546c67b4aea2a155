package unnamed;

/**
 * Background work that its owner can call off; the work checks isCancelled and stops reporting.
 */
public abstract class PendingTask implements Runnable {

	/**
	 * Volatile, so a cancel from another thread is seen by the running work.
	 */
	private volatile boolean cancelled;


	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
