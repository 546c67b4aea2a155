/*
 * Drives the shopping cart screen and the checkout screens after it, under Robolectric. The
 * helpers build cart items from the service's catalog through ApiClient and start the SDK with the
 * cart as its jump-to screen. They step from screen to screen with next(), answer alert dialogs,
 * and enter coupon codes the way the UI does. The tests cover service pricing, item removal,
 * coupons, add-more-products navigation, checkout addresses and host broadcasts. tearDown calls
 * loseProcessState after every test, so the cart, the addresses and the trackers of one test do
 * not carry into the next.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.imageloader.MyImageView;
import print.io.piopublic.AddMoreProductsButtonStrategy;
import print.io.piopublic.Screen;
import print.io.piopublic.ShoppingCartDeleteMode;
import unnamed.AddressStore;
import unnamed.ApiClient;
import unnamed.UrlBuilder;
import unnamed.ViewUtils;

/** Native graphics: text is measured at its size, as TextViewNoOverlap's fitting of the totals needs. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Builds the service URL for path and appends query, then parses the response body as JSON.
     * Callers pass queries that begin with "&", so the service URL is expected to carry a query
     * string of its own already.
     */
    static JSONObject get(PIOConfig config, String path, String query) throws Exception {
        return new JSONObject(ApiClient.get(UrlBuilder.getServiceUrl(config, path) + query).body);
    }

    /** A cart item as the customize screens add it, from the stand-in's catalog, at the given unit price. */
    static CartItem item(PIOConfig config, int productId, String sku, int quantity, double price) throws Exception {
        // Loads the whole catalog and picks the product by id.
        Product product = Product.findById(new ProductsResponse(get(config, "products", "&all=true")).getProducts(), productId);
        ProductVariant variant = null;
        // Keeps the last variant whose SKU matches; if none matches, variant stays null.
        for (ProductVariant each : new ProductVariantsResponse(get(config, "products/" + productId + "/variants", "&all=true")).getProductVariants()) {
            variant = each.getSku().equals(sku) ? each : variant;
        }
        // The build info for the SKU supplies the first option, which becomes the item's
        // customization.
        ProductBuildInfoResponse build = new ProductBuildInfoResponse(get(config, "buildinfo", "&sku=" + sku));
        // The price given here need not be the one the cart shows.
        // cartShowsItemsPricedByTheServiceAndQuantityChangesReprice passes 1.0 and still sees the
        // service's €13.79 per mug.
        return new CartItem(product, variant, new CustomizeProduct(build.getOptions().get(0)), -1, 1, quantity, price, 1);
    }

    /** Starts the SDK for the cart (the config's jump-to screen) with these items in the cart. */
    static PIOActivity start(PIOConfig config, CartItem... items) throws Exception {
        // With the cart as the jump-to screen, PIO.start opens PIOActivity, which goes on to
        // ActivityShoppingCart.
        config.setJumpToScreen(Screen.SHOPPING_CART);
        Activity host = host(config);
        ShoppingCart cart = new ShoppingCart();
        for (CartItem item : items) {
            cart.addItem(item);
        }
        // The cart has to be stored before start, so the cart screen finds the items when it
        // opens.
        PIO.setShoppingCart(host, cart);
        PIO.start(host);
        return next(host, PIOActivity.class);
    }

    static ActivityShoppingCart openCart(PIOActivity start) throws Exception {
        ActivityShoppingCart screen = next(start, ActivityShoppingCart.class);
        ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);
        // The list gets its adapter only after the cart has loaded, so callers see a populated
        // screen.
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    static ActivityShoppingCart openCart(PIOConfig config, CartItem... items) throws Exception {
        return openCart(start(config, items));
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(ActivityShoppingCart screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);
        // Asks the adapter for a fresh view with no view to reuse, rather than taking a child of
        // the list. The tests still click its buttons and then read the screen's totals.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for an alert, answers it (positive or negative) and returns its message. */
    static String answer(boolean positive) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resets the shadow so that the next answer waits for a new dialog instead of finding this
        // one again.
        ShadowAlertDialog.reset();
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that already holds, so waitFor returns at once after giving the work queued
        // by the click one pass.
        waitFor(() -> true);
        // The message is read from the dialog kept above, since the reset has dropped the shadow's
        // reference.
        return shadowOf(dialog).getMessage().toString();
    }

    static void applyCoupon(ActivityShoppingCart screen, String code) throws Exception {
        // Opens the promo code section before text is typed into its field.
        screen.findViewById(R.id.layout_promo_code).performClick();
        ((EditText) screen.findViewById(R.id.edittext_coupon)).setText(code);
        screen.onClickApplyCoupon(null);
    }

    static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @After
    public void tearDown() throws Exception {
        PIOTest.loseProcessState();
    }

    @Test
    public void cartShowsItemsPricedByTheServiceAndQuantityChangesReprice() throws Exception {
        PIOConfig config = config();
        config.setCountryCode("DE");
        config.setCurrencyCode("EUR");
        // 2 × 13.79 = 27.58 in euros, priced by the service for DE and EUR rather than at the 1.0
        // passed in.
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 2, 1.0));
        View row = row(screen, 0);
        assertEquals("Mugs", text(row, R.id.textview_item_name));
        assertEquals("11 oz", text(row, R.id.textview_item_options));
        assertEquals("2", text(row, R.id.textview_quantity));
        assertEquals("€27.58", text(row, R.id.textview_item_price));
        assertEquals("€27.58", text(screen, R.id.textview_price));
        // With no coupon applied, the discount line is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.textview_discount).getVisibility());
        MyImageView image = (MyImageView) row.findViewById(R.id.imageview_shopping_cart);
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());

        row.findViewById(R.id.button_quantity_plus).performClick();
        assertEquals("3", text(row, R.id.textview_quantity));
        // 3 × 13.79 = 41.37, and the new quantity is written to the stored cart as well.
        assertEquals("€41.37", text(screen, R.id.textview_price));
        assertEquals(3, PIO.getShoppingCart(screen).getItems().get(0).getQuantity());
    }

    @Test
    public void removeModeDeletesAnItemOnlyAfterConfirming() throws Exception {
        PIOConfig config = config();
        config.setShoppingCartDeleteMode(ShoppingCartDeleteMode.HIDDEN);
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        // In HIDDEN mode, rows show no delete button until remove mode is turned on.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.button_delete).getVisibility());
        screen.findViewById(R.id.button_remove_item).performClick();
        View delete = row(screen, 0).findViewById(R.id.button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // Declining the confirmation keeps the item in the cart.
        assertEquals("Remove this item from the cart?", answer(false));
        assertEquals(1, PIO.getShoppingCart(screen).getItems().size());
        delete.performClick();
        answer(true);
        assertTrue(PIO.getShoppingCart(screen).getItems().isEmpty());
        assertTrue(screen.findViewById(R.id.textview_empty_cart).isShown());
        assertEquals("Your shopping cart is empty.", text(screen, R.id.textview_empty_cart));
        // An empty cart hides checkout and shows the empty-cart text.
        assertFalse(screen.findViewById(R.id.button_checkout).isShown());
    }

    @Test
    public void tappingAnItemReopensItsCustomizeScreen() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99), item(config, 47, "MUG-15OZ", 1, 17.99));
        // Cleared so that the peek below sees only the activity started by the row click.
        shadowOf(screen).clearNextStartedActivities();
        row(screen, 1).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The started intent carries the index of the tapped row, here 1.
        assertEquals(1, shadowOf(screen).peekNextStartedActivity().getIntExtra("CART_ITEM_POSITION", -1));
        next(screen, ActivityCustomizeProduct.class);
    }

    @Test
    public void promoCodesLowerTheTotalOrAreRefused() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99));
        applyCoupon(screen, "");
        // An empty code is refused with a toast, and the cart's coupon list stays null rather than
        // empty.
        assertEquals("Please enter a code.", ShadowToast.getTextOfLatestToast());
        assertNull(PIO.getShoppingCart(screen).getCouponCodes());

        applyCoupon(screen, "SAVE10");
        // 2 × 14.99 = 29.98; minus the $3.00 saving gives 26.98.
        assertEquals("Coupon applied. You save $3.00.", answer(true));
        assertEquals("$26.98", text(screen, R.id.textview_price));
        assertEquals("-$3.00", text(screen, R.id.textview_discount));
        applyCoupon(screen, "MUGS25");
        // The dialog reports the saving of both codes together: 29.98 − 10.50 = 19.48.
        assertEquals("Coupon applied. You save $10.50.", answer(true));
        assertEquals("$19.48", text(screen, R.id.textview_price));
        assertEquals(new HashSet<>(Arrays.asList("MUGS25", "SAVE10")), new HashSet<>(PIO.getShoppingCart(screen).getCouponCodes()));

        applyCoupon(screen, "NOSUCHCODE");
        assertEquals("This coupon code is not valid.", answer(true));
        // After the refused code the cart carries no discount at all, and the total is back to the
        // full 29.98.
        assertEquals("$29.98", text(screen, R.id.textview_price));
        assertEquals(0, PIO.getShoppingCart(screen).getDiscountAmount(), 0.001);
    }

    @Test
    public void addMoreProductsGoesToTheStartScreenOrTheHost() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        // Photos saved before the click must be gone on the products screen.
        ViewUtils.saveSelectedPhotos(screen, new Bundle());
        screen.findViewById(R.id.textview_add_more_products_nav).performClick();
        // By default the button restarts the SDK at its start screen with a clean start.
        assertTrue(shadowOf(screen).peekNextStartedActivity().getBooleanExtra("CLEAN_START", false));
        ActivityProducts products = next(screen, ActivityProducts.class);
        assertNull(ViewUtils.loadSelectedPhotos(products));
        products.onActivityResult(49153, Activity.RESULT_OK, null);
        // A result handed back to the products screen leads to the cart again.
        next(products, ActivityShoppingCart.class);

        config.setAddMoreProductsButtonStrategy(AddMoreProductsButtonStrategy.RETURN_TO_HOST_ACTIVITY);
        screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        screen.findViewById(R.id.textview_add_more_products_nav).performClick();
        android.content.ComponentName host = shadowOf(screen).getNextStartedActivity().getComponent();
        // With RETURN_TO_HOST_ACTIVITY, the button starts the host activity named in the config,
        // inside this package.
        assertEquals(screen.getPackageName() + "/" + config.getHostAppActivity(), host.getPackageName() + "/" + host.getClassName());
    }

    @Test
    public void checkoutChoosesOrAddsAnAddressForTheShipmentReview() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config);
        assertTrue(screen.findViewById(R.id.textview_empty_cart).isShown());
        screen.onClickCheckout(null);
        // Checkout on an empty cart only shows a toast and starts nothing.
        assertEquals("Your shopping cart is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());

        screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        AddressStore.save(screen, new ArrayList<>(Arrays.asList(OrderTest.address("CA"))));
        screen.findViewById(R.id.button_checkout).performClick();
        ActivityChooseShippingAddress addresses = next(screen, ActivityChooseShippingAddress.class);
        ListView list = (ListView) addresses.findViewById(R.id.listview_addresses);
        assertEquals("Ann Lee, 1 Main St, Springfield 12345, CA", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // CHOSEN_ADDRESS is the index of the address in the stored list.
        assertEquals(0, next(addresses, ActivityShipmentReview.class).getIntent().getIntExtra("CHOSEN_ADDRESS", -1));

        addresses.onClickAddAddress(null);
        // A new address form starts with the country "US".
        assertEquals("US", text(addresses, R.id.edittext_country));
        fill(addresses, R.id.edittext_name, "Bo Berg");
        fill(addresses, R.id.edittext_line1, "2 High St");
        fill(addresses, R.id.edittext_city, "Boston");
        fill(addresses, R.id.edittext_postal_code, "02101");
        addresses.onClickSaveAddress(null);
        ActivityShipmentReview review = next(addresses, ActivityShipmentReview.class);
        assertEquals(1, review.getIntent().getIntExtra("CHOSEN_ADDRESS", -1));
        // The new address is appended after the existing one, at index 1, which is also the index
        // passed on.
        assertEquals("Boston", AddressStore.load(review).get(1).getCity());
    }

    @Test
    public void hostReadsTheCartAndHearsItsChanges() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        List<String> heard = new ArrayList<>();
        // The SDK reports changes through a local broadcast with the action PIO_SDK_EVENTS and a
        // TYPE extra.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("TYPE"));
            }
        }, new IntentFilter("PIO_SDK_EVENTS"));
        row(screen, 0).findViewById(R.id.button_quantity_plus).performClick();
        waitFor(() -> !heard.isEmpty());
        // One quantity change produces exactly one CART_CHANGED event.
        assertEquals(Arrays.asList("CART_CHANGED"), heard);
        assertEquals(2, PIO.getShoppingCart(screen).getItems().get(0).getQuantity());
        PIOTest.loseProcessState();
        // After process state is lost, the cart is read back from storage with the new quantity: 2
        // × 14.99 = 29.98.
        assertEquals(29.98, PIO.getShoppingCart(screen).getTotal(), 0.001);
    }

    /**
     * Returns the coupon row whose code text equals code, or null if no row shows that code.
     */
    static View couponRow(ActivityShoppingCart screen, String code) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.viewgroup_coupons_holder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.textview_coupon).equals(code)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void totalsRules() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 2, 14.99), item(config, 57, "PRINT-8X10-MT", 1, 5.49));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The print's variant is refused when the cart loads, so the item is dropped and only the
        // mug remains: 2 × 14.99 = 29.98.
        assertEquals("Some items are no longer available and were removed from the cart.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PIO.getShoppingCart(screen).getItems().size());
        assertEquals("$29.98", text(screen, R.id.textview_price));

        applyCoupon(screen, "SAVE10");
        answer(true);
        // Closing the promo section keeps the applied coupon.
        screen.onClickPromoCodeCancel(null);
        View row = row(screen, 0);
        row.findViewById(R.id.button_quantity_plus).performClick();
        waitFor(() -> text(screen, R.id.textview_price).equals("$40.47"));
        assertEquals("$40.47", text(screen, R.id.textview_price));
        // The discount follows the subtotal: $3.00 off 29.98 becomes $4.50 off 3 × 14.99 = 44.97,
        // giving 40.47.
        assertEquals("-$4.50", text(screen, R.id.textview_discount));
        assertEquals(4.5, PIO.getShoppingCart(screen).getDiscountAmount(), 0.001);

        row.findViewById(R.id.button_quantity_minus).performClick();
        // Two mugs again: 29.98 − 3.00 = 26.98.
        waitFor(() -> text(screen, R.id.textview_price).equals("$26.98"));
        row.findViewById(R.id.button_quantity_minus).performClick();
        // One mug: 14.99 − 1.50 = 13.49.
        waitFor(() -> text(screen, R.id.textview_price).equals("$13.49"));
        row.findViewById(R.id.button_quantity_minus).performClick();
        // Going below one shows 0 while the confirmation is open.
        assertEquals("0", text(row, R.id.textview_quantity));
        assertEquals("Remove this item from the cart?", answer(false));
        // Declining puts the quantity back to 1 and leaves the price unchanged.
        assertEquals("1", text(row, R.id.textview_quantity));
        assertEquals("$13.49", text(screen, R.id.textview_price));
        row.findViewById(R.id.button_quantity_minus).performClick();
        answer(true);
        assertTrue(PIO.getShoppingCart(screen).getItems().isEmpty());
        // Confirming removes the item, and the total reads $0.00.
        assertEquals("$0.00", text(screen, R.id.textview_price));
    }

    @Test
    public void couponRules() throws Exception {
        PIOConfig config = config();
        // Promo codes set in the config are applied when the cart opens, here a lowercase code.
        config.setPromoCodes(new ArrayList<>(Arrays.asList("save10")));
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99), item(config, 57, "PRINT-4X6-GL", 10, 0.99));
        // The subtotal is 14.99 + 10 × 0.99 = 24.89; less the $2.49 discount, that gives 22.40.
        waitFor(() -> text(screen, R.id.textview_price).equals("$22.40"));
        assertEquals("-$2.49", text(screen, R.id.textview_discount));

        screen.findViewById(R.id.layout_promo_code).performClick();
        couponRow(screen, "save10").findViewById(R.id.view_remove).performClick();
        waitFor(() -> text(screen, R.id.textview_price).equals("$24.89"));
        // Removing the only coupon row brings the cart back to a null coupon list and the full
        // 24.89.
        assertNull(PIO.getShoppingCart(screen).getCouponCodes());
        assertNull(couponRow(screen, "save10"));

        applyCoupon(screen, "BIG20");
        assertEquals("The coupon does not apply to the items in your cart.", answer(true));
        assertEquals("$24.89", text(screen, R.id.textview_price));
        applyCoupon(screen, "");
        // With a code already listed, an empty entry gets the same refusal dialog, not the
        // empty-code toast.
        assertEquals("The coupon does not apply to the items in your cart.", answer(true));
        applyCoupon(screen, "BIG20");
        // The refused code stays in the list, so adding it again is caught as a duplicate.
        assertEquals("This code is already added.", ShadowToast.getTextOfLatestToast());
        // Its row is removed so that it does not affect the next code.
        couponRow(screen, "BIG20").findViewById(R.id.view_remove).performClick();

        applyCoupon(screen, "MUGS25");
        assertEquals("Coupon applied. You save $3.75.", answer(true));
        // 24.89 − 3.75 = 21.14.
        assertEquals("$21.14", text(screen, R.id.textview_price));
    }

    @Test
    public void addressRules() throws Exception {
        PIOConfig config = config();
        ActivityShoppingCart screen = openCart(config, item(config, 47, "MUG-11OZ", 1, 14.99));
        screen.findViewById(R.id.button_checkout).performClick();
        ActivityChooseShippingAddress addresses = next(screen, ActivityChooseShippingAddress.class);
        assertTrue(addresses.findViewById(R.id.textview_no_addresses).isShown());
        addresses.onClickAddAddress(null);
        // The country is cleared so that all five required fields are empty together.
        fill(addresses, R.id.edittext_country, "");
        addresses.onClickSaveAddress(null);
        for (int id : new int[] { R.id.edittext_name, R.id.edittext_line1, R.id.edittext_city, R.id.edittext_postal_code, R.id.edittext_country }) {
            // Each empty required field is marked "Required" on its own input.
            assertEquals("Required", ((EditText) addresses.findViewById(id)).getError().toString());
        }
        fill(addresses, R.id.edittext_name, "Ann Lee");
        fill(addresses, R.id.edittext_line1, "1 Main St");
        fill(addresses, R.id.edittext_city, "Leeds");
        fill(addresses, R.id.edittext_postal_code, "LS1 4AP");
        fill(addresses, R.id.edittext_country, "GBR");
        fill(addresses, R.id.edittext_email, "ann@");
        addresses.onClickSaveAddress(null);
        // A three-letter country code is refused.
        assertEquals("Enter a two-letter country code", ((EditText) addresses.findViewById(R.id.edittext_country)).getError().toString());
        assertEquals("Enter a valid e-mail address", ((EditText) addresses.findViewById(R.id.edittext_email)).getError().toString());
        assertTrue(AddressStore.load(addresses).isEmpty());
        // While any field is invalid, nothing is stored and no screen is started.
        assertNull(shadowOf(addresses).peekNextStartedActivityForResult());

        fill(addresses, R.id.edittext_country, "gb");
        fill(addresses, R.id.edittext_email, "ann@mail.example");
        addresses.onClickSaveAddress(null);
        Address saved = AddressStore.load(addresses).get(0);
        // A lowercase two-letter code is accepted and stored in upper case.
        assertEquals("GB", saved.getCountryCode());
        next(addresses, ActivityShipmentReview.class);

        // Clearing the stored addresses shows up on the next checkout, which finds no addresses to
        // list.
        PIO.clearShippingAddresses(addresses);
        screen.findViewById(R.id.button_checkout).performClick();
        addresses = next(screen, ActivityChooseShippingAddress.class);
        assertEquals(0, ((ListView) addresses.findViewById(R.id.listview_addresses)).getAdapter().getCount());
        assertTrue(addresses.findViewById(R.id.textview_no_addresses).isShown());
    }
}
