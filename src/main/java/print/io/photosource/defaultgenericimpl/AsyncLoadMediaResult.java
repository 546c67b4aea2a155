/*
 * Lets a navigator's onLoadMedia return a page that a callback fills in later. The callback sets
 * the items, the more-media flag and the message, then calls ready, and the loading thread waits
 * on a one-count latch for it.
 */
package print.io.photosource.defaultgenericimpl;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import print.io.photosource.defaultgenericimpl.items.Item;

/**
 * A result filled in by a request callback: the loading thread blocks in waitOnResult until the
 * callback calls ready.
 */
public class AsyncLoadMediaResult extends DefaultLoadMediaResult {

	/**
	 * The latch also makes the fields written before ready visible to the thread returning from
	 * await.
	 */
	private final CountDownLatch readyLatch = new CountDownLatch(1);

	public AsyncLoadMediaResult() {
		super(null);
	}

	public void setItems(List<? extends Item> items) {
		this.items = items;
	}

	public void setHasMoreMedia(boolean hasMoreMedia) {
		this.hasMoreMedia = hasMoreMedia;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResult(DefaultPhotoSourceNavigator.LoadMediaResult result) {
		items = result.getItems();
		hasMoreMedia = result.hasMoreMedia();
		message = result.getMessage();
	}

	public void ready() {
		readyLatch.countDown();
	}

	public DefaultPhotoSourceNavigator.LoadMediaResult waitOnResult() {
		try {
			readyLatch.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early: the flag is restored and the result is returned as
			// it stands, possibly with null items.
			Thread.currentThread().interrupt();
		}
		return this;
	}

}
