/*
 * Drives the checkout shipment review screen. On create it loads the chosen address and builds one
 * order item per cart item, in cart order. On resume it fetches shipping groups, plus a coupon
 * estimate when coupons exist, as one batch task, and then draws one section per group. Each
 * section links the cart items whose SKU the group lists to the order items at the same cart
 * index, and stamps the chosen ship option's id on them. Changing a method, removing a section or
 * placing the order reads and updates that shared state, and every price summary is recomputed
 * from the stamped ids.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Currency;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.PriceInfo;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.imageloader.MyImageView;
import print.io.piopublic.ProductType;

import unnamed.ActivityLauncher;
import unnamed.ConfirmDialog;
import unnamed.ViewUtils;
import unnamed.ConfirmationCallbacks;
import unnamed.AddressStore;
import unnamed.AnalyticsDispatcher;
import unnamed.Logger;
import unnamed.ImageUploadTask;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;
import unnamed.CartPriceRequest;
import unnamed.ChoiceDialogFragment;
import unnamed.ImageLoaderUtils;
import unnamed.BatchTask;
import unnamed.CartUpdateAction;
import unnamed.PriceFormatter;
import unnamed.MessageDialog;

public class ActivityShipmentReview extends ActivitySideMenu {

    private static final Logger log = new Logger(ActivityShipmentReview.class);

    /**
     * Set true only after shipping groups are fetched and drawn without error, so later resumes
     * skip the fetch; onNewIntent clears it to force a refetch.
     */
    private boolean dataLoaded;

    /**
     * Batch that groups the shipping prices request with the optional coupon estimate; it is
     * cancelled on pause and before each new fetch.
     */
    private BatchTask shippingPricesTask;

    /**
     * Written by the shipping prices callback and read in the batch's onSuccess, so it must be set
     * before that runs.
     */
    private ShippingPricesResponse shippingPricesResponse;
    private Address address;
    /**
     * One entry per cart item at the same index, built in onCreate; each carries the ship carrier
     * method id that price sums look up.
     */
    private List<OrderItem> orderItems;
    /**
     * Shipment groups from the shipping response; a ShipmentRow refers to one by its position in
     * this list.
     */
    private List<ShipItem> shipItems;
    private List<ShipmentRow> shipmentSections;

    private TextView itemsPriceView;
    private TextView shippingPriceView;
    private TextView taxPriceView;
    private TextView couponSavingsView;
    private TextView orderTotalView;

    private LinearLayout shipmentContainer;

    /**
     * A quarter of the screen width, used as the thumbnail size for cart item images.
     */
    private int itemImageSize;

    /**
     * Does nothing without coupon codes. Builds a fresh order list from the cart, with no ship
     * methods set, and asks for a price estimate. The batch task is passed as callback: from the
     * resume fetch it is the shipping prices batch, and from removeShipment it is null.
     */
    private void applyCouponDiscount(BatchTask callback) {
        if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes())) {
            List<CartItem> cartItems = getShoppingCart().getItems();
            List<OrderItem> orderItems = new ArrayList<>();
            for (CartItem cartItem : cartItems) {
                String sku = cartItem.getProductVariant().getSku();
                orderItems.add(new OrderItem(cartItem.getQuantity(), sku, cartItem.getTemplateName(), 1));
            }
            Order order = Order.createOrder(orderItems, getShoppingCart().getCouponCodes(), getSelectedCountry().getCode(), getSelectedCurrency().getCode(), getPIOConfig().isOrderTesting());
            ApiRequests.fetchPriceEstimate(order, callback, this, new ApiCallback<PriceEstimateResponse>() {
                @Override
                public void onResponse(PriceEstimateResponse response) {
                    // With no coupon saving in the response, the cart's discount keeps its
                    // previous value.
                    PriceInfo totalDiscount = response.getTotalCouponSaving();
                    if (totalDiscount != null) {
                        getShoppingCart().setDiscountAmount(totalDiscount.getPrice());
                        notifyCartChangedIfNeeded();
                    }
                    // With a callback, the summary is drawn later by buildShipmentSections once
                    // shipping prices load, so it is refreshed here only when called without one.
                    if (callback == null) {
                        showPriceSummary();
                    }
                }
            });
        }
    }

    /**
     * Re-checks coupons before a new ship option is applied. A FreeShipping coupon with any option
     * other than Standard asks the user to confirm dropping the coupon. A coupon that applies
     * otherwise updates the discount. A coupon that no longer applies is cleared. With no coupons,
     * the option is applied at once.
     */
    private void validateCouponForShipOption(final View view, final ShipmentRow row, final ShipOption shipOpt) {

        if (ViewUtils.isNotEmpty(getShoppingCart().getCouponCodes())) {

            // Uses the field orderItems, which still hold the previously chosen method ids,
            // because updateShipOptionView stamps the new id only afterwards.
            Order order = Order.createOrder(this.orderItems, getShoppingCart().getCouponCodes(), getSelectedCountry().getCode(), getSelectedCurrency().getCode(), getPIOConfig().isOrderTesting());
            ApiRequests.fetchPriceEstimate(order, null, this, new ApiCallback<PriceEstimateResponse>() {
                @Override
                public void onResponse(PriceEstimateResponse response) {
                    if (response.isHadCouponApply()) {
                        if (response.hasCouponType("FreeShipping") && !"Standard".equalsIgnoreCase(shipOpt.getName())) {
                            DialogUtils.showConfirmDialog(ActivityShipmentReview.this, getString(R.string.are_you_sure), new ConfirmationCallbacks.OnResultListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, boolean confirmed) {
                                    if (confirmed) {
                                        // On confirmation the discount, cart coupons and config
                                        // promo codes are all cleared before the new option is
                                        // shown; on cancel nothing changes and the button keeps
                                        // the old option.
                                        getShoppingCart().setDiscountAmount(0.0);
                                        getShoppingCart().setCouponCodes(null);
                                        notifyCartChangedIfNeeded();
                                        getPIOConfig().setPromoCodes(null);
                                        reloadConfigAndRefresh();
                                        updateShipOptionView(view, row, shipOpt);
                                    }
                                }
                            });
                            // Returns so the shared updateShipOptionView call below is skipped;
                            // the option is applied only from the dialog's confirm branch.
                            return;
                        } else {
                            getShoppingCart().setDiscountAmount(response.getTotalCouponSaving().getPrice());
                            notifyCartChangedIfNeeded();
                        }
                    } else {
                        // The coupon no longer applies, so it is dropped completely, the same way
                        // as the confirm path.
                        getShoppingCart().setDiscountAmount(0.0);
                        getShoppingCart().setCouponCodes(null);
                        notifyCartChangedIfNeeded();
                        getPIOConfig().setPromoCodes(null);
                        reloadConfigAndRefresh();
                    }
                    updateShipOptionView(view, row, shipOpt);
                }
            });
        } else {
            updateShipOptionView(view, row, shipOpt);
        }
    }

    /**
     * Removes the shipment's items from the cart and rebuilds the shipment list.
     */
    private void removeShipment(final ShipmentRow row) {
        // The cart items and their order items are removed together to keep the two lists aligned
        // by index, which addShipmentView relies on when it rebuilds the sections.
        this.getShoppingCart().getItems().removeAll(row.cartItems);
        notifyCartChangedIfNeeded();
        ViewUtils.runInBackground(new CartUpdateAction(this));
        this.orderItems.removeAll(row.orderItems);
        // remove takes an int here, so this removes by position. Rows built earlier hold positions
        // that are now stale, which is why every section is rebuilt below with fresh indices and
        // numbering.
        this.shipItems.remove(row.shipItemIndex);
        shipmentContainer.removeAllViews();
        shipmentSections = new ArrayList<>();
        int shipItemCount = this.shipItems.size();
        for (int i = 0; i < shipItemCount; i++) {
            addShipmentView(this.shipItems.get(i), i, shipItemCount);
        }
        // Re-estimates the coupon saving for the smaller cart. With a null callback the estimate
        // redraws the summary itself when it returns.
        applyCouponDiscount(null);
        List<CartItem> cartItemList = getShoppingCart().getItems();
        // An empty cart leaves nothing to review, so the screen returns to the start screen,
        // clearing the activities above it.
        if (cartItemList.isEmpty()) {
            // this is the only shipment group, user is removing all the items from the cart...
            Intent intent = new Intent(this, ActivityLauncher.getStartScreenClass(getPIOConfig().getScreenVersion()));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        } else {
            showPriceSummary();
            // Otherwise prices are redrawn with the current discount, and the remaining cart and
            // order items are handed to the upload request.
            CartPriceRequest.startUpload(new ImageUploadTask(getApplicationContext(), getShoppingCart().getItems(), this.orderItems));
        }
    }

    /**
     * Inflates one shipment section, titled for example "2 of 3" from index 1 and size 3, and
     * shows the group's default ship option and its price. It then collects, into a new
     * ShipmentRow, every cart item whose SKU the group lists.
     */
    private void addShipmentView(ShipItem shipItem, int shipItemIndex, int size) {
        View shipItemView = layoutInflater.inflate(R.layout.list_item_shipment_review, shipmentContainer, false);
        View removeButton = shipItemView.findViewById(R.id.button_remove_items);
        Button shippingMethodButton = (Button) shipItemView.findViewById(R.id.button_shipping_method);
        LinearLayout elementContainer = (LinearLayout) shipItemView.findViewById(R.id.elements_container);
        TextView nameTextView = (TextView) shipItemView.findViewById(R.id.textview_name);
        TextView shippingCostView = (TextView) shipItemView.findViewById(R.id.textview_ship_cost_value);
        nameTextView.setText(getResources().getString(R.string.shipment_1s_of_2s, (shipItemIndex + 1), size));
        ShipOption selectedOption = ShipOption.findDefaultOption(shipItem.getShipOptions());
        // The method button appears only when there is a real choice; with a single option it is
        // hidden.
        if (shipItem.getShipOptions().size() > 1) {
            shippingMethodButton.setText(selectedOption.getName());
            shippingMethodButton.setTag(shipItemIndex);
        } else {
            ViewUtils.setVisible(false, shippingMethodButton);
        }
        shippingCostView.setText(selectedOption.getPrice().getFormattedPrice());
        ShipmentRow shipmentRow = new ShipmentRow(shipItemIndex, shippingCostView);
        // For each listed SKU the whole cart is scanned, so every cart item with that SKU joins
        // the row. For example, SKUs [A] with cart [A, B, A] take cart indices 0 and 2, and order
        // items 0 and 2 get the default option's id.
        for (String sku : shipItem.getSkus()) {
            for (int index = 0; index < this.getShoppingCart().getItems().size(); index++) {
                CartItem cartItem = getShoppingCart().getItems().get(index);
                if (sku.equals(cartItem.getProductVariant().getSku())) {
                    View itemView = layoutInflater.inflate(R.layout.list_item_shipment_review_cart_item, elementContainer, false);
                    MyImageView cartItemImageView = (MyImageView) itemView.findViewById(R.id.imageview_shopping_cart);
                    TextView productNameView = (TextView) itemView.findViewById(R.id.textview_item_name);
                    ImageLoaderUtils.load(this, cartItem.getProductImage(), cartItemImageView, 0, itemImageSize, null);
                    productNameView.setSingleLine();
                    productNameView.setText(cartItem.getProductName());
                    itemView.setPadding(0, 5, 0, 5);
                    itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    elementContainer.addView(itemView);
                    shipmentRow.cartItems.add(cartItem);
                    // Uses the cart index to pick the order item, which holds only while
                    // orderItems mirrors the cart order.
                    shipmentRow.orderItems.add(orderItems.get(index));
                    orderItems.get(index).setShipCarrierMethodId(selectedOption.getId());
                }
            }
        }
        shipmentSections.add(shipmentRow);
        // The button's tag ends as the row itself, which onClickChangeShippingMethod casts back
        // from the clicked view.
        shippingMethodButton.setTag(shipmentRow);
        if (removeButton != null) {
            removeButton.setTag(shipmentRow);
        }
        shipmentContainer.addView(shipItemView);
    }

    /**
     * Shows the option on the button and the row, and stamps its id on each of the row's order
     * items. The stamping must come before showPriceSummary, since sumShippingPrices reads those
     * ids.
     */
    private void updateShipOptionView(View view, ShipmentRow row, ShipOption shipOpt) {
        ((Button) view).setText(shipOpt.getName());
        row.priceView.setText(shipOpt.getPrice().getFormattedPrice());
        for (final OrderItem orderItem : row.orderItems) {
            orderItem.setShipCarrierMethodId(shipOpt.getId());
        }
        showPriceSummary();
    }

    @Override
    public String getScreenName() {
        return "Shipment Review";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A placed order closes the review too and passes RESULT_OK on.
        if (requestCode == 49154 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Opens a single-choice dialog listing the ship options of the clicked row's group. Choosing
     * one records an analytics event, then routes through coupon validation before the option is
     * applied; cancelling leaves everything unchanged.
     */
    public void onClickChangeShippingMethod(final View view) {
        final ShipmentRow row = (ShipmentRow) view.getTag();
        final ChoiceDialogFragment< ShipOption > dialog = new ChoiceDialogFragment< ShipOption >();
        dialog.setTitle(getString(R.string.choose_shipping_method));
        dialog.setItems(shipItems.get(row.shipItemIndex).getShipOptions());
        dialog.setViewFactory(new ChoiceDialogFragment.ViewFactory() {
            @Override
            public View createView(LayoutInflater layoutInflater, ViewGroup container, Object item) {
                return createOptionView(layoutInflater, container, (ShipOption) item);
            }

            public View createOptionView(LayoutInflater layoutInflater, ViewGroup container, ShipOption item) {
                View optionView = layoutInflater.inflate(R.layout.item_dialog_single_choice, container, false);
                ((TextView) optionView.findViewById(R.id.item_text)).setText(item.getName());
                return optionView;
            }

            @Override
            public View createSeparatorView(LayoutInflater layoutInflater, ViewGroup container) {
                return layoutInflater.inflate(R.layout.item_dialog_separator, container, false);
            }
        });
        dialog.setListener(new ChoiceDialogFragment.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, Object item) {
                onOptionChosen(index, (ShipOption) item);
            }

            @Override
            public void onSelectionCanceled() {
            }

            public void onOptionChosen(int index, ShipOption item) {
                // The product type comes from the row's first cart item, so the row must hold at
                // least one item.
                AnalyticsDispatcher.trackEvent(ActivityShipmentReview.this, ProductType.getProductType(row.cartItems.get(0).getProductId(), getPIOConfig().isLiveApplication()).name(), "Shipment method changed", item.getName());
                validateCouponForShipOption(view, row, item);
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), ChoiceDialogFragment.class.getName());
    }

    public void onClickHelp(View view) {
        DialogUtils.showMessage(this, getString(R.string.pop_up_shipment_review_page));
    }

    /**
     * Places the order only with a non-empty cart. The ship info total is shipping plus the
     * discounted cart total: for example 5.00 shipping and 20.00 discounted items give 25.00. The
     * order items, with their chosen method ids, are passed on through CartPriceRequest's static
     * field.
     */
    public void onClickPlaceOrder(View view) {
        if (getShoppingCart().getItems().size() > 0) {
            double shippingPrice = sumShippingPrices();
            ShipInfo shipInfo = new ShipInfo();
            shipInfo.setShipToAddress(address);
            shipInfo.setShippingPrice(shippingPrice);
            shipInfo.setTotal(0.0 + (shippingPrice + getShoppingCart().getTotalWithDiscount()));
            CartPriceRequest.orderItems = orderItems;
            Intent intent = new Intent(this, ActivityPaymentMethod.class);
            intent.putExtra("SHIP_INFO", shipInfo);
            // This request code is the one onActivityResult checks to close this screen after
            // payment succeeds.
            startActivityForResult(intent, 49154);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Toast.makeText(this, R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation, then records the row's shipping price text and item count before
     * removeShipment changes the cart.
     */
    public void onClickRemoveItems(View view) {
        final ShipmentRow row = (ShipmentRow) view.getTag();
        DialogUtils.showConfirmDialog(this, getString(R.string.are_you_sure), new ConfirmationCallbacks.OnResultListener() {
            @Override
            public void onResult(ConfirmDialog dialog, boolean confirmed) {
                if (confirmed) {
                    AnalyticsDispatcher.trackEvent(ActivityShipmentReview.this, ProductType.getProductType(row.cartItems.get(0).getProductId(), getPIOConfig().isLiveApplication()).name(), "Shipment review item deleted", row.priceView.getText().toString(), row.cartItems.size());
                    removeShipment(row);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_review);
        if (getPIOConfig().isShownCheckoutProgress()) {
            // Shows the checkout progress bar only when the config enables it.
            ViewUtils.setupCheckoutProgress(this, R.id.view_dummy_title_separator, 3, 5);
        }
        itemImageSize = ViewUtils.getScreenWidth(this) / 4;
        itemsPriceView = (TextView) findViewById(R.id.textview_items_price);
        shippingPriceView = (TextView) findViewById(R.id.textview_shipping_and_handling_price);
        taxPriceView = (TextView) findViewById(R.id.textview_tax_price);
        couponSavingsView = (TextView) findViewById(R.id.textview_coupon_savings);
        orderTotalView = (TextView) findViewById(R.id.textview_order_total_price);
        shipmentContainer = (LinearLayout) findViewById(R.id.shipment_review_container);
        // The address is chosen by its index in the stored list, defaulting to 0. An index that is
        // negative or past the end, or a missing list, closes the screen.
        int addressIndex = getIntent().getIntExtra("CHOSEN_ADDRESS", 0);
        List<Address> addresses = AddressStore.load(this);
        if (addresses != null && addresses.size() > addressIndex && addressIndex >= 0) {
            address = addresses.get(addressIndex);
        } else {
            log.info("Failed getting address.");
            // finish() only schedules closing, so the rest of onCreate still runs and builds the
            // order items.
            finish();
        }
        // Order items start without a ship method; addShipmentView stamps each one with its
        // group's default option when the sections are drawn.
        orderItems = new ArrayList<>(getShoppingCart().getItems().size());
        for (final CartItem cartItem : getShoppingCart().getItems()) {
            final OrderItem orderItem = new OrderItem(cartItem.getQuantity(), cartItem.getProductVariant().getSku(), cartItem.getTemplateName());
            orderItems.add(orderItem);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag makes the following onResume fetch shipping prices again for the new
        // intent.
        dataLoaded = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops an in-flight batch so its callbacks do not run against a paused screen.
        ViewUtils.cancelTask(shippingPricesTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchShippingPricesIfNeeded();
        trackScreenView();
    }

    /**
     * Skips the fetch once data is loaded. Otherwise it cancels any previous batch, then creates a
     * new one and attaches both the shipping prices request and the coupon estimate to it before
     * starting it. If country and currency cannot be loaded, an error dialog is shown, but only
     * while the screen is resumed.
     */
    private void fetchShippingPricesIfNeeded() {
        if (dataLoaded) {
            return;
        }
        ViewUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                showProgress();
                ViewUtils.cancelTask(ActivityShipmentReview.this.shippingPricesTask);
                if (!ActivityShipmentReview.this.loadCountryAndCurrency()) {
                    hideProgress();
                    if (isResumed()) {
                        DialogUtils.showErrorDialog(ActivityShipmentReview.this);
                    }
                    return;
                }
                // The task must be assigned before the requests below are created, because both
                // receive it as their batch.
                ActivityShipmentReview.this.shippingPricesTask = new BatchTask(ActivityShipmentReview.this) {
                    @Override
                    public void onSuccess() {
                        // A server-reported error shows only the first error message and closes
                        // the screen when the dialog is dismissed.
                        if (ActivityShipmentReview.this.shippingPricesResponse.isHadError()) {
                            DialogUtils.showMessage(ActivityShipmentReview.this, shippingPricesResponse.getErrors().get(0).getErrorMessage(), new MessageDialog.DialogListener() {
                                @Override
                                public void onDialogClosed(boolean confirmed) {
                                    ActivityShipmentReview.this.finish();
                                }
                            });
                            return;
                        }
                        // sanity check
                        ActivityShipmentReview.this.shipItems = ActivityShipmentReview.this.shippingPricesResponse.getResult();
                        // A null entry means part of the batch call came back empty; an error is
                        // shown but dataLoaded stays false so the next resume retries.
                        if (ViewUtils.removeNulls(shipItems)) {
                            DialogUtils.showErrorDialog(ActivityShipmentReview.this);
                            log.warn("Something was not fetched by batch API call.");
                            return;
                        }
                        log.info("Data fetched successfully.");
                        dataLoaded = true;
                        buildShipmentSections();
                    }

                    @Override
                    public void onFailure() {
                        // Any failure of the batch closes the screen.
                        ActivityShipmentReview.this.finish();
                    }
                };
                ApiRequests.fetchShippingPrices(ShippingPricesRequest.create(getShoppingCart().getItems(), address, getSelectedCurrency().getCode(), ActivityShipmentReview.this.getLanguageCode()), ActivityShipmentReview.this.shippingPricesTask, ActivityShipmentReview.this, new ApiCallback<ShippingPricesResponse>() {
                    @Override
                    public void onResponse(ShippingPricesResponse response) {
                        ActivityShipmentReview.this.shippingPricesResponse = response;
                    }
                });
                // Joins the coupon estimate to the same batch, so onSuccess sees the discount it
                // sets. With no coupon codes, only the shipping request is in the batch.
                applyCouponDiscount(ActivityShipmentReview.this.shippingPricesTask);
                // Started only after both requests are attached to the task.
                ActivityShipmentReview.this.shippingPricesTask.start();
                hideProgress();
            }
        });
    }

    /**
     * Builds one section per shipment, or closes the screen when some items can no longer be shipped.
     */
    private void buildShipmentSections() {
        shipmentContainer.removeAllViews();

        // During the resume, check if any items were not available to get new shipping methods and show a popup to finish activity
        List<String> skusNotAvailableAnymore = new ArrayList<>();
        for (ShipItem shipItem : shipItems) {
            List<ShipOption> shipOptions = shipItem.getShipOptions();
            if (null != shipOptions && shipOptions.isEmpty()) {
                for (String sku : shipItem.getSkus()) {
                    if (!skusNotAvailableAnymore.contains(sku)) {
                        skusNotAvailableAnymore.add(sku);
                    }
                }
            }
        }
        if (!skusNotAvailableAnymore.isEmpty()) {
            // Names are added once each and comma-joined: for example Mug, Mug and Poster give
            // "Mug,Poster" after the trailing comma is dropped.
            StringBuilder productNamesNotAvailableAnymore = new StringBuilder();
            List<CartItem> cartItemList = getShoppingCart().getItems();
            for (CartItem cartItem : cartItemList) {
                if (skusNotAvailableAnymore.contains(cartItem.getProductVariant().getSku())) {
                    if (!productNamesNotAvailableAnymore.toString().contains(cartItem.getProductName())) {
                        productNamesNotAvailableAnymore.append(cartItem.getProductName());
                        productNamesNotAvailableAnymore.append(",");
                    }
                }
            }
            if (productNamesNotAvailableAnymore.length() > 0) {
                productNamesNotAvailableAnymore.deleteCharAt(productNamesNotAvailableAnymore.length() - 1); // Drop last comma
            }
            // The screen closes after the message, so no sections are drawn while any item is
            // unshippable.
            DialogUtils.showMessage(this, getString(R.string.shipping_price_error, productNamesNotAvailableAnymore.toString()), new MessageDialog.DialogListener() {
                @Override
                public void onDialogClosed(boolean confirmed) {
                    finish();
                }
            });
        } else {
            // The row list is recreated before addShipmentView fills it, so sums never count rows
            // from an earlier build.
            shipmentSections = new ArrayList<>();
            int shipItemCount = this.shipItems.size();
            for (int i = 0; i < shipItemCount; i++) {
                addShipmentView(this.shipItems.get(i), i, shipItemCount);
            }
            showPriceSummary();
        }
    }

    /**
     * Sums the prices of the ship options chosen for all shipments.
     */
    private double sumShippingPrices() {
        double totalShippingPrice = 0.0;
        if (shipItems.size() == 1 && orderItems.size() == 1) {
            totalShippingPrice = ShipOption.findById(shipItems.get(0).getShipOptions(), orderItems.get(0).getShipCarrierMethodId()).getPrice().getPrice();
        } else {
            for (ShipmentRow shipmentRow : shipmentSections) {
                // For example, two rows whose chosen options cost 4.99 and 9.99 sum to 14.98. Each
                // row needs at least one order item for this to work.
                totalShippingPrice += ShipOption.findById(shipItems.get(shipmentRow.shipItemIndex).getShipOptions(), shipmentRow.orderItems.get(0).getShipCarrierMethodId()).getPrice().getPrice();
            }
        }
        return totalShippingPrice;
    }

    /**
     * Shows the items, shipping, tax, coupon savings and order total prices.
     */
    private void showPriceSummary() {
        double shippingPriceTotal = sumShippingPrices();
        double itemsTotal = getShoppingCart().getTotal();
        double discountTotal = getShoppingCart().getDiscountAmount();
        // Starts as the full order cost. For example, items 20 and shipping 5 give 25. A discount
        // of 10 gives a total of 15 with 10 shown as savings, while a discount of 30 gives a total
        // of 0 with 25 shown.
        double shownSavings = shippingPriceTotal + (0.0 + itemsTotal);
        double orderTotal = Math.max(0.0, shownSavings - discountTotal);
        // a discount that covers the whole order shows only the order's cost as savings
        if (orderTotal != 0.0) {
            shownSavings = discountTotal;
        }
        Currency currency = getSelectedCurrency();
        itemsPriceView.setText(PriceFormatter.formatForCurrency(currency, itemsTotal));
        shippingPriceView.setText(PriceFormatter.formatForCurrency(currency, shippingPriceTotal));
        taxPriceView.setText(PriceFormatter.formatForCurrency(currency, 0.0));
        if (discountTotal != 0.0) {
            couponSavingsView.setText('-' + PriceFormatter.formatForCurrency(currency, shownSavings));
            findViewById(R.id.layout_coupon_savings).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_coupon_savings).setVisibility(View.GONE);
        }
        orderTotalView.setText(PriceFormatter.formatForCurrency(currency, orderTotal));
    }

    /**
     * One per drawn section, kept in shipmentSections and set as the tag of its method and remove
     * buttons. It holds the group's position in shipItems as of the last rebuild, the text view
     * showing its shipping cost, and the cart and order items that addShipmentView gathered for
     * the group.
     */
    class ShipmentRow {
        int shipItemIndex;
        TextView priceView;
        List<CartItem> cartItems;
        List<OrderItem> orderItems;

        public ShipmentRow(int shipItemIndexParam, TextView priceViewParam) {
            shipItemIndex = shipItemIndexParam;
            priceView = priceViewParam;
            orderItems = new ArrayList<>();
            cartItems = new ArrayList<>();
        }
    }
}
