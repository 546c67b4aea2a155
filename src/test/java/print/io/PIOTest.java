/*
 * Checks how PIO validates, stores and restores its configuration, and what it keeps across a
 * simulated restart. setConfig either stores the given config or throws PIOException and leaves no
 * config set; rejection captures that message. loseProcessState nulls the static fields that hold
 * the config and the cart. Tests can then show that getRestoredPIOConfig, getShoppingCart and
 * getLastOrder read back what was saved through the context, not what was in memory. OrderTest
 * reuses loseProcessState as its teardown.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.piopublic.PaymentOption;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import unnamed.AddressStore;
import unnamed.ApiRequests;
import unnamed.CartStore;
import unnamed.OrderStore;

@RunWith(RobolectricTestRunner.class)
public class PIOTest {

    /**
     * Analytics tracker whose callbacks do nothing. storedConfigComesBackAfterARestart uses it to
     * check that a restored config still holds a tracker of this exact class.
     */
    public static class RecordingTracker implements AnalyticsTracker {
        private static final long serialVersionUID = 1L;

        String name = "recording";

        public void trackAction(Context context, ActionEvent event) {
        }

        public void trackScreen(Context context, ScreenViewEvent event) {
        }

        public void trackTransaction(Context context, TransactionEvent event) {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Smallest config that passes validation: only a recipe ID is set. The rules test breaks one
     * setting at a time on top of it.
     */
    static PIOConfig validConfig() {
        PIOConfig config = new PIOConfig();
        config.setRecipeID("recipe-1");
        return config;
    }

    /** Forgets what the process held in memory, as after a restart. */
    static void loseProcessState() throws Exception {
        // The paid flag is static, so it is reset here; tests that need a successful payment set
        // it again themselves.
        billing.BillingService.setPaid(false);
        // The screens' background work ends first, so that none of it brings the state back
        Field executor = unnamed.ViewUtils.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // Polls the executor's active count every 20 ms, at most 100 times, so a stuck task delays
        // teardown by about 2 seconds rather than hanging it.
        for (int i = 0; i < 100 && ((java.util.concurrent.ThreadPoolExecutor) executor.get(null)).getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        // Each pair names a class and one of its static fields. Nulling them drops the config, the
        // cart and the cart snapshot, so the next read must come from storage.
        for (Object[] field : new Object[][] { { PIO.class, "config" }, { CartStore.class, "cart" },
                { CartStore.class, "snapshot" } }) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        loseProcessState();
    }

    /**
     * Returns the PIOException message for a rejected config and also checks that no config is
     * held afterwards; fail covers a config that was accepted.
     */
    private String rejection(PIOConfig config) {
        try {
            PIO.setConfig(context, config);
        } catch (PIOException e) {
            assertNull(PIO.getConfig());
            return e.getMessage();
        }
        fail("config was accepted");
        return null;
    }

    @Test
    public void setConfigValidatesAndStoresTheConfig() throws Exception {
        PIOConfig config = validConfig();
        PIO.setConfig(context, config);
        // A valid config is stored as the same instance.
        assertSame(config, PIO.getConfig());

        // A three-letter country code is rejected. Because rejection asserts that getConfig is
        // null, the valid config set just before is dropped too.
        config = validConfig();
        config.setCountryCode("USA");
        assertEquals("Country code must be 2 letters.", rejection(config));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchingBetweenLiveAndStagingClearsTheCaches() throws Exception {
        // Reaches the static response cache by reflection so that an entry can be planted and
        // checked.
        Field field = ApiRequests.class.getDeclaredField("cache");
        field.setAccessible(true);
        java.util.Map<String, String> cache = (java.util.Map<String, String>) field.get(null);
        PIO.setConfig(context, validConfig());
        cache.put("products", "{}");
        // Setting another staging config keeps the planted entry.
        PIO.setConfig(context, validConfig());
        assertTrue(cache.containsKey("products"));

        PIOConfig live = validConfig();
        live.setLiveApplication(true);
        // Switching to a live config empties the cache.
        PIO.setConfig(context, live);
        assertTrue(cache.isEmpty());
    }

    @Test
    public void validationRules() {
        // Each block breaks one rule on a fresh valid config and expects its message. The cases
        // are an empty recipe ID, a two-letter currency, an app product outside the available
        // products, disabling a screen that cannot be disabled, a 100% discount (allowed range 0
        // to 99), an unsupported jump-to screen, a navigate-back screen that equals the jump-to
        // screen or cannot be jumped to, and a payment list whose only entry is null.
        PIOConfig config = validConfig();
        config.setRecipeID("");
        assertEquals("Application must set recipe ID.", rejection(config));

        config = validConfig();
        config.setCurrencyCode("US");
        assertEquals("Currency code must be 3 letters.", rejection(config));

        config = validConfig();
        config.setAvailableProducts(new ArrayList<ProductType>(Arrays.asList(ProductType.MUGS)));
        config.setProductFromApp(ProductType.PRINTS);
        assertEquals("Product PRINTS is not supported.", rejection(config));

        config = validConfig();
        config.setDisabledScreens(Arrays.asList(Screen.PRODUCT_DETAILS));
        assertEquals("Screen PRODUCT_DETAILS can not be disabled.", rejection(config));

        config = validConfig();
        config.setRetailDiscountPercent(100);
        assertEquals("Retail discount percentage must be in range [0-99].", rejection(config));

        config = validConfig();
        config.setJumpToScreen(Screen.PRODUCT_OPTIONS);
        assertEquals("Screen PRODUCT_OPTIONS does not support 'jump to' functionality.", rejection(config));

        config = validConfig();
        config.setJumpToScreen(Screen.SHOPPING_CART);
        config.setNavigateBackScreen(Screen.SHOPPING_CART);
        assertEquals("Navigate back screen must be different then 'jump to' screen.", rejection(config));

        config = validConfig();
        config.setJumpToScreen(Screen.SHOPPING_CART);
        config.setNavigateBackScreen(Screen.PRODUCT_DETAILS);
        assertEquals("Navigate back to screen must support 'jump to' functionality.", rejection(config));

        config = validConfig();
        config.setPaymentOptions(new ArrayList<PaymentOption>(Collections.<PaymentOption>singletonList(null)));
        assertEquals("No payment options were defined.", rejection(config));
    }

    @Test
    public void validationTrimsPhotoSourcesAndV2Products() throws Exception {
        PIOConfig config = validConfig();
        List<PhotoSource> sources = new ArrayList<PhotoSource>();
        for (int i = 0; i < 8; i++) {
            sources.add(new PhonePhotoSource());
        }
        config.setPhotoSources(sources);
        // Eight photo sources are cut to six. Under V2, stone coasters are dropped from the
        // products, leaving only mugs.
        config.setScreenVersion(ScreenVersion.V_2);
        config.setAvailableProducts(new ArrayList<ProductType>(Arrays.asList(ProductType.MUGS, ProductType.STONE_COASTERS)));
        PIO.setConfig(context, config);
        assertEquals(6, PIO.getConfig().getPhotoSources().size());
        assertEquals(Arrays.asList(ProductType.MUGS), PIO.getConfig().getAvailableProducts());
    }

    @Test
    public void storedConfigComesBackAfterARestart() throws Exception {
        PIOConfig config = validConfig();
        config.setCountryCode("DE");
        config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.<PhotoSource>asList(new PhonePhotoSource())));
        config.setAnalyticsTrackers(new ArrayList<AnalyticsTracker>(Arrays.<AnalyticsTracker>asList(new RecordingTracker())));
        PIO.setConfig(context, config);
        // Saved through setConfig and then wiped from memory, the config comes back from storage
        // with its recipe, country, photo source type and tracker type.
        loseProcessState();

        PIOConfig restored = PIO.getRestoredPIOConfig(context);
        assertEquals("recipe-1", restored.getRecipeID());
        assertEquals("DE", restored.getCountryCode());
        assertTrue(restored.getPhotoSources().get(0) instanceof PhonePhotoSource);
        assertTrue(restored.getAnalyticsTrackers().get(0) instanceof RecordingTracker);
    }

    @Test
    public void shoppingCartSurvivesARestart() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        // Quantity 3 at 9.5 each gives a restored total of 3 × 9.5 = 28.5.
        cart.addItem(new CartItem(null, null, null, 0, 1, 3, 9.5, ProductType.MUGS.getId()));
        PIO.setShoppingCart(context, cart);
        loseProcessState();

        ShoppingCart restored = PIO.getShoppingCart(context);
        assertEquals(1, restored.getItems().size());
        assertEquals(3, restored.getItems().get(0).getQuantity());
        assertEquals(28.5, restored.getTotal(), 0.001);
    }

    @Test
    public void lastOrderAndShippingAddresses() throws Exception {
        // With no saved order the result is null; once OrderStore holds one, its id is read back.
        assertNull(PIO.getLastOrder(context));
        OrderStore.save(context, new print.io.beans.OrderInfo(new org.json.JSONObject("{\"OrderId\":\"A1\"}")));
        assertEquals("A1", PIO.getLastOrder(context).getOrderId());

        AddressStore.save(context, new ArrayList<print.io.beans.productvariants.Address>(
                Arrays.asList(new print.io.beans.productvariants.Address())));
        // clearShippingAddresses empties what AddressStore had saved.
        PIO.clearShippingAddresses(context);
        assertTrue(AddressStore.load(context).isEmpty());
    }

    @Test
    public void version() {
        assertEquals("3.2.17", PIO.getVersion());
    }
}
