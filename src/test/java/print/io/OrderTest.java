/*
 * Drives checkout end to end under Robolectric. A cart opened with test items goes through the
 * saved-address screen, the shipment review and the payment screen, each reached by handing the
 * previous screen to next. The static helpers build on one another (addresses, review, payment,
 * placeOrder), so a test can start at any step and reuse the same path. Payment success is
 * switched with BillingService.setPaid, and the String that answer returns is compared with each
 * dialog's expected message. tearDown wipes the process's static state so that configs, carts and
 * the paid flag don't carry over between tests.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.CartTest.*;
import static print.io.TestSupport.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.BillingService;
import print.io.beans.GenericPhoto;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.productvariants.Address;
import print.io.piopublic.PaymentOption;
import unnamed.AddressStore;
import unnamed.ChoiceDialogFragment;

/** Native graphics: text is measured at its size, as TextViewNoOverlap's fitting of the totals needs. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Fixed shipping address in which only the country varies. The country decides which products
     * can ship, as with DE and the canvas in shippingRules, and it is what the placed order
     * reports as ShipToAddress.
     */
    static Address address(String country) {
        Address address = new Address();
        address.setName("Ann Lee");
        address.setLine1("1 Main St");
        address.setCity("Springfield");
        address.setPostalCode("12345");
        address.setCountryCode(country);
        return address;
    }

    /** From the cart through checkout to the saved address's screen. */
    static ActivityChooseShippingAddress addresses(ActivityShoppingCart cart, String country) throws Exception {
        // The address is stored before checkout is clicked, so the address screen has exactly one
        // row, at position 0, which review then taps.
        AddressStore.save(cart, new ArrayList<>(Arrays.asList(address(country))));
        cart.findViewById(R.id.button_checkout).performClick();
        return next(cart, ActivityChooseShippingAddress.class);
    }

    /**
     * Taps the first saved address, then waits until either a shipment row exists or an alert is
     * showing. The alert branch lets the unshippable-address case in shippingRules return with
     * zero shipments instead of waiting for rows that never come.
     */
    static ActivityShipmentReview review(ActivityChooseShippingAddress addresses) throws Exception {
        ((ListView) addresses.findViewById(R.id.listview_addresses)).performItemClick(null, 0, 0);
        ActivityShipmentReview review = next(addresses, ActivityShipmentReview.class);
        waitFor(() -> shipments(review).getChildCount() > 0
                || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return review;
    }

    static ActivityShipmentReview review(ActivityShoppingCart cart, String country) throws Exception {
        return review(addresses(cart, country));
    }

    /**
     * Holds one child view per shipment, in the order of the "Shipment n of m" numbering asserted
     * in the first test.
     */
    static ViewGroup shipments(Activity review) {
        return (ViewGroup) review.findViewById(R.id.shipment_review_container);
    }

    /** Picks the option at the index in the shipment's shipping method dialog. */
    static void chooseMethod(ActivityShipmentReview review, int shipment, int option) throws Exception {
        shipments(review).getChildAt(shipment).findViewById(R.id.button_shipping_method).performClick();
        waitFor(() -> true);
        ChoiceDialogFragment<?> dialog = (ChoiceDialogFragment<?>) review.getSupportFragmentManager().findFragmentByTag(ChoiceDialogFragment.class.getName());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.dialog_title).getVisibility());
        // The total is read before the click so that the wait below can tell a repriced order from
        // an unchanged one.
        String total = text(review, R.id.textview_order_total_price);
        // Clearing the last alert lets the wait also end on a fresh dialog raised by the choice,
        // such as the confirmation in shippingRules, without being fooled by an older alert. The
        // click goes to child 2*option of the content list, so option 1 is child 2.
        ShadowAlertDialog.reset();
        ((ViewGroup) dialog.getView().findViewById(R.id.layout_content_items)).getChildAt(2 * option).performClick();
        waitFor(() -> !text(review, R.id.textview_order_total_price).equals(total) || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /**
     * onClickPlaceOrder is called with a null View, so it must not depend on its argument.
     */
    static ActivityPaymentMethod payment(ActivityShipmentReview review) throws Exception {
        review.onClickPlaceOrder(null);
        return next(review, ActivityPaymentMethod.class);
    }

    /** A mug with a photo from the phone in its image layer. */
    static CartItem mugWithPhoto(PIOConfig config) throws Exception {
        // Product 47 as one mug at 14.99. Its customized product needs at least one space with an
        // image layer, since the lookup below takes index 0 of each.
        CartItem mug = item(config, 47, "MUG-11OZ", 1, 14.99);
        // A small temp file is written so that the photo path names an existing file; the placed
        // order then carries an image URL for it, as aPaidOrderIsPlacedAndTheCartEmptied checks.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        LayerImageContainer container = new LayerImageContainer();
        container.photoData = new GenericPhoto(photo.getPath(), photo.getPath(), 640, 480, false, 0, 0);
        mug.getCustomizeProduct().getSpaces().get(0).getLayers(Layer.LayerType.IMAGE).get(0).setContainer(container);
        return mug;
    }

    /** Goes through checkout to a paid order; returns the payment screen once the order is placed. */
    static ActivityPaymentMethod placeOrder(PIOConfig config, CartItem... items) throws Exception {
        // Always ships to US and pays by credit card. The wait ends on the first alert, which is
        // left open for the caller to answer.
        ActivityPaymentMethod payment = payment(review(openCart(config, items), "US"));
        BillingService.setPaid(true);
        payment.findViewById(R.id.button_pay_credit_card).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return payment;
    }

    /** Starts the SDK again on its start screen and opens a side menu entry. */
    static <T extends Activity> T sideMenu(PIOConfig config, int button, Class<T> screen) throws Exception {
        // Clearing the jump-to screen makes the start show the products screen, whose side menu
        // buttons are clicked below.
        config.setJumpToScreen(null);
        Activity host = host(config);
        PIO.start(host);
        ActivityProducts products = next(next(host, PIOActivity.class), ActivityProducts.class);
        products.findViewById(button).performClick();
        return next(products, screen);
    }

    @After
    public void tearDown() throws Exception {
        // Resets the paid flag, waits for background work and drops the config and cart held in
        // memory, so each test begins unpaid and from storage.
        PIOTest.loseProcessState();
    }

    @Test
    public void shipmentReviewGroupsItemsWithTheirShippingMethods() throws Exception {
        PIOConfig config = config();
        // Two mug sizes and ten prints make two shipments: the mugs together (two elements) and
        // the prints alone. Items are 2 × 14.99 + 17.99 + 10 × 0.99 = 29.98 + 17.99 + 9.90 =
        // 57.87. Shipping is 6.99 + 13.99 = 20.98, and the total is 78.85.
        ActivityShipmentReview review = review(openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99),
                item(config, 47, "MUG-15OZ", 1, 17.99), item(config, 57, "PRINT-4X6-GL", 10, 0.99)), "US");
        ViewGroup shipments = shipments(review);
        assertEquals(2, shipments.getChildCount());
        View mugs = shipments.getChildAt(0);
        assertEquals("Shipment 1 of 2", text(mugs, R.id.textview_name));
        assertEquals(2, ((ViewGroup) mugs.findViewById(R.id.elements_container)).getChildCount());
        assertEquals("Standard", text(mugs, R.id.button_shipping_method));
        assertEquals("$6.99", text(mugs, R.id.textview_ship_cost_value));
        assertEquals("$13.99", text(shipments.getChildAt(1), R.id.textview_ship_cost_value));
        assertEquals("$57.87", text(review, R.id.textview_items_price));
        assertEquals("$20.98", text(review, R.id.textview_shipping_and_handling_price));
        assertEquals("$78.85", text(review, R.id.textview_order_total_price));

        // Switching the mug shipment to Express replaces 6.99 with 19.99: 78.85 − 6.99 + 19.99 =
        // 91.85.
        chooseMethod(review, 0, 1);
        assertEquals("Express", text(mugs, R.id.button_shipping_method));
        assertEquals("$19.99", text(mugs, R.id.textview_ship_cost_value));
        assertEquals("$91.85", text(review, R.id.textview_order_total_price));

        // Declining the confirmation keeps all three cart items. Confirming removes the prints
        // shipment, leaving the mugs at 29.98 + 17.99 = 47.97.
        shipments.getChildAt(1).findViewById(R.id.button_remove_items).performClick();
        assertEquals("Are you sure?", answer(false));
        assertEquals(3, PIO.getShoppingCart(review).getItems().size());
        shipments.getChildAt(1).findViewById(R.id.button_remove_items).performClick();
        answer(true);
        assertEquals(1, shipments.getChildCount());
        assertEquals(2, PIO.getShoppingCart(review).getItems().size());
        assertEquals("$47.97", text(review, R.id.textview_items_price));

        // Removing the last shipment empties the cart and closes the review, which moves on to the
        // products screen.
        shipments.getChildAt(0).findViewById(R.id.button_remove_items).performClick();
        answer(true);
        assertTrue(PIO.getShoppingCart(review).getItems().isEmpty());
        assertTrue(review.isFinishing());
        next(review, ActivityProducts.class);
    }

    @Test
    public void aDeclinedPaymentSaysSoAndKeepsTheCart() throws Exception {
        PIOConfig config = config();
        // Two mugs give 29.98 for items plus 5.99 shipping, 35.97 in all; that total travels to
        // the payment screen in SHIP_INFO and is shown there. The paid flag is false after
        // tearDown, so this credit card payment is declined.
        ActivityPaymentMethod payment = payment(review(openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99)), "US"));
        assertEquals(35.97, ((ShipInfo) payment.getIntent().getSerializableExtra("SHIP_INFO")).getTotal(), 0.001);
        assertEquals("$35.97", text(payment, R.id.textview_order_total));
        payment.findViewById(R.id.button_pay_credit_card).performClick();
        assertEquals("The payment of 35.97 USD was declined.", answer(true));
        // A declined payment leaves the cart as it was, records no last order and keeps the
        // payment screen open.
        assertEquals(1, PIO.getShoppingCart(payment).getItems().size());
        assertNull(PIO.getLastOrder(payment));
        assertFalse(payment.isFinishing());
    }

    @Test
    public void aPaidOrderIsPlacedAndTheCartEmptied() throws Exception {
        PIOConfig config = config();
        // Each screen of the path is kept in a variable so that the chain of results can be
        // checked afterwards.
        PIOActivity start = start(config, mugWithPhoto(config));
        ActivityShoppingCart cart = openCart(start);
        ActivityChooseShippingAddress addresses = addresses(cart, "US");
        ActivityShipmentReview review = review(addresses);
        ActivityPaymentMethod payment = payment(review);
        BillingService.setPaid(true);
        payment.findViewById(R.id.button_pay_credit_card).performClick();
        String message = answer(true);
        // The order id is read after the dialog is answered, and the success message must name
        // that id.
        String orderId = PIO.getLastOrder(payment).getOrderId();
        assertEquals("Thank you! Your order " + orderId + " has been placed.", message);
        assertTrue(PIO.getShoppingCart(payment).getItems().isEmpty());

        // Screens are listed from the top of the stack down. Each must finish with RESULT_OK, and
        // its intent is then delivered as a result to the screen under it, which is how the whole
        // checkout closes back to the start screen.
        Activity[] screens = { payment, review, addresses, cart, start };
        for (int i = 1; i < screens.length; i++) {
            assertTrue(screens[i - 1].isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screens[i - 1]).getResultCode());
            shadowOf(screens[i]).receiveResult(screens[i - 1].getIntent(), Activity.RESULT_OK, null);
        }
        // Once every result has been passed down, the start screen finishes as well and opens the
        // cart, which now shows its empty view.
        assertTrue(start.isFinishing());
        assertTrue(next(start, ActivityShoppingCart.class).findViewById(R.id.textview_empty_cart).isShown());

        // The service's copy of the order: the mug's 14.99 plus 4.99 shipping is $19.98, and the
        // phone photo has become an https image URL ending in IMG and digits.
        JSONObject order = get(config, "orders/" + orderId, "");
        assertEquals("$19.98", order.getJSONObject("Total").getString("FormattedPrice"));
        String imageUrl = order.getJSONArray("Items").getJSONObject(0).getJSONArray("ImageUrls").getString(0);
        assertTrue(imageUrl, imageUrl.matches("https://.*/v1/images/IMG\\d+"));
    }

    @Test
    public void orderStatusShowsTheLastOrdersStatus() throws Exception {
        PIOConfig config = config();
        // Before any order is placed, the status screen reports that none exists.
        ActivityOrderStatus status = sideMenu(config, R.id.side_menu_button_order_status, ActivityOrderStatus.class);
        assertEquals("You have not placed any orders yet.", text(status, R.id.textview_order_status));

        // The stored total is the one charged, in the currency
        config.setCurrencyCode("CAD");
        // Ten prints are paid for in CAD. The status line must repeat the payment screen's
        // formatted total, so both must format the stored order's currency the same way.
        ActivityPaymentMethod payment = placeOrder(config, item(config, 57, "PRINT-4X6-GL", 10, 0.99));
        String orderId = PIO.getLastOrder(payment).getOrderId();
        ActivityOrderStatus status2 = sideMenu(config, R.id.side_menu_button_order_status, ActivityOrderStatus.class);
        // The status arrives asynchronously, so the wait keys on the "Order" prefix that replaces
        // the no-orders text.
        waitFor(() -> text(status2, R.id.textview_order_status).startsWith("Order"));
        assertEquals("Order " + orderId + ": " + text(payment, R.id.textview_order_total) + ", Received", text(status2, R.id.textview_order_status));
    }

    @Test
    public void pastOrdersListsTheOrdersOfThisDevice() throws Exception {
        PIOConfig config = config();
        // The first order's success alert is answered before the second order is placed.
        placeOrder(config, item(config, 57, "PRINT-4X6-GL", 10, 0.99));
        answer(true);
        // The second order is one mug at 14.99 plus shipping, which comes to $19.98.
        String orderId = PIO.getLastOrder(placeOrder(config, item(config, 47, "MUG-11OZ", 1, 14.99))).getOrderId();
        ActivityPastOrders past = sideMenu(config, R.id.side_menu_button_past_orders, ActivityPastOrders.class);
        ListView list = (ListView) past.findViewById(R.id.listview_past_orders);
        waitFor(() -> list.getAdapter() != null);
        // Both orders are listed, with the latest, the mug, first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Order " + orderId + ": $19.98, Received", list.getAdapter().getItem(0));
    }

    @Test
    public void shippingRules() throws Exception {
        PIOConfig config = config();
        // With a DE address and a canvas in the cart, the review shows an alert naming the product
        // type, shows no shipment and closes.
        ActivityShipmentReview review = review(openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99),
                item(config, 14, "CANVAS-12X12", 1, 39.99)), "DE");
        assertEquals("These products can no longer be shipped to this address: Canvas Wraps", answer(true));
        assertEquals(0, shipments(review).getChildCount());
        assertTrue(review.isFinishing());

        ActivityShoppingCart cart = openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99));
        // FREESHIP cancels standard shipping: the 5.99 saving appears, and the total equals the
        // items, 2 × 14.99 = 29.98.
        applyCoupon(cart, "FREESHIP");
        answer(true);
        review = review(cart, "US");
        assertEquals("-$5.99", text(review, R.id.textview_coupon_savings));
        assertEquals("$29.98", text(review, R.id.textview_order_total_price));
        // Changing the shipping method asks for confirmation; declining keeps Standard and the old
        // total.
        chooseMethod(review, 0, 1);
        assertEquals("Are you sure?", answer(false));
        assertEquals("Standard", text(shipments(review).getChildAt(0), R.id.button_shipping_method));
        assertEquals("$29.98", text(review, R.id.textview_order_total_price));
        // Confirming reprices the order and drops the coupon. Express for two mugs is 17.49, so
        // 29.98 + 17.49 = 47.47, and the cart's coupon codes become null.
        chooseMethod(review, 0, 1);
        answer(true);
        // review was reassigned above, so it is not effectively final; this copy lets the lambda
        // below read it.
        ActivityShipmentReview repriced = review;
        waitFor(() -> !text(repriced, R.id.textview_order_total_price).equals("$29.98"));
        assertEquals("$17.49", text(shipments(review).getChildAt(0), R.id.textview_ship_cost_value));
        assertEquals("$47.47", text(review, R.id.textview_order_total_price));
        assertNull(PIO.getShoppingCart(review).getCouponCodes());
    }

    @Test
    public void orderBuildingRules() throws Exception {
        PIOConfig config = config();
        // With PayPal as the only payment option, the credit card button is hidden.
        config.setPaymentOptions(new ArrayList<>(Arrays.asList(PaymentOption.PAYPAL)));
        ActivityShoppingCart cart = openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99));
        applyCoupon(cart, "SAVE10");
        answer(true);
        ActivityShipmentReview review = review(cart, "GB");
        // Picking the second method must send ShipCarrierMethodId 2 with the item.
        chooseMethod(review, 0, 1);
        ActivityPaymentMethod payment = payment(review);
        assertFalse(payment.findViewById(R.id.button_pay_credit_card).isShown());
        BillingService.setPaid(true);
        payment.findViewById(R.id.button_pay_paypal).performClick();
        answer(true);

        // The placed order carries the SKU, quantity, method, country, coupon and a PayPal
        // transaction id in USD, and its total matches the one on the payment screen.
        JSONObject order = get(config, "orders/" + PIO.getLastOrder(payment).getOrderId(), "");
        JSONObject item = order.getJSONArray("Items").getJSONObject(0);
        assertEquals("MUG-11OZ", item.getString("SKU"));
        assertEquals(2, item.getInt("Quantity"));
        assertEquals(2, item.getInt("ShipCarrierMethodId"));
        assertEquals("GB", order.getJSONObject("ShipToAddress").getString("CountryCode"));
        assertEquals("SAVE10", order.getJSONArray("CouponCodes").getString(0));
        assertTrue(order.getString("TransactionId").startsWith("PAYPAL-USD-"));
        assertEquals(text(payment, R.id.textview_order_total), order.getJSONObject("Total").getString("FormattedPrice"));

        // An unknown coupon makes the order fail: the generic error shows, the cart keeps its item
        // and the payment screen stays open.
        cart = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        applyCoupon(cart, "NOSUCHCODE");
        answer(true);
        payment = payment(review(cart, "US"));
        // setPaid is not called again here; the flag set earlier in this test is still true.
        payment.findViewById(R.id.button_pay_paypal).performClick();
        assertEquals("The order could not be placed. Please try again.", answer(true));
        assertEquals(1, PIO.getShoppingCart(payment).getItems().size());
        assertFalse(payment.isFinishing());
    }
}
