/*
 * Walks from the products list that PIO.start opens into the product details screens (V1 and V2)
 * and the options screen, checking texts, prices and which screen each tap starts. Taps do not
 * launch screens themselves: a helper reads the intent the previous screen recorded, builds the
 * next activity from it with Robolectric and waits for its content to load. text reads views along
 * an id path, stepShown flattens the visible option step into one string, and photoSelection scans
 * recorded starts for the photo selection screen. Several tests expect the options to end on that
 * screen.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.Product;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import print.io.piopublic.SingleOptionStepStrategy;
import stubserver.StubServer;
import unnamed.ApiRequests;
import unnamed.CoastersDialog;
import unnamed.EmailDialog;
import unnamed.ImageGalleryDialog;

/**
 * Product details (V1, V2) and product options, reached from the products screen as PIO.start opens
 * it, against the stand-in print service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Follows the ids one inside another, each looked up in the view found before it. With no ids
     * the root itself is read, as text(retail) does. The last view found must be a TextView.
     */
    static String text(View root, int... ids) {
        for (int id : ids) {
            root = root.findViewById(id);
        }
        return ((TextView) root).getText().toString();
    }

    /**
     * Starts from the decor view so that ids anywhere on the screen resolve.
     */
    static String text(Activity screen, int... ids) {
        return text(screen.getWindow().getDecorView(), ids);
    }

    /**
     * Waits until the products list has at least one row, since details finds products by name in
     * that adapter.
     */
    static ActivityProducts products(PIOConfig config) throws Exception {
        Activity host = host(config);
        PIO.start(host);
        ActivityProducts products = next(next(host, PIOActivity.class), ActivityProducts.class);
        final ListView list = (ListView) products.findViewById(R.id.listview_products);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return products;
    }

    /** Taps the product on the products screen and opens the details screen it starts, loaded. */
    static <T extends Activity> ActivityController<T> details(ActivityProducts products, String name, Class<T> screen) throws Exception {
        // Clicks every row whose product has the given name, then reads the intent started for
        // result. The screen is built here from that intent, created, started and resumed by
        // setup(), and is returned only once a product name shows.
        ListView list = (ListView) products.findViewById(R.id.listview_products);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Product) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(products).getNextStartedActivityForResult().intent;
        // The product decides which details screen the tap starts, and that is checked against the
        // expected class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        waitFor(() -> text(controller.get(), R.id.textview_product_name).length() > 0);
        return controller;
    }

    static <T extends Activity> T details(PIOConfig config, String name, Class<T> screen) throws Exception {
        return details(products(config), name, screen).get();
    }

    /** Taps "create it" and opens the options screen it starts, with its first step shown. */
    static ActivityProductOptions options(Activity details) throws Exception {
        details.findViewById(R.id.button_create_it).performClick();
        final ActivityProductOptions options = next(details, ActivityProductOptions.class);
        // A product with a single variant closes the options screen at once instead of showing
        // steps, so the wait accepts either outcome.
        waitFor(() -> options.stepsContainer.getChildCount() > 0 || options.isFinishing());
        return options;
    }

    /** The title, values and prices of the step shown, e.g. "Size, 4x6 $0.99, 8x10 $4.99". */
    static String stepShown(ActivityProductOptions options) {
        ViewGroup choices = (ViewGroup) options.stepsContainer.findViewById(R.id.layout_step_options);
        StringBuilder shown = new StringBuilder(text(options.stepsContainer, R.id.textview_step_title));
        for (int i = 0; i < choices.getChildCount(); i++) {
            shown.append(", ").append(text(choices.getChildAt(i), R.id.textview_option_name)).append(" ")
                    .append(text(choices.getChildAt(i), R.id.textview_option_price));
        }
        return shown.toString();
    }

    /**
     * Options are matched by their shown name, not by position, and every match is clicked.
     */
    static void pick(ActivityProductOptions options, String name) throws Exception {
        ViewGroup choices = (ViewGroup) options.stepsContainer.findViewById(R.id.layout_step_options);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (text(choices.getChildAt(i), R.id.textview_option_name).equals(name)) {
                choices.getChildAt(i).performClick();
            }
        }
        waitFor(() -> true);
    }

    /** The photo selection screen the activity started, waiting for the options' build info request. */
    static Intent photoSelection(final Activity from) throws Exception {
        // Every start is recorded in one list, so older starts are passed over.
        final Intent[] found = new Intent[1];
        // The one-slot array lets the lambda store its match. Each pass drains recorded starts
        // until it finds a photo selection intent or the list runs out, and a later pass carries
        // on from there.
        waitFor(() -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null;) {
                if (ActivitySelectPhotos.class.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // If the wait gives up without a match, this fails with a clear message instead of
        // returning null.
        assertNotNull("photo selection was not started", found[0]);
        return found[0];
    }

    /**
     * Fragments are found by tag, and tags differ per dialog: the coasters dialog uses its own
     * class name, while the email and gallery dialogs use their screen's class name.
     */
    static <T extends DialogFragment> T dialog(FragmentActivity screen, Class<T> type, String tag) throws Exception {
        waitFor(() -> true);
        return type.cast(screen.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void detailsV1ShowTheProductPricedInTheChosenCurrencyAndCountry() throws Exception {
        PIOConfig config = config();
        // EUR and Germany, with the country selector shown on the details screen.
        config.setCurrencyCode("EUR");
        config.setCountryCode("DE");
        config.setScreensWithCountrySelection(Arrays.asList(Screen.PRODUCT_DETAILS));
        ActivityController<ActivityProductDetails> controller = details(products(config), "Mugs", ActivityProductDetails.class);
        final ActivityProductDetails screen = controller.get();
        assertEquals("Mugs", text(screen, R.id.textview_product_name));
        assertEquals("Ceramic mug, dishwasher safe.", text(screen, R.id.layout_description_text, R.id.textview_introduction));
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager_product_images)).getAdapter().getCount());
        // The euro prices follow the dollar ones by a single factor. The V2 test shows this mug at
        // $14.99 and retail $19.99, and 13.79 / 14.99 ≈ 18.39 / 19.99 ≈ 0.92. Later, €4.59 for US
        // shipping matches $4.99 in the same way.
        assertEquals("Starting at €13.79", text(screen, R.id.container_create_it, R.id.textview_price_starting_at));
        assertEquals("Retail €18.39", text(screen, R.id.container_create_it, R.id.textview_retail_price));
        assertEquals("12 business days to arrive", text(screen, R.id.textview_shipping_info_arrival_text_fill));
        assertEquals("€11.03", text(screen, R.id.textview_shipping_info_price_text_fill));
        assertEquals("SHIPPING TO: GERMANY", text(screen, R.id.textview_country_drop_down));

        // Choosing United States closes the country list. Pausing and resuming the details screen
        // makes it reload for the new country.
        screen.findViewById(R.id.layout_country_drop_down).performClick();
        ActivityCountry countries = next(screen, ActivityCountry.class);
        final ListView list = (ListView) countries.findViewById(R.id.listview_picker);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("United States", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(countries.isFinishing());
        controller.pause().resume();
        waitFor(() -> text(screen, R.id.textview_shipping_info_arrival_text_fill).startsWith("2 "));
        assertEquals("SHIPPING TO: UNITED STATES", text(screen, R.id.textview_country_drop_down));
        assertEquals("€4.59", text(screen, R.id.textview_shipping_info_price_text_fill));
        // Reloading keeps a single description block rather than adding another.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.layout_description_text)).getChildCount());

        // a new intent for another product loads that product
        controller.pause().newIntent(new Intent(screen, ActivityProductDetails.class).putExtra("PRODUCT_ID", 57)).resume();
        waitFor(() -> text(screen, R.id.textview_product_name).equals("Prints"));
        assertEquals("Prints", text(screen, R.id.textview_product_name));

        // The cart icon starts the shopping cart screen.
        screen.findViewById(R.id.imageview_cart).performClick();
        assertEquals(ActivityShoppingCart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsV2ShowCarouselOfferBannerAndDescriptionToggle() throws Exception {
        PIOConfig config = config();
        // V2, with the offer banner on mugs and a host screen image for the carousel.
        config.setScreenVersion(ScreenVersion.V_2);
        config.setProductsWithSpecialOfferBanner(Arrays.asList(ProductType.MUGS));
        config.setScreenProductImageUrl("https://assets.vendor.example/screens/mug.png");
        ActivityController<ActivityProductDetailsV2> controller = details(products(config), "Mugs", ActivityProductDetailsV2.class);
        final ActivityProductDetailsV2 screen = controller.get();
        assertEquals("Mugs", text(screen, R.id.textview_product_name));
        assertEquals("$14.99", text(screen, R.id.textview_price));
        assertEquals("$19.99", text(screen, R.id.textview_retail_price));
        assertEquals("2 business days to arrive", text(screen, R.id.textview_shipping_info_arrival_text_fill));
        // V2 has no country selector, and prices show in dollars.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_country_drop_down).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageview_vendor_logo).getVisibility());
        // the carousel: the host's screen image first, then the product's image, with the swipe hint
        assertEquals(2, screen.productImagePager.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativelayout_products_overlay).getVisibility());
        // Tapping a carousel page opens the gallery dialog, tagged with the screen's class name,
        // over the same two images.
        screen.productImagePager.getChildAt(0).performClick();
        View gallery = dialog(screen, ImageGalleryDialog.class, ActivityProductDetailsV2.class.getName()).getView();
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.viewpager_gallery)).getAdapter().getCount());

        View description = screen.findViewById(R.id.layout_description_container);
        assertTrue(description.isShown());
        // Tapping the description title hides the description, and tapping again shows it.
        screen.findViewById(R.id.textview_description_title).performClick();
        assertFalse(description.isShown());
        screen.findViewById(R.id.textview_description_title).performClick();
        assertTrue(description.isShown());
        assertEquals("Ceramic mug, dishwasher safe.", text(screen, R.id.layout_description_text, R.id.textview_introduction));

        // As in V1, a new intent for product 57 reloads the screen as Prints.
        controller.pause().newIntent(new Intent(screen, ActivityProductDetailsV2.class).putExtra("PRODUCT_ID", 57)).resume();
        waitFor(() -> text(screen, R.id.textview_product_name).equals("Prints"));
        assertEquals("Prints", text(screen, R.id.textview_product_name));
    }

    @Test
    public void createItGoesOnToOptionsPhotosCoastersOrEmail() throws Exception {
        ActivityProducts products = products(config());

        // Mugs show a size step with two variants and their prices.
        Activity mugs = details(products, "Mugs", ActivityProductDetails.class).get();
        ActivityProductOptions options = options(mugs);
        assertEquals(47, options.getIntent().getIntExtra("PRODUCT_ID", -1));
        assertEquals("Size, 11 oz $14.99, 15 oz $17.99", stepShown(options));

        // one variant: the options screen goes straight on with it
        Activity mousepads = details(products, "Mousepads", ActivityProductDetails.class).get();
        options = options(mousepads);
        assertEquals("MOUSEPAD-RECT", photoSelection(options).getStringExtra("PRODUCT_VARIANT_SKU"));
        // The options screen finishes after starting photo selection.
        assertTrue(options.isFinishing());

        ActivityProductDetails coasters = details(products, "Coasters", ActivityProductDetails.class).get();
        // Coasters ask which kind first; the second item leads to variant COASTER-SQ with type
        // COASTERS_4_DIFFERENT.
        coasters.findViewById(R.id.button_create_it).performClick();
        AlertDialog which = (AlertDialog) dialog(coasters, CoastersDialog.class, CoastersDialog.class.getName()).getDialog();
        shadowOf(which).clickOnItem(1);
        Intent intent = photoSelection(coasters);
        assertEquals("COASTER-SQ", intent.getStringExtra("PRODUCT_VARIANT_SKU"));
        assertEquals(PublicConstants.CoastersTypes.COASTERS_4_DIFFERENT, intent.getIntExtra("PRODUCT_COASTERS_TYPE", 0));

        ActivityProductDetails tShirts = details(products, "T-Shirts", ActivityProductDetails.class).get();
        // T-Shirts open an email dialog instead. An incomplete address shows the not-valid toast
        // and keeps the dialog open; a full one reaches the server's sign-up list and closes the
        // dialog.
        tShirts.findViewById(R.id.button_create_it).performClick();
        EmailDialog email = dialog(tShirts, EmailDialog.class, ActivityProductDetails.class.getName());
        EditText address = (EditText) email.getView().findViewById(R.id.edittext_email);
        address.setText("someone@");
        email.getView().findViewById(R.id.button_send).performClick();
        assertEquals(tShirts.getString(R.string.not_valid_mail), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isAdded());
        address.setText("someone@example.com");
        email.getView().findViewById(R.id.button_send).performClick();
        final StubServer server = server();
        waitFor(() -> server.signUps().contains("77 someone@example.com"));
        assertTrue(server.signUps().contains("77 someone@example.com"));
        assertFalse(email.isAdded());
    }

    @Test
    public void optionsStepThroughToTheVariantAndBackOrCancel() throws Exception {
        ActivityProducts products = products(config());
        ActivityController<ActivityProductDetails> details = details(products, "Prints", ActivityProductDetails.class);
        // Prints have two steps, size and then finish. Pressing back on the second step returns to
        // the first.
        ActivityProductOptions options = options(details.get());
        assertEquals("Size, 4x6 $0.99, 8x10 $4.99", stepShown(options));
        pick(options, "4x6");
        assertEquals("Finish, Glossy $0.99, Matte $0.99", stepShown(options));
        options.onBackPressed();
        assertEquals("Size, 4x6 $0.99, 8x10 $4.99", stepShown(options));
        pick(options, "4x6");
        pick(options, "Matte");
        // Picking both steps resolves PRINT-4X6-MT and starts photo selection with FORWARD_RESULT,
        // so its result skips the finished options screen and goes to details.
        Intent intent = photoSelection(options);
        assertEquals("PRINT-4X6-MT", intent.getStringExtra("PRODUCT_VARIANT_SKU"));
        assertEquals(57, intent.getIntExtra("PRODUCT_ID", -1));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(options.isFinishing());
        // the photo selection's result, forwarded to the details screen, closes it too
        shadowOf(details.get()).receiveResult(options.getIntent(), Activity.RESULT_OK, null);
        assertTrue(details.get().isFinishing());

        // Pressing back on the first step closes the options screen.
        options = options(details(products, "Prints", ActivityProductDetails.class).get());
        options.onBackPressed();
        assertTrue(options.isFinishing());

        options = options(details(products, "Prints", ActivityProductDetails.class).get());
        // Cancel starts a FragmentActivity in the app's own package with CLEAR_TOP.
        options.findViewById(R.id.view_cancel).performClick();
        Intent back = shadowOf(options).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(options.getPackageName(), back.getComponent().getPackageName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // a new intent for another product starts over with that product's steps
        ActivityController<ActivityProductOptions> controller = Robolectric.buildActivity(ActivityProductOptions.class, options.getIntent()).setup();
        final ActivityProductOptions again = controller.get();
        // The rebuilt screen first shows the prints' steps; the new intent for product 47 then
        // replaces them with the mug's.
        waitFor(() -> again.stepsContainer.getChildCount() > 0);
        controller.pause().newIntent(new Intent(again, ActivityProductOptions.class).putExtra("PRODUCT_ID", 47)).resume();
        waitFor(() -> stepShown(again).startsWith("Size, 11 oz"));
        assertEquals("Size, 11 oz $14.99, 15 oz $17.99", stepShown(again));
    }

    @Test
    public void unknownProductClosesAndUnreachableServiceShowsTheFetchError() throws Exception {
        // A server that was started and then stopped gives an address where nothing answers.
        // Pointing the hosts property at it and clearing the response cache forces a failed fetch,
        // which shows the loading error. The old property is put back in finally.
        StubServer gone = StubServer.start();
        gone.stop();
        String hosts = System.getProperty("print.io.hosts");
        System.setProperty("print.io.hosts", gone.baseUrl());
        ApiRequests.clearCache();
        try {
            Activity host = host(config());
            Intent intent = new Intent(host, ActivityProductDetails.class).putExtra("PRODUCT_ID", 47);
            ActivityProductDetails screen = Robolectric.buildActivity(ActivityProductDetails.class, intent).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(screen.getString(R.string.dialog_error_loading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            System.setProperty("print.io.hosts", hosts);
        }

        // With the working service again, id 999, which is not in the products list, closes the
        // details screen.
        ActivityProducts products = products(config());
        Intent intent = new Intent(products, ActivityProductDetails.class).putExtra("PRODUCT_ID", 999);
        final ActivityProductDetails unknown = Robolectric.buildActivity(ActivityProductDetails.class, intent).setup().get();
        waitFor(unknown::isFinishing);
        assertTrue(unknown.isFinishing());

        // the options screen (V2) for a product of a known type that the products list lacks
        PIOConfig v2 = config();
        v2.setScreenVersion(ScreenVersion.V_2);
        // Under V2, id 52 also closes the options screen.
        intent = new Intent(host(v2), ActivityProductOptions.class).putExtra("PRODUCT_ID", 52);
        final ActivityProductOptions options = Robolectric.buildActivity(ActivityProductOptions.class, intent).setup().get();
        waitFor(options::isFinishing);
        assertTrue(options.isFinishing());
    }

    @Test
    public void colourScreenHelpsWithoutAProductAndLoadsTheProductOfANewIntent() throws Exception {
        // Product 999 with SKU NONE matches no product, yet the help button still shows the colour
        // selection dialog.
        Activity host = host(config());
        Intent intent = new Intent(host, ActivityOptionBackground.class).putExtra("PRODUCT_ID", 999).putExtra("PRODUCT_VARIANT_SKU", "NONE");
        ActivityController<ActivityOptionBackground> controller = Robolectric.buildActivity(ActivityOptionBackground.class, intent).setup();
        final ActivityOptionBackground colours = controller.get();
        colours.findViewById(R.id.layout_help).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(colours.getString(R.string.select_color_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        intent = new Intent(host, ActivityOptionBackground.class).putExtra("PRODUCT_ID", 47).putExtra("PRODUCT_VARIANT_SKU", "MUG-11OZ");
        // A new intent for MUG-11OZ loads product 47. The null check turns a failed load into an
        // assertion failure rather than an exception.
        controller.pause().newIntent(intent).resume();
        waitFor(() -> colours.product != null);
        assertEquals(47, colours.product == null ? -1 : colours.product.getId());
    }

    @Test
    public void optionStepStrategies() throws Exception {
        // PRESELECT (the default) shows a step left with one value and picks it; SKIP passes over it
        for (SingleOptionStepStrategy strategy : SingleOptionStepStrategy.values()) {
            PIOConfig config = config();
            config.setSingleOptionStepStrategy(strategy);
            ActivityProductOptions options = options(details(config, "Prints", ActivityProductDetails.class));
            // Choosing 8x10 leaves one finish, Glossy at $4.99. PRESELECT shows that step and SKIP
            // leaves the container empty; both end on PRINT-8X10-GL.
            pick(options, "8x10");
            assertEquals(strategy == SingleOptionStepStrategy.PRESELECT ? "Finish, Glossy $4.99" : "",
                    options.stepsContainer.getChildCount() == 0 ? "" : stepShown(options));
            assertEquals("PRINT-8X10-GL", photoSelection(options).getStringExtra("PRODUCT_VARIANT_SKU"));
        }
    }

    @Test
    public void pricesShownInTheCurrencyByKindOfPricing() throws Exception {
        PIOConfig config = config();
        // Yen, a 25% retail discount, a vendor logo on the details screen and the offer banner on
        // mugs.
        config.setCurrencyCode("JPY");
        config.setRetailDiscountPercent(25);
        // with the offer banner the retail price is struck through in the price line instead
        config.setVendorLogoOnScreen(Screen.PRODUCT_DETAILS, R.drawable.placeholder_product_image);
        config.setProductsWithSpecialOfferBanner(Arrays.asList(ProductType.MUGS));
        ActivityProducts products = products(config);
        // The shown price is the retail price less 25%, rounded to whole yen: 4,024 × 0.75 =
        // 3,018, and 199 × 0.75 = 149.25 → 149. For mugs, which carry the banner, the price line
        // holds both figures, 3,017 × 0.75 = 2,262.75 → 2,263, and the retail line is hidden.
        String[][] shown = { { "Prints", "¥149 each", "Retail ¥199" }, { "Mugs", "Starting at ¥3,017 ¥2,263", "" },
                { "T-Shirts", "¥3,018", "Retail ¥4,024" } };
        for (String[] product : shown) {
            Activity screen = details(products, product[0], ActivityProductDetails.class).get();
            assertEquals(product[1], text(screen, R.id.container_create_it, R.id.textview_price_starting_at));
            View retail = screen.findViewById(R.id.container_create_it).findViewById(R.id.textview_retail_price);
            // The retail view is read only when visible, so a hidden one counts as empty text.
            assertEquals(product[2], retail.getVisibility() == View.VISIBLE ? text(retail) : "");
        }
        ActivityProductOptions options = options(details(products, "Prints", ActivityProductDetails.class).get());
        // The option step shows the same discounted yen prices for each variant.
        assertEquals("Size, 4x6 ¥149, 8x10 ¥753", stepShown(options));
    }
}
