package unnamed;

/**
 * A value that an inner class or another thread fills in for its caller.
 */
public class Holder<T> {

	/**
	 * Public and unsynchronized; threads handing the value over need their own synchronization.
	 */
	public T value;

	public Holder() {
	}

	public Holder(T value) {
		this.value = value;
	}
}
