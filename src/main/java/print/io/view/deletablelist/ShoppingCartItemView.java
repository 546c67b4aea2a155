/*
 * Fills one cart row from a CartItem and turns taps on it into calls on an ItemActionListener.
 * bind must run before any click, because it stores the item and listener that onClick uses and
 * looks up the quantity view. The -/+ buttons show the new quantity at once and pass the listener
 * a callback through which it can reset the shown text to the item's stored quantity.
 */
package print.io.view.deletablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Option;
import print.io.imageloader.MyImageView;

import unnamed.ImageLoaderUtils;
import unnamed.PriceFormatter;
import unnamed.ViewUtils;

/**
 * One cart row: image, name, options, quantity with -/+ and price. Its delete control shows only
 * while deletion is allowed. Tapping the row edits the item.
 */
public class ShoppingCartItemView extends LinearLayout implements View.OnClickListener {

	public interface ItemActionListener {
		public void onDeleteRequested(CartItem item);
		public void onQuantityChanged(CartItem item, int quantity, QuantityCallback callback);
		public void onEditItem(CartItem item);
	}

	public interface QuantityCallback {
		public void onDeleteCancelled();
	}

	private CartItem item;
	private ItemActionListener listener;
	private TextView quantityView;

	/**
	 * One instance serves every quantity change. It reads the item field when called, so it
	 * restores the quantity of whichever item is bound at that moment.
	 */
	private final QuantityCallback quantityCallback = new QuantityCallback() {
		@Override
		public void onDeleteCancelled() {
			quantityView.setText(String.valueOf(item.getQuantity()));
		}
	};

	public ShoppingCartItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(CartItem item, Currency currency, boolean deletable, ItemActionListener listener) {
		this.item = item;
		this.listener = listener;
		quantityView = (TextView) findViewById(R.id.textview_quantity);
		quantityView.setText(String.valueOf(item.getQuantity()));
		((TextView) findViewById(R.id.textview_item_name)).setText(item.getProductName());
		StringBuilder options = new StringBuilder();
		for (Option option : item.getProductVariant().getOptions()) {
			// Joins option names with ", " and no leading separator. An item with no options
			// leaves the text empty.
			options.append(options.length() > 0 ? ", " : "").append(option.getName());
		}
		((TextView) findViewById(R.id.textview_item_options)).setText(options);
		((TextView) findViewById(R.id.textview_item_price)).setText(PriceFormatter.formatForCurrency(currency, item.getPrice() * item.getQuantity()));
		MyImageView imageView = (MyImageView) findViewById(R.id.imageview_shopping_cart);
		ImageLoaderUtils.load(getContext(), item.getProductImage(), imageView, 0, getResources().getDimensionPixelSize(R.dimen.cart_item_image_size), null);
		View deleteButton = findViewById(R.id.button_delete);
		ViewUtils.setVisible(deletable, deleteButton);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.button_quantity_minus).setOnClickListener(this);
		findViewById(R.id.button_quantity_plus).setOnClickListener(this);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.button_delete) {
			listener.onDeleteRequested(item);
		} else if (id == R.id.button_quantity_minus || id == R.id.button_quantity_plus) {
			// The new quantity is the stored one plus or minus one; for example, 1 with minus
			// gives 0. The item itself is not changed here, only the shown text and the value
			// passed to the listener.
			int quantity = item.getQuantity() + (id == R.id.button_quantity_plus ? 1 : -1);
			quantityView.setText(String.valueOf(quantity));
			listener.onQuantityChanged(item, quantity, quantityCallback);
		} else {
			listener.onEditItem(item);
		}
	}
}
