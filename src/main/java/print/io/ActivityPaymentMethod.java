/*
 * Reads the ShipInfo passed in the intent, shows its total in the selected currency, and offers
 * one button per enabled payment option. Both buttons go through pay, which charges once and keeps
 * the transaction id, and then placeOrder. placeOrder runs the image upload as a background task
 * and then calls sendOrder on the main thread, which sends the order with that id. The order items
 * come from the shared CartPriceRequest.orderItems, which is cleared after success.
 */
package print.io;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import billing.BillingService;

import print.io.analytics.EventConstants;
import print.io.beans.OrderInfo;
import print.io.beans.ShipInfo;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.piopublic.PaymentOption;

import unnamed.AnalyticsDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.CartPriceRequest;
import unnamed.CartStore;
import unnamed.MessageDialog;
import unnamed.DialogUtils;
import unnamed.ImageUploadTask;
import unnamed.OrderStore;
import unnamed.PriceFormatter;
import unnamed.ViewUtils;

/**
 * Checkout step: offers the config's payment options and charges the order total through the
 * billing service. Only a paid charge places the order: the images are uploaded, the order is sent,
 * stored as the last order and the cart is emptied; the screen then closes with RESULT_OK.
 */
public class ActivityPaymentMethod extends ActivitySideMenu {

    /**
     * Set in onCreate from the SHIP_INFO extra. Both onResume and the charge read its total, so
     * the extra must be present.
     */
    private ShipInfo shipInfo;
    /**
     * Null until a charge succeeds, then kept for the rest of this screen's life, so another
     * attempt to place the order reuses the same charge.
     */
    private String transactionId;

    @Override
    public String getScreenName() {
        return EventConstants.Screens.PAYMENT_METHOD;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        if (getPIOConfig().isShownCheckoutProgress()) {
            ViewUtils.setupCheckoutProgress(this, R.id.view_dummy_title_separator, 4, 5);
        }
        shipInfo = (ShipInfo) getIntent().getSerializableExtra("SHIP_INFO");
        List<PaymentOption> options = getPIOConfig().getPaymentOptions();
        // Each pay button is visible only if its option is in the config's list; by default the
        // list holds every option.
        ViewUtils.setVisible(options.contains(PaymentOption.CREDIT_CARD), findViewById(R.id.button_pay_credit_card));
        ViewUtils.setVisible(options.contains(PaymentOption.PAYPAL), findViewById(R.id.button_pay_paypal));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.textview_order_total)).setText(PriceFormatter.formatForCurrency(getSelectedCurrency(), shipInfo.getTotal()));
        trackScreenView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickPayWithCreditCard(View view) {
        trackEvent(EventConstants.Buttons.PAY_WITH_CREDIT_CARD);
        pay(PaymentOption.CREDIT_CARD);
    }

    public void onClickPayWithPayPal(View view) {
        trackEvent(EventConstants.Buttons.PAY_WITH_PAYPAL);
        pay(PaymentOption.PAYPAL);
    }

    private void pay(PaymentOption option) {
        // A charge that was paid is not repeated when sending its order is tried again.
        if (transactionId == null) {
            // The charge is made with the option's enum constant name, the ShipInfo total and the
            // selected currency's code.
            BillingService.Result payment = BillingService.charge(option.name(), shipInfo.getTotal(), getSelectedCurrency().getCode());
            if (!payment.paid) {
                // A charge that is not paid shows the billing service's message and stops.
                // transactionId stays null, so the next tap charges again.
                DialogUtils.showMessage(this, payment.message);
                return;
            }
            transactionId = payment.transactionId;
        }
        placeOrder();
    }

    /**
     * Uploads the images in the background, as the order's image upload, then sends the order.
     */
    private void placeOrder() {
        // Read into a final local before the background work starts, so the upload and the later
        // send use the same list even if the shared field is replaced meanwhile.
        final List<OrderItem> orderItems = CartPriceRequest.orderItems;
        final ShoppingCart cart = getShoppingCart();
        showProgress();
        CartPriceRequest.startUpload(new Runnable() {
            @Override
            public void run() {
                new ImageUploadTask(getApplicationContext(), cart.getItems(), orderItems).run();
                hideProgress();
                // If the thread was interrupted during the upload, the order is not sent, although
                // the progress is still hidden.
                if (!Thread.currentThread().isInterrupted()) {
                    ViewUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main thread, where sendOrder reads the activity's
                            // cart, country and currency and shows dialogs.
                            sendOrder(orderItems);
                        }
                    });
                }
            }
        });
    }

    private void sendOrder(List<OrderItem> orderItems) {
        Order order = Order.createOrder(orderItems, getShoppingCart().getCouponCodes(), getSelectedCountry().getCode(), getSelectedCurrency().getCode(), getPIOConfig().isOrderTesting());
        order.setShipToAddress(shipInfo.getShipToAddress());
        order.setTransactionId(transactionId);
        ApiRequests.placeOrder(order, null, this, new ApiCallback<OrderInfo>() {
            @Override
            public void onResponse(OrderInfo orderInfo) {
                OrderStore.save(ActivityPaymentMethod.this, orderInfo);
                AnalyticsDispatcher.trackTransaction(ActivityPaymentMethod.this, orderInfo.getOrderId(), shipInfo.getTotal(), getSelectedCurrency().getCode(), getShoppingCart().getCouponCodes());
                CartStore.save(ActivityPaymentMethod.this, new ShoppingCart());
                notifyCartChangedIfNeeded();
                // Cleared only after a successful send, so a failed send keeps the items for
                // another try.
                CartPriceRequest.orderItems = null;
                AnalyticsDispatcher.trackScreen(ActivityPaymentMethod.this, EventConstants.Screens.ORDER_COMPLETED);
                DialogUtils.showMessage(ActivityPaymentMethod.this, getString(R.string.order_completed, orderInfo.getOrderId()), new MessageDialog.DialogListener() {
                    @Override
                    public void onDialogClosed(boolean cancelled) {
                        // Runs however the dialog is closed, cancelled or not, so a placed order
                        // always ends the screen with RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure() {
                // The charge is kept, so pressing a pay button again goes straight to placeOrder
                // without a new charge.
                DialogUtils.showMessage(ActivityPaymentMethod.this, getString(R.string.order_failed));
            }
        });
    }
}
