/*
 * Shows the cart as a list with a total price, and lets the user change quantities, delete or edit
 * items, enter and apply coupon codes, and go on to checkout. On each resume, fetchData loads
 * country and currency and runs a batch task. When that succeeds, loadCartPrices requests current
 * prices, and once they arrive without error the coupons are re-applied through applyCoupons.
 * applyCoupons asks the server for a price estimate, writes the discount and codes into the cart,
 * saves the cart and updates the price labels. The shopping cart from the base class, the
 * couponViews map that mirrors the rows in couponsHolder, and the last priceEstimate are shared by
 * all these paths. Codes typed but not applied are kept in preferences under SAVED_COUPONS_DATA
 * for a day and shown again when the coupon panel reopens.
 */
package print.io;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import print.io.beans.Product;
import print.io.beans.SavedCoupons;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.PriceInfo;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.AddMoreProductsButtonStrategy;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ShoppingCartDeleteMode;
import print.io.view.TextViewNoOverlap;
import print.io.view.deletablelist.ShoppingCartItemView;

import unnamed.ActivityLauncher;
import unnamed.RetryDialog;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;
import unnamed.ConfirmDialog;
import unnamed.CartAdapter;
import unnamed.ViewUtils;
import unnamed.ConfirmationCallbacks;
import unnamed.CartPriceCallbacks;
import unnamed.CartStore;
import unnamed.StatusBarUtils;
import unnamed.AnalyticsDispatcher;
import unnamed.Logger;
import unnamed.ApiRequests;
import unnamed.ApiCallback;
import unnamed.BatchTask;
import unnamed.DialogUtils;
import unnamed.CartPriceRequest;
import unnamed.CartUpdateAction;
import unnamed.PriceFormatter;

/**
 * Implements ItemActionListener so each cart row reports delete, quantity-change and edit requests
 * back here through onDeleteRequested, onQuantityChanged and onEditItem.
 */
public class ActivityShoppingCart extends ActivitySideMenu implements ShoppingCartItemView.ItemActionListener {

    private static final Logger logger = new Logger(ActivityShoppingCart.class);

    private TextView titleView;
    private ListView cartListView;
    private ViewGroup couponsHolder;
    private View totalPriceLayout;
    private TextView checkoutButton;
    private TextView removeItemButton;
    private TextView removeItemCancelButton;
    private TextView promoCodeLabel;
    private TextView discountView;
    private TextViewNoOverlap priceView;
    /**
     * Set by setRemoveMode and cleared by removeCartItem once the cart is empty; onBackPressed
     * checks it so back leaves remove mode before any navigation.
     */
    private boolean inRemoveMode;

    /**
     * Created on the first refreshCartViews and reused afterwards, so it is null until then; that
     * is why the other methods check it before calling notifyDataSetChanged.
     */
    private CartAdapter cartAdapter;
    /**
     * Maps each listed coupon code to its row in couponsHolder. The keys are the listed codes:
     * they reject duplicates, give the list to apply, and locate the row whose status icon must
     * change.
     */
    private HashMap<String, View> couponViews = new HashMap<>();

    /**
     * Inflated in onCreate only when the config shows add-more in the cart, and null otherwise.
     */
    private View addMoreFooterView;
    private View addMoreNavView;

    /**
     * Last price estimate received; restoreCoupons reads it so rebuilt coupon rows get their
     * applied or not-applied icons back.
     */
    private PriceEstimateResponse priceEstimate;
    /**
     * Current batch task, cancelled in onPause and again before fetchData starts a new one.
     */
    private BatchTask dataFetchTask;
    /**
     * Held in a field so the retry dialog can resend the same listener that handles the first
     * answer.
     */
    private CartPriceCallbacks.Listener priceCallback;

    /**
     * The size is reset to the large dimension before the new text is set, so applyFittingTextSize
     * always starts from full size; a size shrunk for an earlier, longer price would otherwise
     * carry over.
     */
    private void showTotalPrice(double total) {
        float titleTextSize = getResources().getDimension(R.dimen.text_size_large);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        priceView.setText(PriceFormatter.formatForCurrency(getSelectedCurrency(), total));
        priceView.applyFittingTextSize();
    }

