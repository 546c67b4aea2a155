package print.io.beans.cart;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart {

	private List<CartItem> items = new ArrayList<CartItem>();

	private List<String> couponCodes;

	private double discountAmount;


	/**
	 * True when both carts hold the same items, coupons and discount (two nulls are the same).
	 */
	public static boolean haveSameContent(ShoppingCart cart1, ShoppingCart cart2) {
		// Compares the Gson JSON of both carts, so item and coupon order matter, as does every
		// serialized field of every item. Gson writes null as "null", so two null carts match.
		return CartItem.GSON.toJson(cart1).equals(CartItem.GSON.toJson(cart2));
	}


	public void addItem(CartItem item) {
		items.add(item);
	}

	public void addItem(CartItem item, int position) {
		items.add(position, item);
	}

	public List<String> getCouponCodes() {
		return couponCodes;
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public List<CartItem> getItems() {
		return items;
	}

	/**
	 * Sum of unit price times quantity over all items, before the discount.
	 */
	public double getTotal() {
		double total = 0;
		for(CartItem item : items) {
			// Price is per unit. For example, 4.50 × 3 plus 10 × 1 gives 23.5.
			total += item.getPrice() * item.getQuantity();
		}
		return total;
	}

	/**
	 * The total less the discount, never below zero.
	 */
	public double getTotalWithDiscount() {
		// For example, a total of 20 with a discount of 25 gives 0, not -5.
		return Math.max(0, getTotal() - discountAmount);
	}

	public void removeCoupons() {
		// Coupons become null, not an empty list.
		couponCodes = null;
		discountAmount = 0;
	}

	public void removeItem(CartItem item) {
		// CartItem does not override equals, so this removes the same instance only.
		items.remove(item);
	}

	public void removeItem(int position) {
		items.remove(position);
	}

	public void setCouponCodes(List<String> couponCodes) {
		this.couponCodes = couponCodes;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}
}
