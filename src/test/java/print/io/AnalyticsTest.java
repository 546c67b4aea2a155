/*
 * Checks that analytics events reach the configured trackers. A Recorder tracker keeps every event
 * it is handed in a static list, which the screen and action lookups search by name. Hits sent by
 * GoogleAnalyticsTracker are read back from the collector of TestSupport's server, each as a map
 * from parameter name to value. One test walks a host through the product screens and a
 * transaction. Another checks which trackers still send after process state is lost, and the last
 * checks the fields of each hit type.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static print.io.TestSupport.next;
import static print.io.TestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.BaseEvent;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;
import print.io.analytics.impl.GoogleAnalyticsTracker;
import print.io.beans.Product;
import unnamed.AnalyticsDispatcher;
import unnamed.ProductTypeUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    public static class Recorder implements AnalyticsTracker {
        private static final long serialVersionUID = 1L;

        /**
         * Static, so it can be read without a reference to the Recorder inside the config; each
         * test that uses it must clear it first. A CopyOnWriteArrayList lets the lookups and loops
         * iterate while a tracker call adds an event, without a ConcurrentModificationException.
         */
        static final List<BaseEvent> events = new CopyOnWriteArrayList<BaseEvent>();

        public void trackAction(Context context, ActionEvent event) {
            events.add(event);
        }

        public void trackScreen(Context context, ScreenViewEvent event) {
            events.add(event);
        }

        public void trackTransaction(Context context, TransactionEvent event) {
            events.add(event);
        }
    }

    /**
     * Returns the first recorded screen view with this name, or null while none has arrived yet;
     * name must not be null.
     */
    private static ScreenViewEvent screen(String name) {
        for (BaseEvent event : Recorder.events) {
            if (event instanceof ScreenViewEvent && name.equals(((ScreenViewEvent) event).getScreenName())) {
                return (ScreenViewEvent) event;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded action whose action string equals name, or null if there is none.
     */
    private static ActionEvent action(String name) {
        for (BaseEvent event : Recorder.events) {
            if (event instanceof ActionEvent && name.equals(((ActionEvent) event).getAction())) {
                return (ActionEvent) event;
            }
        }
        return null;
    }

    /**
     * The list belongs to the shared server rather than to one test, so tests clear it before
     * sending.
     */
    private static List<Map<String, String>> hits() throws Exception {
        return TestSupport.server().collector.hits;
    }

    @Test
    public void hostTrackerFollowsTheUserThroughTheScreens() throws Exception {
        // Events from an earlier test would otherwise satisfy the waits and lookups below.
        Recorder.events.clear();
        PIOConfig config = TestSupport.config();
        config.setAnalyticsTrackers(new ArrayList<AnalyticsTracker>(Arrays.<AnalyticsTracker>asList(new Recorder())));
        Activity host = TestSupport.host(config);
        PIO.start(host);
        ActivityProducts products = next(next(host, PIOActivity.class), ActivityProducts.class);
        final ListView list = (ListView) products.findViewById(R.id.listview_products);
        waitFor(() -> list.getAdapter().getCount() > 0);
        Product product = (Product) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        final ActivityProductDetails details = next(products, ActivityProductDetails.class);
        waitFor(() -> details.product != null && details.productVariants != null);
        details.onClickCreateIt(null);
        // The order's transaction, as ActivityPaymentMethod reports a placed order.
        AnalyticsDispatcher.trackTransaction(details, "PIO-1001", 31.5, "USD", Arrays.asList("SAVE10", "FREESHIP"));
        // Waits for the five events checked below: two screens, two actions and the transaction.
        // The extra check for "Create product" keeps five unrelated events from ending the wait
        // too early.
        waitFor(() -> Recorder.events.size() >= 5 && action("Create product") != null);

        assertNotNull(screen("Products"));
        assertNotNull(screen("Product Details"));
        ActionEvent selected = action("Product selected");
        // The product's name is reported as the category of the selection action.
        assertEquals(product.getName(), selected.getCategory());
        assertEquals("From products list", selected.getLabel());
        // The "Create product" category is the product type resolved from the config and the
        // product id, not the product name.
        assertEquals(ProductTypeUtils.findProductType(config, product.getId()).name(), action("Create product").getCategory());
        TransactionEvent transaction = null;
        for (BaseEvent event : Recorder.events) {
            // Every event carries the same anonymous id as the first one.
            assertEquals(Recorder.events.get(0).getAnonymousId(), event.getAnonymousId());
            if (event instanceof TransactionEvent) {
                transaction = (TransactionEvent) event;
            }
        }
        assertNotNull(Recorder.events.get(0).getAnonymousId());
        assertEquals("PIO-1001", transaction.getTransactionId());
        assertEquals(31.5, transaction.getTransactionRevenue(), 0);
        assertEquals("USD", transaction.getCurrencyCode());
        // The affiliation is not an argument of trackTransaction, so the dispatcher fills it in;
        // the expected value is the one the test config yields.
        assertEquals("recipe-1-staging", transaction.getTransactionAffiliation());
        assertEquals(Arrays.asList("SAVE10", "FREESHIP"), transaction.getCouponCodes());
    }

    @Test
    public void googleTrackerSendsHitsOnlyWithATrackingId() throws Exception {
        hits().clear();
        PIOConfig config = TestSupport.config();
        config.setAnalyticsTrackers(new ArrayList<AnalyticsTracker>(Arrays.<AnalyticsTracker>asList(
                new GoogleAnalyticsTracker(), new GoogleAnalyticsTracker("UA-1234-5"))));
        Activity host = TestSupport.host(config);
        // After a restart the trackers come back from the stored config.
        PIOTest.loseProcessState();
        AnalyticsDispatcher.trackScreen(host, "Products");
        AnalyticsDispatcher.trackEvent(host, "MUGS", "Create product");
        // A null coupon list is accepted.
        AnalyticsDispatcher.trackTransaction(host, "PIO-1001", 31.5, "USD", null);
        waitFor(() -> hits().size() >= 3);

        List<String> types = new ArrayList<String>();
        for (Map<String, String> hit : hits()) {
            // Every hit carries "UA-1234-5", so the tracker without an id sent nothing.
            assertEquals("UA-1234-5", hit.get("tid"));
            types.add(hit.get("t"));
        }
        // Exactly three hits means no event was sent twice.
        assertEquals(3, types.size());
        assertTrue(types.containsAll(Arrays.asList("screenview", "event", "transaction")));
    }

    @Test
    public void hitFieldsOfEachEventType() throws Exception {
        hits().clear();
        Context context = RuntimeEnvironment.getApplication();
        // The tracker is called directly here, with no config or dispatcher involved.
        GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker("UA-1234-5");
        ScreenViewEvent screen = new ScreenViewEvent();
        screen.setAnonymousId("user-1");
        screen.setScreenName("Shopping Cart");
        tracker.trackScreen(context, screen);
        ActionEvent action = new ActionEvent();
        action.setAnonymousId("user-1");
        action.setCategory("MUGS");
        action.setAction("Shipment review item deleted");
        action.setLabel("$12.00");
        action.setValue(2.9);
        tracker.trackAction(context, action);
        // The same event is sent again without label and value, to see how absent fields are
        // encoded.
        action.setLabel(null);
        action.setValue(null);
        tracker.trackAction(context, action);
        TransactionEvent transaction = new TransactionEvent();
        transaction.setAnonymousId("user-1");
        transaction.setTransactionId("PIO-1001");
        transaction.setTransactionRevenue(31.5);
        transaction.setCurrencyCode("EUR");
        transaction.setTransactionAffiliation("recipe-1-staging");
        transaction.setCouponCodes(Arrays.asList("SAVE10", "FREESHIP"));
        tracker.trackTransaction(context, transaction);
        TransactionEvent noCoupons = new TransactionEvent();
        noCoupons.setAnonymousId("user-1");
        // A transaction with only an anonymous id, passed through the copy constructor.
        tracker.trackTransaction(context, new TransactionEvent(noCoupons));

        // There is no waitFor here: all five hits must already be recorded by the time each track
        // call returns.
        assertEquals(5, hits().size());
        for (Map<String, String> hit : hits()) {
            assertEquals("1", hit.get("v"));
            assertEquals("UA-1234-5", hit.get("tid"));
            assertEquals(context.getPackageName(), hit.get("an"));
            assertEquals(context.getPackageName(), hit.get("aid"));
            assertEquals(java.util.Locale.getDefault().toString(), hit.get("ul"));
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen resolution is written as height before width.
            assertEquals(metrics.heightPixels + "x" + metrics.widthPixels, hit.get("sr"));
            assertEquals("user-1", hit.get("cid"));
        }
        Map<String, String> hit = hits().get(0);
        assertEquals("screenview", hit.get("t"));
        assertEquals("Shopping Cart", hit.get("cd"));
        hit = hits().get(1);
        assertEquals("event", hit.get("t"));
        assertEquals("MUGS", hit.get("ec"));
        assertEquals("Shipment review item deleted", hit.get("ea"));
        assertEquals("$12.00", hit.get("el"));
        // The value 2.9 is sent as "2", so the fraction is dropped rather than rounded.
        assertEquals("2", hit.get("ev"));
        hit = hits().get(2);
        // Null label and value leave the keys out of the hit entirely, instead of sending them as
        // empty strings.
        assertFalse(hit.containsKey("el"));
        assertFalse(hit.containsKey("ev"));
        hit = hits().get(3);
        assertEquals("transaction", hit.get("t"));
        assertEquals("PIO-1001", hit.get("ti"));
        assertEquals("31.5", hit.get("tr"));
        assertEquals("EUR", hit.get("cu"));
        assertEquals("recipe-1-staging", hit.get("ta"));
        // Coupon codes are joined with commas in list order.
        assertEquals("SAVE10,FREESHIP", hit.get("tcc"));
        // With no coupons, tcc is still present as an empty string, unlike the omitted el and ev.
        assertEquals("", hits().get(4).get("tcc"));
    }
}
