package unnamed;

import android.content.Context;

/**
 * Run by PIO.start before the first screen opens: each start begins without the previous
 * session's photo selection.
 */
public class StartupTask implements Runnable {

	private final Context context;

	public StartupTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// Drops the photos kept in memory, so none carry over from the previous session.
		ViewUtils.clearSelectedPhotos(context);
	}
}
