/*
 * Adapter over the cart's item list for a list view. Each row is a ShoppingCartItemView bound to
 * its item, the current currency, the item action listener and whether the row may be deleted. The
 * cart is read on every count and row lookup, so changing it through setData or toggling remove
 * mode redraws the list by calling notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import print.io.R;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.view.deletablelist.ShoppingCartItemView;

/**
 * Rows of the cart's items, priced in the currency. Rows can be deleted when the config allows it
 * or while remove mode is on.
 */
public class CartAdapter extends BaseAdapter {

	private final Context context;
	private final ShoppingCartItemView.ItemActionListener listener;
	private final boolean allowDeletion;
	private ShoppingCart cart;
	private Currency currency;
	private boolean removeMode;

	/**
	 * The cart is kept by reference, so the row count and rows follow later changes to its item
	 * list once the list is redrawn.
	 */
	public CartAdapter(Context context, ShoppingCartItemView.ItemActionListener listener, ShoppingCart cart, Currency currency, Country country, boolean allowDeletion) {
		this.context = context;
		this.listener = listener;
		this.allowDeletion = allowDeletion;
		this.cart = cart;
		this.currency = currency;
	}

	public void setData(ShoppingCart cart, Currency currency, Country country) {
		this.cart = cart;
		this.currency = currency;
		notifyDataSetChanged();
	}

	public void enableRemoveMode() {
		removeMode = true;
		notifyDataSetChanged();
	}

	public void disableRemoveMode() {
		removeMode = false;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cart.getItems().size();
	}

	@Override
	public CartItem getItem(int position) {
		return cart.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after an item is deleted the rows below it take new ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This adapter has a single row type, so any recycled view it receives is a
		// ShoppingCartItemView it inflated earlier.
		ShoppingCartItemView view = (ShoppingCartItemView) convertView;
		if (view == null) {
			view = (ShoppingCartItemView) LayoutInflater.from(context).inflate(R.layout.list_item_shopping_cart, parent, false);
		}
		// A row can be deleted if either flag is set. For example, with allowDeletion false and
		// remove mode on, the row can still be deleted.
		view.bind(getItem(position), currency, allowDeletion || removeMode, listener);
		return view;
	}
}
