package unnamed;

/**
 * Result of pricing the cart's items.
 */
public class CartPriceCallbacks {
	public interface Listener {
		/**
		 * When connectionError is true, the cart was left unchanged and the other two flags are
		 * false.
		 */
		public void onLoaded(boolean connectionError, boolean priceError, boolean itemsRemoved);
	}
}
