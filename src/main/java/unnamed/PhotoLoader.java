package unnamed;

/**
 * Keeps the host's progress dialog up while a screen loads its photos.
 */
public class PhotoLoader {
	private final ProgressHost host;

	public PhotoLoader(ProgressHost host) {
		this.host = host;
	}

	/**
	 * Each call must be matched by one stopLoading, since the host keeps one dialog for
	 * overlapping jobs.
	 */
	public void startLoading() {
		host.showProgress();
	}

	public void stopLoading() {
		host.hideProgress();
	}
}
