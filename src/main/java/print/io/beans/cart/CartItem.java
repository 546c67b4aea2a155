/*
 * A line in the cart. It holds the product, the chosen variant, the user's customization, the
 * quantity, the price, and the selected photos as names and JSON strings. clone makes an
 * independent copy through a Gson round trip.
 */
package print.io.beans.cart;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;

public class CartItem {

	/**
	 * One Gson instance is shared by all cart items for cloning, at package level.
	 */
	static final Gson GSON = new Gson();


	private Product product;

	private ProductVariant productVariant;

	private CustomizeProduct customizeProduct;

	private int savedPosition;

	private int itemCount;

	private int quantity;

	private double price;

	private int productType;

	/**
	 * Both photo lists start empty rather than null, so callers can add to them without checking
	 * first.
	 */
	private List<String> selectedPhotosNames = new ArrayList<String>();

	private List<String> selectedPhotosJson = new ArrayList<String>();


	public CartItem(Product product, ProductVariant productVariant, CustomizeProduct customizeProduct, int savedPosition, int itemCount, int quantity, double price, int productType) {
		this.product = product;
		this.productVariant = productVariant;
		this.customizeProduct = customizeProduct;
		this.savedPosition = savedPosition;
		this.itemCount = itemCount;
		this.quantity = quantity;
		this.price = price;
		this.productType = productType;
	}


	/**
	 * Deep copy, so edits to the copy's customization do not reach the original.
	 */
	@Override
	public CartItem clone() {
		// Writing to JSON and reading it back copies every nested object. Gson skips transient
		// fields, so the copy's customization has no selected or focused text layer.
		return GSON.fromJson(GSON.toJson(this), CartItem.class);
	}


	public CustomizeProduct getCustomizeProduct() {
		return customizeProduct;
	}
	public double getPrice() {
		return price;
	}
	public Product getProduct() {
		return product;
	}
	public int getProductId() {
		// product must be set, because this and the name and image getters read from it directly.
		return product.getId();
	}
	public String getProductImage() {
		// Uses the first product image as the picture for the line. A product with no images gives
		// null.
		return product.getProductImage().isEmpty() ? null : product.getProductImage().get(0).getUrl();
	}
	public String getProductName() {
		return product.getName();
	}
	/**
	 * The product subtype, e.g. the coasters type (1 or 4); -1 when there is none.
	 */
	public int getProductType() {
		return productType;
	}
	public ProductVariant getProductVariant() {
		return productVariant;
	}
	public int getQuantity() {
		return quantity;
	}
	public List<String> getSelectedPhotosJson() {
		return selectedPhotosJson;
	}
	public List<String> getSelectedPhotosNames() {
		return selectedPhotosNames;
	}
	public String getTemplateName() {
		// Delegates to the customization, so customizeProduct must be non-null.
		return customizeProduct.getTemplateName();
	}

	public void setPrice(double price) {
		this.price = price;
	}
	public void setProductVariant(ProductVariant productVariant) {
		this.productVariant = productVariant;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public void setSelectedPhotosJson(List<String> selectedPhotosJson) {
		this.selectedPhotosJson = selectedPhotosJson;
	}
	public void setSelectedPhotosNames(List<String> selectedPhotosNames) {
		this.selectedPhotosNames = selectedPhotosNames;
	}
}