    /**
     * Fetches the product list first, so an item whose product id is no longer offered gets a
     * message instead of an edit screen; the chosen screen receives the item's index as
     * CART_ITEM_POSITION.
     */
    private void editCartItem(final int position) {
        ApiRequests.fetchProducts(null, this, new ApiCallback<ProductsResponse>() {
            @Override
            public void onResponse(ProductsResponse data) {
                // The item is read by index only when the response arrives, so it is whatever sits
                // at that position in the cart at that moment.
                final CartItem item = getShoppingCart().getItems().get(position);
                Product product = Product.findById(data.getProducts(), item.getProductId());
                if (product == null) {
                    DialogUtils.showMessage(ActivityShoppingCart.this, getString(R.string.product_not_supported));
                    return;
                }

                ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), item.getProductId());

                Intent intent = null;
                // Coasters pick between two screens by the item's product type value: 1 opens the
                // single-product customizer and any other value the list customizer. All other
                // products open the screen mapped from their type for the configured screen
                // version.
                if (ProductTypeUtils.isCoasters(productType)) {
                    if (item.getProductType() == 1) {
                        intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeProduct.class);
                    } else {
                        intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeList.class);
                    }
                } else {
                    Screen screen = ProductTypeUtils.getScreen(productType);
                    intent = new Intent(ActivityShoppingCart.this, screen.getScreenClass(getPIOConfig().getScreenVersion()));
                }
                if (intent != null) {
                    intent.putExtra("CART_ITEM_POSITION", position);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
    }

