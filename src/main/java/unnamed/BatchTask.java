package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of print-service requests added through ApiRequests. start() runs them off the main
 * thread; requests added while the batch runs join it. Each result reaches its callback on the main
 * thread; when all are done onSuccess (or onFailure if any failed) runs there, then each callback's
 * onComplete. The listener's progress is shown while the batch runs. A cancelled batch reports
 * nothing more.
 */
public class BatchTask {

	private final BatchApiListener listener;

	private final List<ApiRequests.Call<?>> calls = new ArrayList<ApiRequests.Call<?>>();

	/**
	 * Calls added but not yet delivered; after start the batch finishes when this reaches zero.
	 */
	private int pending;

	private boolean started;

	private boolean failed;

	/**
	 * Volatile, because the main thread reads it without the lock to drop results after a cancel
	 * or finish.
	 */
	private volatile boolean done;


	public BatchTask(BatchApiListener listener) {
		this.listener = listener;
	}


	public void onSuccess() {
	}

	public void onFailure() {
	}

	public void start() {
		List<ApiRequests.Call<?>> toRun;
		synchronized(this) {
			if(done)
				return;
			started = true;
			toRun = new ArrayList<ApiRequests.Call<?>>(calls);
		}
		if(listener != null) {
			listener.getProgressHost().showProgress();
		}
		// An empty batch still finishes on the main thread, so its progress is hidden and
		// onSuccess runs.
		if(toRun.isEmpty()) {
			ViewUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
		for(ApiRequests.Call<?> call : toRun) {
			run(call);
		}
	}

	public void cancel() {
		boolean running;
		synchronized(this) {
			running = started && !done;
			done = true;
		}
		if(running && listener != null) {
			listener.getProgressHost().hideProgress();
		}
	}

	void add(ApiRequests.Call<?> call) {
		synchronized(this) {
			calls.add(call);
			pending++;
			// Before start the call only waits in the list; start() runs the calls listed at that
			// moment.
			if(!started)
				return;
		}
		run(call);
	}

	private void run(final ApiRequests.Call<?> call) {
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				call.load();
				ViewUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// A cancelled or finished batch drops late results, and their callbacks
						// never run.
						if(done)
							return;
						// One failed call makes the whole batch report onFailure.
						failed |= !call.deliver();
						synchronized(BatchTask.this) {
							pending--;
						}
						finish();
					}
				});
			}
		});
	}

	private void finish() {
		synchronized(this) {
			if(done || pending > 0)
				return;
			done = true;
		}
		if(listener != null) {
			listener.getProgressHost().hideProgress();
		}
		if(failed) {
			onFailure();
		} else {
			onSuccess();
		}
		// onComplete runs for every call, failed ones included, after the batch's own outcome.
		for(ApiRequests.Call<?> call : calls) {
			call.callback.onComplete();
		}
	}
}
