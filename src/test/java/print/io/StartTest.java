/*
 * Robolectric tests that drive the SDK's start from a host activity: PIO.setConfig, then PIO.start
 * opens PIOActivity, which starts the first screen for a result, and the helpers follow that chain
 * through the recorded intents, building each screen from its intent. The tests cover the first
 * screen the config chooses, the splash's version check, the side menu's entries and visibility,
 * and the flow's result reaching PIOActivity. They also check how country and currency are guessed
 * from the default Locale, changed, kept and overridden by the config. Tests share the default
 * Locale, the "print.io.hosts" system property and process state, which tearDown puts back or
 * clears.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.config;
import static print.io.TestSupport.host;
import static print.io.TestSupport.next;
import static print.io.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import print.io.beans.Product;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import print.io.piopublic.SideMenuButton;

/**
 * Issue 3: the start, the splash, the side menu and its screens, country and currency.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Captured when the test object is built so tearDown can restore it, because tests switch the
     * default to UK or JAPAN, and that drives the guessed country and currency in later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        PIOTest.loseProcessState();
    }

    /** PIO.start from the host, then the screen PIOActivity opens. */
    private static Intent firstScreen(PIOConfig config) throws Exception {
        // Setting the config on a host activity must come before PIO.start, as
        // startWithoutAConfigFails shows.
        Activity host = host(config);
        PIO.start(host);
        PIOActivity pio = next(host, PIOActivity.class);
        // The first screen is returned unbuilt, so callers can check its class and extras or build
        // it themselves.
        return shadowOf(pio).getNextStartedActivityForResult().intent;
    }

    private static ActivityProducts products(PIOConfig config) throws Exception {
        // setup runs the screen through create, start and resume. The products arrive from
        // background work, so the main looper is run until at least one row is listed.
        final ActivityProducts products = Robolectric.buildActivity(ActivityProducts.class, firstScreen(config)).setup().get();
        waitFor(() -> listed(products).size() > 0);
        return products;
    }

    private static List<String> listed(Activity products) {
        ListView list = (ListView) products.findViewById(R.id.listview_products);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Product product = (Product) list.getAdapter().getItem(i);
            // A row reads as the name, then a space and the formatted price when price info is
            // present, for example "Mugs $14.99", or just the name without it.
            names.add(product.getName() + (product.getPriceInfo() != null ? " " + product.getPriceInfo().getFormattedPrice() : ""));
        }
        return names;
    }

    /** Picks the entry named so in a country or currency picker opened from the side menu. */
    private static void pick(ActivitySideMenu from, int entry, Class<? extends ActivityCountry> picker, String name) throws Exception {
        from.findViewById(R.id.imageview_menu).performClick();
        from.findViewById(entry).performClick();
        // Peeked rather than taken, so next() can still find and build the picker. The same intent
        // is handed back as the request when the result is delivered.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        final ActivityCountry screen = next(from, picker);
        final ListView list = (ListView) screen.findViewById(R.id.listview_picker);
        // The picker's adapter is only set once its entries have loaded.
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared as strings. If no entry matches, nothing is clicked and the
            // isFinishing assertion below fails.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not pass the picker's result back to the opener by itself, so RESULT_OK
        // with no data is delivered here. After handling it, the side menu must be closed.
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(from.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void startOpensTheProductsScreenOrTheProductOrJumpToScreen() throws Exception {
        ActivityProducts products = products(config());
        List<String> names = listed(products);
        // With TestSupport's config and the default locale, Prints and Mugs are listed with dollar
        // prices, and Phone Cases is not listed at all.
        assertTrue(names.toString(), names.contains("Prints $0.99") && names.contains("Mugs $14.99"));
        assertFalse(names.toString().contains("Phone Cases"));

        ((ListView) products.findViewById(R.id.listview_products)).performItemClick(null, names.indexOf("Mugs $14.99"), 0);
        // Tapping the Mugs row starts the details screen for a result, carrying the product id 47.
        Intent details = shadowOf(products).getNextStartedActivityForResult().intent;
        assertEquals(ActivityProductDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(47, details.getIntExtra("PRODUCT_ID", -1));

        PIOConfig config = config();
        // ScreenVersion.V_2 together with a product from the app skips the list: the first screen
        // is the V2 details screen for the same product id, 47.
        config.setScreenVersion(ScreenVersion.V_2);
        config.setProductFromApp(ProductType.MUGS);
        Intent intent = firstScreen(config);
        assertEquals(ActivityProductDetailsV2.class.getName(), intent.getComponent().getClassName());
        assertEquals(47, intent.getIntExtra("PRODUCT_ID", -1));

        config = config();
        // A jump-to screen replaces the product list as the first screen, and the cart built from
        // that intent reports it was reached by a direct jump.
        config.setJumpToScreen(Screen.SHOPPING_CART);
        intent = firstScreen(config);
        assertEquals(ActivityShoppingCart.class.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ActivityShoppingCart.class, intent).setup().get().isDirectJump());
    }

    /** The host opens the splash; the stand-in offers each recipe (app) its own newest release. */
    private static ActivitySplash splash(String recipe) throws Exception {
        PIOConfig config = config();
        // The recipe chooses which release the services offer. The live-application flag and Play
        // URL turn the version check on, which splashWithoutTheVersionCheck leaves off.
        config.setRecipeID(recipe);
        config.setLiveApplication(true);
        config.setGooglePlayAppUrl("market://details?id=host.app");
        Activity host = host(config);
        // Starts are recorded in one list for the whole app, so clearing it through the host
        // leaves only the splash's own starts to read afterwards.
        shadowOf(host).clearNextStartedActivities();
        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash either finishes at once when no upgrade is offered or shows its dialog
        // layout; the wait ends on whichever happens.
        waitFor(() -> splash.isFinishing() || splash.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
        return splash;
    }

    private static String upgradeText(Activity splash) {
        // Joins the upgrade message and the No button's label with " / ", so one assertion checks
        // both texts.
        return ((TextView) splash.findViewById(R.id.textview_upgrade_to)).getText() + " / "
                + ((Button) splash.findViewById(R.id.button_no)).getText();
    }

    @Test
    public void splashChecksTheVersion() throws Exception {
        // No newer release is offered for this recipe: the splash finishes and goes straight on to
        // PIOActivity.
        ActivitySplash none = splash("recipe-held-back");
        assertTrue(none.isFinishing());
        assertEquals(PIOActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        // An optional upgrade to 3.2.18 shows the dialog with a Later button, and declining
        // continues to PIOActivity.
        ActivitySplash newer = splash("recipe-1");
        assertFalse(newer.isFinishing());
        assertEquals(newer.getString(R.string.upgrade_to, "3.2.18") + " / " + newer.getString(R.string.later), upgradeText(newer));
        newer.findViewById(R.id.button_no).performClick();
        assertTrue(newer.isFinishing());
        assertEquals(PIOActivity.class.getName(), shadowOf(newer).getNextStartedActivity().getComponent().getClassName());

        // A forced upgrade to 3.3.0 labels the No button Exit. Yes opens the host's store URL as
        // the intent data, and No finishes without starting anything.
        ActivitySplash forced = splash("recipe-must-upgrade");
        assertEquals(forced.getString(R.string.upgrade_to_force_upgrade, "3.3.0") + " / " + forced.getString(R.string.exit), upgradeText(forced));
        forced.onClickYes(null);
        assertEquals("market://details?id=host.app", shadowOf(forced).getNextStartedActivity().getDataString());
        forced.findViewById(R.id.button_no).performClick();
        assertTrue(forced.isFinishing());
        assertNull(shadowOf(forced).getNextStartedActivity());
    }

    private static <T extends Activity> T opens(ActivitySideMenu from, int entry, Class<T> screen) throws Exception {
        // performClick runs the entry's listener whether or not the sliding menu is showing, so
        // the menu need not be opened first.
        from.findViewById(entry).performClick();
        return next(from, screen);
    }

    @Test
    public void sideMenuOpensAndClosesAndEachEntryOpensItsScreen() throws Exception {
        PIOConfig config = config();
        config.setHelpUrl("https://help.vendor.example/sdk");
        ActivityProducts products = products(config);
        assertFalse(products.getSlidingMenu().isMenuShowing());
        products.findViewById(R.id.imageview_menu).performClick();
        assertTrue(products.getSlidingMenu().isMenuShowing());
        products.findViewById(R.id.imageview_menu).performClick();
        assertFalse(products.getSlidingMenu().isMenuShowing());

        opens(products, R.id.side_menu_button_about_us, ActivityAbout.class);
        ActivityHelp help = opens(products, R.id.side_menu_button_help, ActivityHelp.class);
        // The help screen loads the config's help URL into its WebView.
        assertEquals("https://help.vendor.example/sdk", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        opens(products, R.id.side_menu_button_how_it_works, ActivityHowItWorks.class);
        opens(products, R.id.side_menu_button_quality_guarantee, ActivityQualityGuarantee.class);
        opens(products, R.id.layout_change_country, ActivityCountry.class);
        opens(products, R.id.layout_change_currency, ActivityCurrency.class);

        products.findViewById(R.id.side_menu_button_contact_us).performClick();
        Intent chooser = shadowOf(products).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Contact us starts a chooser wrapping a mailto intent. The "@" may be percent-encoded in
        // the Uri string, so it is decoded before comparing.
        assertEquals("mailto:support@mail.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString().replace("%40", "@"));

        products.findViewById(R.id.side_menu_button_exit).performClick();
        // Exit returns to the host activity named in the config, with FLAG_ACTIVITY_CLEAR_TOP so
        // the SDK's screens above it are cleared.
        Intent exit = shadowOf(products).getNextStartedActivity();
        assertEquals(config.getHostAppActivity(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void countryAndCurrencyAreGuessedChangedAndKept() throws Exception {
        // A UK locale makes the guessed country GB and the prices pounds: Mugs shows £11.84
        // instead of $14.99.
        Locale.setDefault(Locale.UK);
        // The controller is kept so the screen can be paused and resumed after the picks.
        ActivityController<ActivityProducts> controller = Robolectric.buildActivity(ActivityProducts.class,
                firstScreen(config())).setup();
        final ActivityProducts products = controller.get();
        waitFor(() -> listed(products).size() > 0);
        assertTrue(listed(products).contains("Mugs £11.84"));
        assertEquals("GB", products.getCountryCode());

        // Currency is picked before country, and both picks end up kept: EUR with DE.
        pick(products, R.id.layout_change_currency, ActivityCurrency.class, "Euro");
        pick(products, R.id.layout_change_country, ActivityCountry.class, "Germany");
        // Pausing and resuming makes the screen reload the list with the new codes, so the euro
        // price is waited for.
        controller.pause().resume();
        waitFor(() -> listed(products).contains("Mugs €13.79"));
        assertTrue(listed(products).contains("Mugs €13.79"));
        assertEquals("DE", products.getCountryCode());
        assertEquals("€", ((TextView) products.findViewById(R.id.text_view_change_currency)).getText().toString());

        ActivityAbout about = opens(products, R.id.side_menu_button_about_us, ActivityAbout.class);
        assertEquals("EUR DE", about.getCurrencyCode() + " " + about.getCountryCode());

        // With process state lost and the locale now JAPAN, the list still shows euros: the saved
        // choice wins over the locale guess.
        PIOTest.loseProcessState();
        Locale.setDefault(Locale.JAPAN);
        ActivityProducts again = products(config());
        assertTrue(listed(again).contains("Mugs €13.79"));
        long start = System.currentTimeMillis();
        // On this second start the country and currency load returns true within one second of
        // wall-clock time.
        assertTrue(again.loadCountryAndCurrency());
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void startWithoutAConfigFails() throws Exception {
        Activity host = host(config());
        PIOConfig invalid = config();
        // An empty recipe ID makes setConfig throw, which is ignored here. No config is then set,
        // so start throws with that message and opens no screen.
        invalid.setRecipeID("");
        try {
            PIO.setConfig(host, invalid);
        } catch (PIOException e) {
        }
        try {
            PIO.start(host);
            fail();
        } catch (PIOException e) {
            assertEquals("Failed to start PIO SDK. PIOConfig is not set.", e.getMessage());
        }
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void theFlowsResultClosesTheStartAndOpensTheCartOnlyWhenDone() throws Exception {
        Activity host = host(config());
        PIO.start(host);
        PIOActivity pio = next(host, PIOActivity.class);
        Intent first = shadowOf(pio).getNextStartedActivityForResult().intent;
        ActivityProducts products = Robolectric.buildActivity(ActivityProducts.class, first).setup().get();
        // Products passes an OK result from a later screen on by finishing with RESULT_OK itself.
        products.onActivityResult(49153, Activity.RESULT_OK, null);
        assertTrue(products.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(products).getResultCode());
        // PIOActivity, given OK for its first screen, finishes and opens the shopping cart.
        shadowOf(pio).receiveResult(first, Activity.RESULT_OK, null);
        assertTrue(pio.isFinishing());
        Intent cart = shadowOf(pio).getNextStartedActivity();
        assertEquals(ActivityShoppingCart.class.getName(), cart.getComponent().getClassName());

        PIO.start(host);
        pio = next(host, PIOActivity.class);
        first = shadowOf(pio).getNextStartedActivityForResult().intent;
        // Cleared so that a cart start would show up. On RESULT_CANCELED, PIOActivity finishes and
        // starts nothing.
        shadowOf(pio).clearNextStartedActivities();
        shadowOf(pio).receiveResult(first, Activity.RESULT_CANCELED, null);
        assertTrue(pio.isFinishing());
        assertNull(shadowOf(pio).getNextStartedActivity());
    }

    @Test
    public void sideMenuFollowsTheConfig() throws Exception {
        PIOConfig config = config();
        // With the side menu off, the menu button does nothing and the menu's entries are not in
        // the view tree at all.
        config.setSideMenuEnabled(false);
        ActivityProducts products = products(config);
        products.findViewById(R.id.imageview_menu).performClick();
        assertFalse(products.getSlidingMenu().isMenuShowing());
        assertNull(products.findViewById(R.id.side_menu_button_about_us));

        config = config();
        // Only HELP is listed, so the other entries are GONE. An unchangeable country makes its
        // row unclickable, while currency stays clickable.
        config.setVisibleSideMenuButtons(new ArrayList<SideMenuButton>(Arrays.asList(SideMenuButton.HELP)));
        config.setChangeableCountry(false);
        products = products(config);
        assertEquals(View.VISIBLE, products.findViewById(R.id.side_menu_button_help).getVisibility());
        assertEquals(View.GONE, products.findViewById(R.id.side_menu_button_about_us).getVisibility());
        assertEquals(View.GONE, products.findViewById(R.id.side_menu_button_exit).getVisibility());
        assertFalse(products.findViewById(R.id.layout_change_country).isClickable());
        assertTrue(products.findViewById(R.id.layout_change_currency).isClickable());
    }

    @Test
    public void configCodesWinOverTheSavedAndTheGuessedOnes() throws Exception {
        Locale.setDefault(Locale.UK);
        // This first run under UK guesses GB and pounds; process state is then lost before the
        // config codes are tried.
        assertTrue(listed(products(config())).contains("Mugs £11.84"));
        PIOTest.loseProcessState();

        PIOConfig config = config();
        // Codes from the config win, and they need not match: country DE with currency JPY gives
        // yen prices, for example Mugs ¥2,263.
        config.setCountryCode("DE");
        config.setCurrencyCode("JPY");
        ActivityProducts products = products(config);
        assertTrue(listed(products).toString(), listed(products).contains("Mugs ¥2,263"));
        assertEquals("DE", products.getCountryCode());
    }

    @Test
    public void splashWithoutTheVersionCheck() throws Exception {
        host(config());
        // Without the live-application flag, the splash skips the version check and goes straight
        // to PIOActivity.
        ActivitySplash staging = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(staging.isFinishing());
        assertEquals(PIOActivity.class.getName(), shadowOf(staging).getNextStartedActivity().getComponent().getClassName());

        String hosts = System.getProperty("print.io.hosts");
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so
        // requests to it are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("print.io.hosts", "http://127.0.0.1:" + closed.getLocalPort());
        try {
            // When the check cannot reach the services, an alert is shown, and its positive button
            // finishes the splash without opening PIOActivity.
            final ActivitySplash failed = splash("recipe-1");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> failed.isFinishing());
            assertTrue(failed.isFinishing());
            assertNull(shadowOf(failed).getNextStartedActivity());
        } finally {
            // Restored in finally so a failing assertion does not leave later tests pointed at the
            // closed port.
            System.setProperty("print.io.hosts", hosts);
        }
    }
}
