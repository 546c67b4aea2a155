package unnamed;

/**
 * Receives the parsed result of one print-service request on the main thread: onResponse with the
 * result, or onFailure when there is none. onComplete runs after the request's batch has reported
 * its own outcome.
 */
public abstract class ApiCallback<T> {

	public abstract void onResponse(T response);

	/**
	 * Optional; runs instead of onResponse when the request gave no parsed result.
	 */
	public void onFailure() {
	}

	public void onComplete() {
	}
}
