package unnamed;

/**
 * Answers of the dialog shown when an order has fewer photos than the product takes.
 */
public final class ImageCountCallbacks {
	public interface Listener {
		/**
		 * Exactly one of the two is called per answer: onDuplicate on the positive one, onAddMore
		 * on the negative one.
		 */
		public void onDuplicate();

		public void onAddMore();
	}
}
