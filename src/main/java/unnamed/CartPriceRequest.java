package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;

/**
 * The cart's work in the background: pricing its items for the selected country and currency,
 * and uploading an order's images, one upload at a time.
 */
public class CartPriceRequest {

	/**
	 * The order lines chosen on the shipment review, for the payment screen.
	 */
	public static List<OrderItem> orderItems;

	/**
	 * A single thread, so two uploads never run side by side.
	 */
	private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

	private static BatchTask priceTask;

	private static Future<?> upload;

	/**
	 * A new SDK start drops the previous session's price request and order lines.
	 */
	public static void init(Context context) {
		reset();
		orderItems = null;
	}

	/**
	 * Drops the running price request; its results are no longer applied or reported.
	 */
	public static synchronized void reset() {
		if (priceTask != null) {
			priceTask.cancel();
			priceTask = null;
		}
	}

	/**
	 * Fetches the variants of the cart's products with the host's country and currency, sets each
	 * item's variant and price, removes items whose variant is no longer sold, and saves the cart.
	 * The listener, when given, hears the outcome on the main thread.
	 */
	public static synchronized void request(final BatchApiListener host, final CartPriceCallbacks.Listener listener) {
		// A new request cancels the previous one, so only the latest outcome changes the cart.
		reset();
		final Context context = host.getFragmentActivity();
		final Map<Integer, List<ProductVariant>> variants = new HashMap<Integer, List<ProductVariant>>();
		final BatchTask task = new BatchTask(host) {

			@Override
			public void onSuccess() {
				boolean priceError = false;
				boolean itemsRemoved = false;
				// Reloads the cart, so the update applies to its state when the answers arrive.
				ShoppingCart cart = CartStore.load(context);
				synchronized (cart) {
					for (Iterator<CartItem> iterator = cart.getItems().iterator(); iterator.hasNext();) {
						CartItem item = iterator.next();
						// Matched by product id, then by SKU ignoring case; a product whose fetch
						// gave no list has no match.
						ProductVariant variant = findBySku(variants.get(item.getProductId()), item.getProductVariant().getSku());
						if (variant == null) {
							iterator.remove();
							itemsRemoved = true;
						} else if (variant.getPriceInfo() == null) {
							priceError = true;
						} else {
							item.setProductVariant(variant);
							item.setPrice(variant.getPriceInfo().getPrice());
						}
					}
					CartStore.save(context, cart);
				}
				if (listener != null) {
					listener.onLoaded(false, priceError, itemsRemoved);
				}
			}

			@Override
			public void onFailure() {
				if (listener != null) {
					listener.onLoaded(true, false, false);
				}
			}
		};
		for (CartItem item : CartStore.load(context).getItems()) {
			final int productId = item.getProductId();
			// One request per distinct product; the null entry marks it as asked for before the
			// answer arrives.
			if (!variants.containsKey(productId)) {
				variants.put(productId, null);
				ApiRequests.fetchProductVariants(productId, task, host, new ApiCallback<ProductVariantsResponse>() {

					@Override
					public void onResponse(ProductVariantsResponse response) {
						variants.put(productId, response.getProductVariants());
					}
				});
			}
		}
		// Stored before start, so reset() can cancel it.
		priceTask = task;
		task.start();
	}

	/**
	 * Runs an order's image upload, in place of one still running.
	 */
	public static synchronized void startUpload(Runnable imageUpload) {
		// Interrupting stops the old upload only if it checks for interruption; the new one waits
		// for the single thread until then.
		if (upload != null) {
			upload.cancel(true);
		}
		upload = uploadExecutor.submit(imageUpload);
	}

	static synchronized boolean isUploading() {
		// A finished, failed or cancelled upload does not count as uploading.
		return upload != null && !upload.isDone();
	}

	private static ProductVariant findBySku(List<ProductVariant> variants, String sku) {
		if (variants != null) {
			for (ProductVariant variant : variants) {
				if (variant.getSku().equalsIgnoreCase(sku)) {
					return variant;
				}
			}
		}
		return null;
	}
}
