package unnamed;

import android.app.Activity;

import print.io.beans.GenericPhoto;

/**
 * Hears about the photos a PhotoDownloader fetches. The host's progress shows while a batch runs.
 */
public class DownloadListener {

	private final Activity activity;

	private final ProgressHost host;


	public DownloadListener(Activity activity, ProgressHost host) {
		this.activity = activity;
		this.host = host;
	}


	/**
	 * Called on the downloading thread once for every photo.
	 */
	public void onDownloaded(GenericPhoto photo, boolean success) {
	}

	/**
	 * Called on the main thread after the last photo of a batch.
	 */
	public void onFinished(boolean hasFailures) {
	}

	/**
	 * Each start needs one finish to hide the progress again.
	 */
	void start() {
		host.showProgress();
	}

	void finish(final boolean hasFailures) {
		// The progress is hidden on the calling thread; only onFinished is posted to the UI
		// thread.
		host.hideProgress();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onFinished(hasFailures);
			}
		});
	}
}