    /**
     * Only codes that have a row get an icon; codes in the response without a row are skipped, and
     * rows missing from the response keep their current icon.
     */
    private void updateCouponStatus(List<PriceEstimateResponse.CouponData> coupons) {
        for (PriceEstimateResponse.CouponData coupon : coupons) {
            View view = couponViews.get(coupon.getCouponInfo().getCouponCode());
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.view_status);
                imageView.setImageResource(coupon.isApplied() ? R.drawable.icon_coupon_applied : R.drawable.icon_coupon_not_applied);
            }
        }
    }

    /**
     * The cancel button shows only in remove mode, while the remove and checkout buttons show only
     * outside it.
     */
    private void setRemoveMode(boolean removeMode) {
        inRemoveMode = removeMode;
        ViewUtils.setVisible(removeMode, removeItemCancelButton);
        ViewUtils.setVisible(!removeMode, removeItemButton, checkoutButton);
    }

    /**
     * An empty list, after empty entries are dropped, clears the coupons from the cart and the
     * config. A non-empty list is stored in the config and, if the cart has items, sent with the
     * order for a price estimate. With an empty cart nothing is requested and the cart's codes
     * stay as they were. showMessageEnabled is false for the silent re-application after cart
     * changes.
     */
    private void applyCoupons(final boolean showMessageEnabled, final List<String> coupons) {
        // Empty strings are dropped from the caller's list in place, not from a copy.
        ViewUtils.removeEmptyItems(coupons);

        if (ViewUtils.isEmpty(coupons)) {
            getShoppingCart().removeCoupons();

            saveShoppingCart();

            getPIOConfig().setPromoCodes(null);
            reloadConfigAndRefresh();
            updateCouponSummary();

            if (showMessageEnabled) {
                DialogUtils.showMessage(this, getString(R.string.enter_promo_code));
            }
        } else {
            getPIOConfig().setPromoCodes(coupons);
            reloadConfigAndRefresh();
            if (getShoppingCart().getItems().size() > 0) {
                List<OrderItem> orderItems = new ArrayList<>(getShoppingCart().getItems().size());
                for (CartItem item : getShoppingCart().getItems()) {
                    // One order item per cart item, built from its quantity, variant SKU and
                    // template name.
                    orderItems.add(new OrderItem(item.getQuantity(), item.getProductVariant().getSku(), item.getTemplateName(), 1));
                }
                // The order carries the coupons plus the selected country and currency codes, so
                // the estimate is priced for the current selection.
                Order order = Order.createOrder(
                        orderItems,
                        coupons,
                        getSelectedCountry().getCode(),
                        getSelectedCurrency().getCode(),
                        getPIOConfig().isOrderTesting());
                ApiRequests.fetchPriceEstimate(order, null, this, new ApiCallback<PriceEstimateResponse>() {
                    @Override
                    public void onResponse(PriceEstimateResponse priceEstimateResponse) {
                        priceEstimate = priceEstimateResponse;
                        // The discount path needs both no error and at least one coupon applied.
                        // Without a total coupon saving in the response, the discount stays 0 and
                        // the shown saving is zero in the currency's format.
                        if (!priceEstimateResponse.isHadError() && priceEstimateResponse.isHadCouponApply()) {
                            PriceInfo priceInfo = priceEstimateResponse.getTotalCouponSaving();
                            double total = 0;
                            String currencyFormat = getSelectedCurrency().getFormat();
                            String saveAmount = PriceFormatter.formatPrice(currencyFormat, 0.0F);
                            if (priceInfo != null) {
                                total = priceInfo.getPrice();
                                saveAmount = priceInfo.getFormattedPrice();
                                currencyFormat = priceInfo.getCurrencyFormat();
                            }
                            getShoppingCart().setDiscountAmount(total);
                            // The codes are stored in the cart together with the discount before
                            // saving, so the persisted cart holds both.
                            getShoppingCart().setCouponCodes(coupons);
                            saveShoppingCart();
                            updateCouponSummary();

                            promoCodeLabel.setText(R.string.coupon_savings_short);
                            // When the coupons cover the whole order, the discount shown is the full total
                            if (getShoppingCart().getTotalWithDiscount() == 0) {
                                discountView.setText("-" + PriceFormatter.formatPrice(currencyFormat, getShoppingCart().getTotal()));
                            } else {
                                // Otherwise the response's saving is shown; for example, a saving
                                // of 5 on a cart total of 20 shows minus 5 and a total of 15.
                                discountView.setText("-" + PriceFormatter.formatPrice(currencyFormat, total));
                            }
                            discountView.setVisibility(View.VISIBLE);
                            showTotalPrice(getShoppingCart().getTotalWithDiscount());

                            // saveAmount is the server's formatted saving, or the formatted zero
                            // when none was given.
                            String toastMessage = getString(R.string.coupon_applied, saveAmount);
                            if (showMessageEnabled) {
                                DialogUtils.showMessage(ActivityShoppingCart.this, toastMessage);
                            }
                            AnalyticsDispatcher.trackCoupons(ActivityShoppingCart.this, coupons);
                        } else {
                            // On error or when no coupon applied, the discount goes to zero but
                            // the codes are still stored in the cart, so they stay listed and are
                            // sent again on later price refreshes.
                            getShoppingCart().setDiscountAmount(0);
                            getShoppingCart().setCouponCodes(coupons);
                            saveShoppingCart();
                            discountView.setText("-" + PriceFormatter.formatForCurrency(getSelectedCurrency(), 0.0F));
                            discountView.setVisibility(View.VISIBLE);

                            promoCodeLabel.setText(R.string.coupon_savings_short);
                            updateCouponSummary();

                            if (showMessageEnabled) {
                                String toastMessage = null;
                                // An error takes precedence over the not-applied message when
                                // choosing what to tell the user.
                                if (priceEstimateResponse.isHadError()) {
                                    toastMessage = getString(R.string.invalid_coupon);
                                } else if (!priceEstimateResponse.isHadCouponApply()) {
                                    toastMessage = getString(R.string.coupon_not_applied);
                                }
                                if (toastMessage != null) {
                                    DialogUtils.showMessage(ActivityShoppingCart.this, toastMessage);
                                }
                            }
                        }
                        // Rows are redrawn because the cart's discount has just changed.
                        if (cartAdapter != null) {
                            cartAdapter.notifyDataSetChanged();
                        }
                        // Status icons are updated on both branches, from the coupon list in the
                        // response.
                        updateCouponStatus(priceEstimateResponse.getCoupons());
                    }
                });
            }
        }
    }

    /**
     * Codes already listed are ignored, so each code has at most one row. The delete button's tag
     * carries the code for removeCouponListener.
     */
    private void addCouponView(String coupon) {
        if (couponViews.containsKey(coupon)) {
            return;
        }

        View item = layoutInflater.inflate(R.layout.item_coupon_code, couponsHolder, false);
        View deleteButton = item.findViewById(R.id.view_remove);
        deleteButton.setOnClickListener(removeCouponListener);
        deleteButton.setTag(coupon);
        TextView couponLabel = (TextView) item.findViewById(R.id.textview_coupon);
        couponLabel.setText(coupon);
        couponsHolder.addView(item);
        couponViews.put(coupon, item);
    }

    /**
     * Showing the panel hides the promo, subtotal and bottom button areas and shows the entry and
     * preview views; hiding it does the reverse.
     */
    private void toggleCouponEntry(boolean show) {
        ViewUtils.setVisible(!show, findViewById(R.id.layout_promo_code), findViewById(R.id.layout_subtotal),
                                findViewById(R.id.layout_bottom_buttons_group));

        ViewUtils.setVisible(show, findViewById(R.id.layout_coupon_entry), findViewById(R.id.view_coupons_preview));
        // Opening clears the input and rebuilds the rows from the cart's codes and the saved
        // codes.
        if (show) {
            EditText input = (EditText) findViewById(R.id.edittext_coupon);
            input.getText().clear();
            restoreCoupons();
        } else {
            // Coupons entered but not applied are remembered for later
            List<String> coupons = new ArrayList<>(couponViews.keySet());
            if (getShoppingCart().getCouponCodes() != null) {
                coupons.removeAll(getShoppingCart().getCouponCodes());
            }
            if (coupons.isEmpty()) {
                getPreferences().edit().putString("SAVED_COUPONS_DATA", null).apply();
            } else {
                SavedCoupons savedCoupons = SavedCoupons.fromJsonStr(getPreferences().getString("SAVED_COUPONS_DATA", null));
                if (savedCoupons == null) {
                    savedCoupons = new SavedCoupons();
                }
                savedCoupons.setCoupons(coupons);
                savedCoupons.setSavedTime(System.currentTimeMillis());
                getPreferences().edit().putString("SAVED_COUPONS_DATA", savedCoupons.toJsonStr()).apply();
            }
        }
    }

    /**
     * The cart is locked while an item is removed, the cart saved and the views refreshed. Once
     * the cart is empty the remove-mode flag is dropped, and refreshCartViews has already hidden
     * the buttons.
     */
    private void removeCartItem(CartItem item) {
        synchronized (getShoppingCart()) {
            getShoppingCart().removeItem(item);
            saveShoppingCart();
            refreshCartViews();
            if (getShoppingCart().getItems().isEmpty()) {
                inRemoveMode = false;
            }

            // The cart update runs in the background after the removal has been saved.
            ViewUtils.runInBackground(new CartUpdateAction(this));
            // The totals changed, so any stored coupons are re-applied silently for a new
            // discount.
            if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes())) {
                applyCoupons(false, getShoppingCart().getCouponCodes());
            }
        }
    }

    /**
     * Returns true only when a new, non-empty code was added as a row. Duplicate or empty input
     * returns false and shows a toast only if showMessageEnabled.
     */
    private boolean addCouponFromInput(boolean showMessageEnabled) {
        EditText input = (EditText) findViewById(R.id.edittext_coupon);
        String coupon = input.getText().toString();
        if (StringUtils.isNotEmpty(coupon)) {
            if (!couponViews.containsKey(coupon)) {
                input.getText().clear();
                // The layout listener is registered before the row is added, so it fires on the
                // layout that includes the new row. It removes itself so the scroll to the bottom
                // runs once.
                couponsHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeOnGlobalLayoutListener(couponsHolder, this);
                        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_coupons_holder);
                        scrollView.smoothScrollTo(0, scrollView.getBottom());
                    }
                });

                addCouponView(coupon);
                return true;
            } else {
                if (showMessageEnabled) {
                    Toast.makeText(this, R.string.toast_coupon_already_added, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (showMessageEnabled) {
                Toast.makeText(this, R.string.toast_coupon_is_empty, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Runs in the background. If country and currency can't be loaded, it stops after hiding
     * progress, and the error dialog appears only while the activity is resumed.
     */
    private void fetchData() {
        ViewUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                showProgress();

                // Any earlier fetch is cancelled before a new one starts, so at most one
                // fetch task is tracked.
                ViewUtils.cancelTask(dataFetchTask);

                if (!loadCountryAndCurrency()) {
                    hideProgress();
                    if (isResumed()) {
                        DialogUtils.showErrorDialog(ActivityShoppingCart.this);
                    }
                    return;
                }

                // A successful batch moves on to loading cart prices; a failed one closes the
                // screen.
                dataFetchTask = new BatchTask(ActivityShoppingCart.this) {
                    @Override
                    public void onSuccess() {
                        logger.info("Data fetched successfully.");
                        loadCartPrices();
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }
                };
                dataFetchTask.start();
                hideProgress();
            }
        });
    }

    /**
     * Shows the cached total right after sending the request, before prices arrive. The listener's
     * work is deferred until the activity is resumed.
     */
    private void loadCartPrices() {
        showProgress();
        priceCallback = new CartPriceCallbacks.Listener() {
            @Override
            public void onLoaded(final boolean connectionError, final boolean priceError, final boolean itemsRemoved) {
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        String errorMessageToDisplay = null;
                        // A connection error wins over a price error. Either one opens the retry
                        // dialog, whose retry resends with the same listener and whose cancel
                        // closes the screen.
                        if (connectionError) {
                            errorMessageToDisplay = getString(R.string.internet_connection_error);
                        } else if (priceError) {
                            errorMessageToDisplay = getString(R.string.error_getting_shopping_cart_items_prices);
                        } else {
                            // With no error, the cart is shown as returned, with a long toast if
                            // the price check removed items, and then updated in the background.
                            if (itemsRemoved) {
                                Toast.makeText(ActivityShoppingCart.this,
                                        R.string.error_some_items_were_removed_from_shopping_cart,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                            refreshCartViews();
                            ViewUtils.runInBackground(new CartUpdateAction(ActivityShoppingCart.this));
                        }

                        if (StringUtils.isNotEmpty(errorMessageToDisplay)) {
                            DialogUtils.showRetryDialog(ActivityShoppingCart.this, errorMessageToDisplay, new RetryDialog.Listener() {
                                @Override
                                public void onRetry() {
                                    showProgress();
                                    CartPriceRequest.request(ActivityShoppingCart.this, priceCallback);
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                        } else {
                            List<String> coupons = getShoppingCart().getCouponCodes();
                            // Promo codes from the config take precedence over the cart's codes.
                            // For example, config codes [A] with cart codes [B] apply only [A].
                            if (ViewUtils.isNotEmpty(getPIOConfig().getPromoCodes())) {
                                coupons = getPIOConfig().getPromoCodes();
                            }
                            applyCoupons(false, coupons);
                        }
                    }
                });
            }
        };
        CartPriceRequest.request(this, priceCallback);
        showTotalPrice(getShoppingCart().getTotalWithDiscount());
    }

    private void refreshCartViews() {
        // The add-more entry goes to the navigation bar only when the config asks for it. If it
        // may also go in the cart, the choice is made after layout, by whether the list fits above
        // the total price area.
        if (getPIOConfig().isShowAddMoreProductsInNavigationBar()) {
            if (getPIOConfig().isShownAddMoreProductsInShoppingCart()) {
                cartListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeOnGlobalLayoutListener(cartListView, this);
                        boolean listFits = true;

                        // Estimate the list height from the first row and compare it with the total price area
                        if (cartAdapter.getCount() > 0) {
                            View item = cartListView.getChildAt(0);
                            if (item != null) {
                                // Row height times (children + 1 - footers) leaves room for one
                                // extra row, the footer. For example, 3 rows of 100 px and no
                                // footer give 400 px, which fits if the list top plus 400 is at
                                // most the total layout's top.
                                int listCalculatedHeight = item.getHeight() * (cartListView.getChildCount() + 1 - cartListView.getFooterViewsCount());
                                listFits = listCalculatedHeight + cartListView.getTop() <= totalPriceLayout.getTop();
                            }
                        }

                        // When the list fits, the footer is added only if none is attached yet,
                        // and the adapter is set again so the list picks up the new footer. When
                        // it doesn't fit, the nav entry replaces the footer.
                        if (listFits) {
                            if (addMoreFooterView != null && cartListView.getFooterViewsCount() == 0) {
                                cartListView.addFooterView(addMoreFooterView);
                                cartListView.setAdapter(cartAdapter);
                            }
                            ViewUtils.setVisible(false, addMoreNavView);
                        } else {
                            ViewUtils.setVisible(true, addMoreNavView);
                            cartListView.removeFooterView(addMoreFooterView);
                        }
                    }
                });
            } else {
                ViewUtils.setVisible(true, addMoreNavView);
            }
        }

        ShoppingCart cart = getShoppingCart();
        // Per-row delete controls are allowed only in VISIBLE delete mode. Later calls pass the
        // current cart, currency and country to the same adapter.
        if (cartAdapter == null) {
            boolean allowDeletion = (getPIOConfig().getShoppingCartDeleteMode() == ShoppingCartDeleteMode.VISIBLE);
            cartAdapter = new CartAdapter(this, this, cart, getSelectedCurrency(), getSelectedCountry(), allowDeletion);
            cartListView.setAdapter(cartAdapter);
        } else {
            cartAdapter.setData(cart, getSelectedCurrency(), getSelectedCountry());
        }

        View progressView = findViewById(R.id.textview_checkout_progress);
        ViewUtils.setVisible(cart.getItems().isEmpty(), findViewById(R.id.textview_empty_cart));
        // An empty cart hides the promo, coupon entry and all bottom buttons and resets the
        // discount to 0, so the total shown is the undiscounted total.
        if (cart.getItems().isEmpty()) {
            findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
            findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
            ViewUtils.setVisible(false, checkoutButton, removeItemButton, removeItemCancelButton);

            cart.setDiscountAmount(0);
            ViewUtils.setVisible(false, progressView);
        } else {
            ViewUtils.setVisible(true, progressView);
        }
        showTotalPrice(cart.getTotalWithDiscount());
    }

    private void openShippingAddress() {
        // onActivityResult checks this same request code.
        startActivityForResult(new Intent(this, ActivityChooseShippingAddress.class), 49154);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public String getScreenName() {
        return "Shopping Cart";
    }

    @Override
    public void onDeleteRequested(final CartItem item) {
        DialogUtils.showConfirmDialog(this,
                      getString(R.string.delete_item_shopping_cart),
                      new ConfirmationCallbacks.OnResultListener() {
                @Override
                public void onResult(ConfirmDialog dialog, boolean approved) {
                    if (approved) {
                        removeCartItem(item);

                        trackEvent("Remove Cart Item");

                        ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), item.getProductId());
                        if (productType != null) {
                            AnalyticsDispatcher.trackEvent(ActivityShoppingCart.this, productType.name(), "Product deleted from cart", null);
                        }
                    }
                }
            });
    }

    @Override
    public void onQuantityChanged(final CartItem item, int quantity, final ShoppingCartItemView.QuantityCallback callback) {
        if (quantity > 0) {
            // Coupons are re-estimated only when the quantity actually changed; setting the same
            // value only saves and redraws.
            boolean requestPriceUpdate = item.getQuantity() != quantity;
            ShoppingCart cart = getShoppingCart();
            // The discount is cleared before the change, so the shown total is undiscounted until
            // a new estimate arrives.
            cart.setDiscountAmount(0);

            item.setQuantity(quantity);

            saveShoppingCart();

            if (cartAdapter != null) {
                cartAdapter.notifyDataSetChanged();
            }
            showTotalPrice(cart.getTotalWithDiscount());

            if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes()) && requestPriceUpdate) {
                applyCoupons(false, getShoppingCart().getCouponCodes());
            }
        } else if (quantity == 0) {
            DialogUtils.showConfirmDialog(this,
                          getString(R.string.delete_item_shopping_cart),
                          new ConfirmationCallbacks.OnResultListener() {
                @Override
                public void onResult(ConfirmDialog dialog, boolean approved) {
                    if (approved) {
                        removeCartItem(item);
                    } else {
                        callback.onDeleteCancelled();
                    }
                }
            });
        }
    }

    /**
     * onClick method for add more products text view.
     */
    public void addMoreProducts(View view) {
        // The host-return strategy needs a host activity name and throws when it is empty. The
        // other strategy opens the start screen on top of a cleared stack and closes this one. The
        // event is tracked on both non-throwing paths.
        if (getPIOConfig().getAddMoreProductsButtonStrategy() == AddMoreProductsButtonStrategy.RETURN_TO_HOST_ACTIVITY) {
            String hostAppActivity = getPIOConfig().getHostAppActivity();
            if (StringUtils.isNotEmpty(hostAppActivity)) {
                Intent intent = new Intent();
                // The host activity name must be fully qualified. It belongs to this app, so the
                // component takes this app's package, whatever package the class is declared in.
                intent.setComponent(new ComponentName(this, hostAppActivity));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                throw new RuntimeException("HostAppActivity not set. Set host app activity using PIOConfig.setHostAppActivity().");
            }
        } else {
            Intent intent = new Intent(this, ActivityLauncher.getStartScreenClass(getPIOConfig().getScreenVersion()));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("CLOSE_SIDE_MENU", true);
            intent.putExtra("CLEAN_START", true);
            startActivity(intent);

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }
        trackEvent("Add More Products");
    }

    @Override
    public void onEditItem(final CartItem item) {
        // The position is the index of the first cart entry equal to the item.
        editCartItem(getShoppingCart().getItems().indexOf(item));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 49154 &&
            resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.layout_coupon_entry).isShown()) {
            onClickPromoCodeCancel(null);
        } else {
            if (inRemoveMode) {
                onClickRemoveItemCancel(null);
                return;
            }

            if (getPIOConfig().isCloseWidgetFromShoppingCart()) {
                ActivityLauncher.returnToHostApp(this);
                return;
            }

            if (getIntent().hasExtra("REFERRAL")) {
                try {
                    // REFERRAL holds a class name; if the lookup or start throws, the remaining
                    // checks run as if the extra were absent.
                    Intent intent = new Intent(this, Class.forName(getIntent().getStringExtra("REFERRAL")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                } catch (Exception e) {
                    // Do nothing
                }
            }

            if (getPIOConfig().getJumpToScreen() == Screen.SHOPPING_CART) {
                // The configured back screen is opened on top of a cleared stack only for a direct
                // jump with a back screen set; otherwise the normal back is used.
                if (getPIOConfig().getNavigateBackScreen() != null && isDirectJump()) {
                    Intent intent = new Intent(this, getPIOConfig().getNavigateBackScreen().getScreenClass(getPIOConfig().getScreenVersion()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("CLOSE_SIDE_MENU", true);
                    intent.putExtra("CLEAN_START", true);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                } else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else {
                if (getPIOConfig().getProductIdFromApp() != -1) {
                    ActivityLauncher.returnToHostApp(this);
                    finish();
                } else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        }
    }

    /**
     * With empty input and at least one listed code, the listed codes are applied as they are.
     * Otherwise the input must add a new code, or the method returns after its toast; empty input
     * with no rows shows the empty-coupon toast and stops there.
     */
    public void onClickApplyCoupon(View view) {
        // With nothing typed, the coupons already listed are applied.
        boolean listedOnly = StringUtils.isEmpty(((EditText) findViewById(R.id.edittext_coupon)).getText().toString()) && !couponViews.isEmpty();
        if (!listedOnly && !addCouponFromInput(true)) {
            return;
        }

        ViewUtils.hideKeyboard(this, findViewById(R.id.edittext_coupon));

        List<String> coupons = new ArrayList<>(couponViews.keySet());
        // Empty entries are filtered from a copy, only to decide whether anything is left to
        // apply.
        ViewUtils.removeEmptyItems(coupons);

        if (ViewUtils.isNotEmpty(coupons)) {
            applyCoupons(true, new ArrayList<>(couponViews.keySet()));
        } else {
            Toast.makeText(this, R.string.enter_promo_code, Toast.LENGTH_SHORT).show();
        }

        trackEvent("Apply coupon(s)");
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCheckout(View view) {
        // An empty cart shows a toast instead of opening the shipping address screen.
        List items = getShoppingCart().getItems();
        if (items.size() > 0) {
            openShippingAddress();
        } else {
            Toast.makeText(getApplicationContext(), R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickPromoCode(View view) {
        toggleCouponEntry(true);
    }

    /**
     * Closing the panel saves the unapplied codes, then brings the label, discount visibility and
     * total back in line with the cart.
     */
    public void onClickPromoCodeCancel(View view) {
        toggleCouponEntry(false);
        updateCouponSummary();
        ViewUtils.hideKeyboard(this, findViewById(R.id.edittext_coupon));
    }

    /**
     * Switches the buttons and the adapter into remove mode together; onClickRemoveItemCancel
     * undoes both.
     */
    public void onClickRemoveItem(View view) {
        setRemoveMode(true);
        if (cartAdapter != null) {
            cartAdapter.enableRemoveMode();
        }
    }

    public void onClickRemoveItemCancel(View view) {
        setRemoveMode(false);
        if (cartAdapter != null) {
            cartAdapter.disableRemoveMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_cart);

        titleView = (TextView) findViewById(R.id.textview_screen_title);
        Integer titleDrawableId = getPIOConfig().getTitleBarVendorLogoOnScreen(Screen.SHOPPING_CART);
        if (titleDrawableId != null) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, titleDrawableId, 0);
        }

        if (getPIOConfig().isShownCheckoutProgress()) {
            ViewUtils.setupCheckoutProgress(this, R.id.view_dummy_title_separator, 1, 5);
        }

        couponsHolder = (ViewGroup) findViewById(R.id.viewgroup_coupons_holder);
        totalPriceLayout = findViewById(R.id.layout_total_price);
        addMoreNavView = findViewById(R.id.textview_add_more_products_nav);
        cartListView = (ListView) findViewById(R.id.listview_shopping_cart);
        checkoutButton = (TextView) findViewById(R.id.button_checkout);
        removeItemButton = (TextView) findViewById(R.id.button_remove_item);
        removeItemCancelButton = (TextView) findViewById(R.id.button_remove_item_cancel);
        promoCodeLabel = (TextView) findViewById(R.id.textview_promo_code);
        priceView = (TextViewNoOverlap) findViewById(R.id.textview_price);
        discountView = (TextView) findViewById(R.id.textview_discount);

        // The remove button starts hidden and is shown only in HIDDEN delete mode, where rows have
        // no delete control of their own.
        if (getPIOConfig().getShoppingCartDeleteMode() == ShoppingCartDeleteMode.HIDDEN) {
            ViewUtils.setVisible(true, removeItemButton);
        }

        if (getPIOConfig().isShownAddMoreProductsInShoppingCart()) {
            addMoreFooterView = layoutInflater.inflate(R.layout.item_add_more_products, cartListView, false);
            addMoreFooterView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    addMoreProducts(v);
                }
            });
            // When add-more may also appear in the navigation bar, the footer is attached later by
            // the fit check in refreshCartViews.
            if (!getPIOConfig().isShowAddMoreProductsInNavigationBar()) {
                cartListView.addFooterView(addMoreFooterView);
            }
        }

        if (getPIOConfig().isHideStatusBar()) {
            StatusBarUtils.hideStatusBar(this);
        }

        // The remove button's click is wired in code, so it goes through onClickRemoveItem like
        // the layout-wired handlers.
        removeItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRemoveItem(v);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fetch is cancelled on pause and restarted by fetchData on the next resume.
        ViewUtils.cancelTask(dataFetchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CartPriceRequest.reset();
        fetchData();
        ViewUtils.handleResume(this);

        if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes())) {
            promoCodeLabel.setText(R.string.coupon_savings_short);
            discountView.setVisibility(View.VISIBLE);
        } else {
            promoCodeLabel.setText(R.string.promo_code);
            discountView.setVisibility(View.GONE);
        }

        trackScreenView();
    }

    /**
     * Rebuilds every coupon row: first the cart's codes in sorted order, then saved codes still
     * within their day that are not in the cart. Empty entries are removed from the cart's own
     * list in place.
     */
    private void restoreCoupons() {
        couponsHolder.removeAllViews();
        couponViews.clear();
        List<String> coupons = getShoppingCart().getCouponCodes();
        if (ViewUtils.isNotEmpty(coupons)) {
            ViewUtils.removeEmptyItems(coupons);
            ArrayList<String> sortedCoupons = new ArrayList<>(coupons);
            Collections.sort(sortedCoupons);
            for (String coupon : sortedCoupons) {
                addCouponView(coupon);
            }
        }

        // Saved coupons are kept for one day
        SavedCoupons savedCoupons = SavedCoupons.fromJsonStr(getPreferences().getString("SAVED_COUPONS_DATA", null));
        if (savedCoupons != null && ViewUtils.isNotEmpty(savedCoupons.getCoupons()) &&
                savedCoupons.getSavedTime() + 86400000L > System.currentTimeMillis()) {
            if (coupons == null) {
                coupons = new ArrayList<>(0);
            }
            Iterator<String> iterator = savedCoupons.getCoupons().iterator();
            while (iterator.hasNext()) {
                String coupon = iterator.next();
                // Saved codes already in the cart are dropped from the saved list, and the trimmed
                // list is written back.
                if (!coupons.contains(coupon)) {
                    addCouponView(coupon);
                } else {
                    iterator.remove();
                }
            }
            getPreferences().edit().putString("SAVED_COUPONS_DATA", savedCoupons.toJsonStr()).apply();
        } else {
            getPreferences().edit().putString("SAVED_COUPONS_DATA", null).apply();
        }
        // Icons are restored from the last estimate, if there was one.
        if (priceEstimate != null) {
            updateCouponStatus(priceEstimate.getCoupons());
        }
    }

    /**
     * Every cart change is persisted through CartStore before the change notification goes out.
     */
    private void saveShoppingCart() {
        CartStore.save(this, getShoppingCart());
        notifyCartChangedIfNeeded();
    }

    /**
     * Same label rule as in onResume, plus the total redrawn with the current discount.
     */
    private void updateCouponSummary() {
        if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes())) {
            promoCodeLabel.setText(R.string.coupon_savings_short);
            discountView.setVisibility(View.VISIBLE);
        } else {
            promoCodeLabel.setText(R.string.promo_code);
            discountView.setVisibility(View.GONE);
        }
        showTotalPrice(getShoppingCart().getTotalWithDiscount());
    }

    /**
     * The delete button's tag gives the code. Its row and map entry are always removed. If the
     * code was stored in the cart, it is removed from the cart's own list and the rest are
     * re-applied silently; an empty remainder takes the clearing path of applyCoupons.
     */
    private View.OnClickListener removeCouponListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String coupon = view.getTag().toString();
            View couponView = couponViews.remove(coupon);
            ViewGroup couponsHolder = (ViewGroup) findViewById(R.id.viewgroup_coupons_holder);
            couponsHolder.removeView(couponView);
            if (getShoppingCart().getCouponCodes() != null) {
                if (getShoppingCart().getCouponCodes().remove(coupon)) {
                    applyCoupons(false, getShoppingCart().getCouponCodes());
                }
            }
        }
    };

}
