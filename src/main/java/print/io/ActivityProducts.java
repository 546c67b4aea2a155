/*
 * Product list screen. On a background thread it settles country and currency, then fetches the
 * products, keeps only those whose type the config makes available, and lists them with a "from"
 * price. loadProducts runs on creation and again when the country or currency changes, guarded by
 * the loading flag. A tapped product opens the details screen class chosen by the config's screen
 * version.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.analytics.EventConstants;
import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;

import unnamed.AnalyticsDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

/**
 * The start screen: the config's available products, as the print service lists them. A tap opens
 * the product's details screen for the config's screen version.
 */
public class ActivityProducts extends ActivitySideMenu {

	/**
	 * Filled by showProducts; the tap listener reads products back from it by position.
	 */
	private ArrayAdapter<Product> adapter;

	/**
	 * True from the start of loadProducts until its fetch answers or fails. It is volatile because
	 * the background runnable and the callbacks clear it while the main thread reads it.
	 */
	private volatile boolean loading;

	@Override
	public String getScreenName() {
		return EventConstants.Screens.PRODUCTS;
	}

	@Override
	protected boolean shouldUseSideMenu() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);

		adapter = new ArrayAdapter<Product>(this, R.layout.list_item_product, R.id.textview_name) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Products without price info get an empty price line. Both texts are set on every
				// call because list rows are reused.
				Product product = getItem(position);
				((TextView) view.findViewById(R.id.textview_name)).setText(product.getName());
				((TextView) view.findViewById(R.id.textview_price)).setText(product.getPriceInfo() != null
						? getString(R.string.price_from, product.getPriceInfo().getFormattedPrice()) : "");
				return view;
			}
		};
		ListView listView = (ListView) findViewById(R.id.listview_products);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProduct(adapter.getItem(position));
			}
		});
		loadProducts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}

	@Override
	protected void onCountryOrCurrencyChanged() {
		super.onCountryOrCurrencyChanged();
		loadProducts();
	}

	/**
	 * The country and currency are settled first, so the list comes priced in them. A change of
	 * them while a load runs needs no second load.
	 */
	private void loadProducts() {
		if (loading) {
			return;
		}
		loading = true;
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// loadCountryAndCurrency runs here, off the main thread; a false result ends the
				// load with an error dialog.
				if (!loadCountryAndCurrency()) {
					loading = false;
					// The error dialog goes through runWhenResumed rather than being shown
					// directly, since this code runs on a background thread.
					runWhenResumed(new Runnable() {
						@Override
						public void run() {
							DialogUtils.showErrorDialog(ActivityProducts.this);
						}
					});
					return;
				}
				ApiRequests.fetchProducts(null, ActivityProducts.this, new ApiCallback<ProductsResponse>() {
					@Override
					public void onResponse(ProductsResponse response) {
						// The flag is cleared on both outcomes, so a later country or currency
						// change can start a new load.
						loading = false;
						showProducts(response.getProducts());
					}

					@Override
					public void onFailure() {
						loading = false;
						DialogUtils.showErrorDialog(ActivityProducts.this);
					}
				});
			}
		});
	}

	private void showProducts(List<Product> products) {
		List<ProductType> available = getPIOConfig().getAvailableProducts();
		List<Product> shown = new ArrayList<Product>();
		for (Product product : products) {
			// Each product id is mapped to its type together with the live-application flag, and
			// only types in the config's available list are kept. For example, with a single type
			// available, every other product is dropped.
			if (available.contains(ProductType.getProductType(product.getId(), getPIOConfig().isLiveApplication()))) {
				shown.add(product);
			}
		}
		// Clearing first makes a reload replace the rows instead of adding to them.
		adapter.clear();
		adapter.addAll(shown);
	}

	private void openProduct(Product product) {
		AnalyticsDispatcher.trackEvent(this, product.getName(), EventConstants.Actions.PRODUCT_SELECTED, EventConstants.Property.Values.PRODUCTS_LIST_DEFAULT);
		Intent intent = new Intent(this, Screen.PRODUCT_DETAILS.getScreenClass(getPIOConfig().getScreenVersion()));
		intent.putExtra("PRODUCT_ID", product.getId());
		startActivityForResult(intent, 49153);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * A flow finished further on (RESULT_OK) closes this screen too and passes the result up.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 49153 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
