/*
 * Acts as the static entry point of the SDK and keeps one configuration in a static field that
 * every caller shares. The host calls setConfig, which validates and normalises the config,
 * persists it through ConfigStore, and clears API caches when the live/staging flag changes. The
 * host then calls start, which checks its inputs and the API level, runs startup initialisation
 * and launches PIOActivity. getRestoredPIOConfig reloads the persisted config when the field is
 * empty, and the SDK activities call it on creation. The remaining methods delegate cart,
 * last-order and shipping-address storage to their stores.
 */
package print.io;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.OrderInfo;
import print.io.beans.cart.ShoppingCart;
import print.io.photosource.PhotoSource;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;

import unnamed.CartStore;
import unnamed.CartUpdateAction;
import unnamed.ConfigStore;
import unnamed.Logger;
import unnamed.BackgroundUploadTracker;
import unnamed.OrderStore;
import unnamed.AddressStore;
import unnamed.CartPriceRequest;
import unnamed.ProductTemplates;
import unnamed.StartupTask;
import unnamed.StringUtils;
import unnamed.ApiRequests;
import unnamed.ViewUtils;

public class PIO {

    private static final Logger log = new Logger(PIO.class);

    /**
     * Null until setConfig succeeds or a stored copy is restored; a failed setConfig sets it back
     * to null.
     */
    private static PIOConfig config;

    /**
     * Returns application configuration.
     * 
     * @return application configuration object. Null if no configuration is present.
     * @see {@link #setConfig(Context, PIOConfig)}
     */
    public static PIOConfig getConfig() {
        return config;
    }

    /**
     * Returns last order.
     * 
     * @param context context
     * @return last order. Null if there was no such order stored.
     */
    public static OrderInfo getLastOrder(Context context) {
        return OrderStore.load(context);
    }

    /**
     * Restores the stored config if none is currently set.
     * 
     * @param context can not be null.
     * @return current config, or null if none was set or stored.
     * 
     * @see {@link #setConfig(Context, PIOConfig)}
     */
    public static PIOConfig getRestoredPIOConfig(Context context) {
        // Storage is read only when nothing is in memory, so a config set by setConfig in this
        // process takes precedence over the stored copy.
        if (config == null) {
            restoreConfig(context);
        }
        return config;
    }

    /**
     * @param context can not be null.
     * @return stored shopping cart.
     */
    public static ShoppingCart getShoppingCart(Context context) {
        return CartStore.load(context);
    }

    public static String getVersion() {
        return "3.2.17";
    }

    /**
     * @param pioConfig if invalid or null exeption will be thrown.
     * @throws PIOException if passed in PIO configuration is invalidate.
     */
    public static void setConfig(Context context, PIOConfig pioConfig) throws PIOException {
        if (pioConfig == null) {
            throw new PIOException("Failed to set PIO SDK Config. PIOConfig can not be null.");
        }

        // validateConfig returns its exception instead of throwing, and it can modify pioConfig
        // (nulls removed, photo sources trimmed, products filtered) before that object is stored.
        PIOException e = validateConfig(pioConfig);
        if (e == null) {
            // The previous config is read before saving, so the comparison uses the persisted
            // copy. Example: stored staging and new live gives different flags, so caches are
            // cleared; with nothing stored, no clearing happens.
            PIOConfig oldConfig = ConfigStore.loadConfig(context);
            config = pioConfig;
            saveConfig(context);
            if (oldConfig != null && config.isLiveApplication() != oldConfig.isLiveApplication()) {
                log.info("Caches will be cleared as launch configuration has changed.");
                ApiRequests.clearCache();
            }
        } else {
            // A rejected config also discards any earlier valid one, so a later start throws
            // "PIOConfig is not set".
            config = null;
            log.error("Failed to set PIO SDK Config. PIOConfig is not valid.");
            throw e;
        }
    }

    /**
     * Sets shopping cart.
     * 
     * @param cart shopping cart to store.
     */
    public static void setShoppingCart(Context context, ShoppingCart cart) {
        CartStore.save(context, cart);
    }

    /**
     * Starts PIO SDK. Invoke this method only after {@link #setConfig(Context, PIOConfig)} will be invoked.
     * 
     * @throws PIOException if SDK can not be started.
     */
    public static void start(Context context) throws PIOException {
        // The checks run in order: a null context, then a missing config, each throwing before
        // anything else happens.
        if (context == null) {
            throw new PIOException("Failed to start PIO SDK. Context can not be null.");
        }
        if (config == null) {
            throw new PIOException("Failed to start PIO SDK. PIOConfig is not set.");
        }

        // On an unsupported API level this method shows a dialog and returns without throwing, so
        // callers such as ActivitySplash still finish.
        if (isSdkSupported(context)) {
            log.info("Preparing PIO SDK for start.");
            // Initialisation finishes before PIOActivity is launched; StartupTask.run is called
            // directly on the calling thread.
            initSdk(context);
            context.startActivity(new Intent(context, PIOActivity.class));
            log.info("PIO SDK is starting in " + (config.isLiveApplication() ? "live" : "staging") + " mode...");
        } else {
            log.error("Failed to start PIO SDK. PIO SDK is not supported on Android version " + Build.VERSION.SDK_INT
                    + ".");
        }
    }

    private static void initSdk(Context context) {
        new StartupTask(context).run();

        CartPriceRequest.init(context);
        BackgroundUploadTracker.init(context);

        ViewUtils.registerResumeAction(new CartUpdateAction(context));
    }

    private static boolean isSdkSupported(final Context context) {
        // Below API level 14 this returns false after showing the dialog; 14 and above returns
        // true with no UI.
        if (Build.VERSION.SDK_INT < 14) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("We are sorry but your phone does not support Print.IO SDK, please update to Android 4.0 or above");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            builder.show();
            return false;
        } else {
            return true;
        }
    }

    private static void restoreConfig(Context context) {
        // When nothing is stored, config keeps its current value, which is null on the path
        // through getRestoredPIOConfig.
        PIOConfig storedConfig = ConfigStore.loadConfig(context);
        if (storedConfig != null) {
            config = storedConfig;
        }
        log.info("PIO config restored: " + ((config != null) ? "successfully" : "unsuccessfully"));
    }

    private static void saveConfig(Context context) {
        boolean success = ConfigStore.saveConfig(context, config, true);
        log.info("PIO config stored: " + (success ? "successfully" : "unsuccessfully"));
    }

    public static void clearShippingAddresses(Context context) {
        // Replaces the stored addresses with an empty list instead of deleting the entry.
        AddressStore.save(context, new ArrayList<>(0));

    }

    /**
     * @return null if validation was successful.
     */
    private static PIOException validateConfig(PIOConfig config) {

        // Each removeNulls call edits the config's own collection, and a message is logged only
        // when it returns true.
        if (ViewUtils.removeNulls(config.getAvailableProducts())) {
            log.info("null objects have been removed from set of available products.");
        }
        if (ViewUtils.removeNulls(config.getPhotoSources())) {
            log.info("null objects have been removed from set of available photo sources.");
        }
        if (ViewUtils.removeNulls(config.getPaymentOptions())) {
            log.info("null objects have been removed from set of available payment options.");
        }
        if (ViewUtils.removeNulls(config.getImageUris())) {
            log.info("null objects have been removed from passed in images.");
        }

        if (StringUtils.isEmpty(config.getRecipeID())) {
            return new PIOException("Application must set recipe ID.");
        }
        // Both codes are optional and only their length is checked: "US" passes as a country code,
        // "USA" fails, and an empty code is accepted.
        if (StringUtils.isNotEmpty(config.getCountryCode()) && config.getCountryCode().length() != 2) {
            return new PIOException("Country code must be 2 letters.");
        }
        if (StringUtils.isNotEmpty(config.getCurrencyCode()) && config.getCurrencyCode().length() != 3) {
            return new PIOException("Currency code must be 3 letters.");
        }
        // A product preselected by the app must be one of the available products.
        if (config.getProductFromApp() != null && !config.getAvailableProducts().contains(config.getProductFromApp())) {
            return new PIOException("Product " + config.getProductFromApp().name() + " is not supported.");
        }
        if (ViewUtils.isNotEmpty(config.getDisabledScreens())) {
            for (Screen screen : config.getDisabledScreens()) {
                if (!screen.isDisableReady()) {
                    return new PIOException("Screen " + screen + " can not be disabled.");
                }
            }
        }

        // A null discount skips this check; otherwise the range 0 to 99 is inclusive, so 99 passes
        // and 100 fails.
        if (config.getRetailDiscountPercent() != null
                && (config.getRetailDiscountPercent() < 0 || config.getRetailDiscountPercent() > 99)) {
            return new PIOException("Retail discount percentage must be in range [0-99].");
        }

        // A jump-to screen must support jumping and must not be disabled; an optional
        // navigate-back screen must differ from it, must not be disabled, and must support jumping
        // too.
        if (config.getJumpToScreen() != null) {
            Screen jumpToScreen = config.getJumpToScreen();
            Screen navigateBackScreen = config.getNavigateBackScreen();

            if (!jumpToScreen.isJumpToScreenEnabled()) {
                return new PIOException("Screen " + config.getJumpToScreen()
                        + " does not support 'jump to' functionality.");
            }

            if (ViewUtils.contains(config.getDisabledScreens(), jumpToScreen)) {
                return new PIOException("'Jump to' screen " + jumpToScreen + " must not be disabled.");
            }

            if (navigateBackScreen != null) {
                if (navigateBackScreen == config.getJumpToScreen()) {
                    return new PIOException("Navigate back screen must be different then 'jump to' screen.");
                }

                if (ViewUtils.contains(config.getDisabledScreens(), navigateBackScreen)) {
                    return new PIOException("Navigate back screen " + navigateBackScreen + " must not be disabled.");
                }

                if (!navigateBackScreen.isJumpToScreenEnabled()) {
                    return new PIOException("Navigate back to screen must support 'jump to' functionality.");
                }
            }
        }

        // This runs after null removal, so a payment list holding only nulls fails here.
        if (ViewUtils.isEmpty(config.getPaymentOptions())) {
            return new PIOException("No payment options were defined.");
        }

        // This case only logs a warning and does not reject the config.
        if (config.isPhotosourcesDisabled() && ViewUtils.isEmpty(config.getImageUris())) {
            log.warn("Photosources are disabled and no images were passed to the SDK.");
        }

        // Longer lists are cut to their first six entries in order; for example, 8 sources become
        // sources 0 to 5 and the last two are dropped.
        if (config.getPhotoSources() != null && config.getPhotoSources().size() > 6) {
            List<PhotoSource> photoSources = new ArrayList<PhotoSource>(6);
            for (int i = 0; i < 6; i++) {
                photoSources.add(config.getPhotoSources().get(i));
            }
            config.setPhotoSources(photoSources);
            log.warn("SDK allows up to 6 photo sources. Only first 6 photo sources will be used.");
        }

        // For V2 screens only products that have templates are kept, in their original order. For
        // example, 5 available with 3 templated leaves 3 and logs a delta of 2.
        if (config.getScreenVersion() == ScreenVersion.V_2) {
            List<ProductType> v2Products = ProductTemplates.getProductTypesWithTemplates();
            List<ProductType> filteredProducts = new ArrayList<ProductType>();
            for (ProductType type : config.getAvailableProducts()) {
                if (v2Products.contains(type)) {
                    filteredProducts.add(type);
                }
            }
            if (filteredProducts.size() != config.getAvailableProducts().size()) {
                int delta = config.getAvailableProducts().size() - filteredProducts.size();
                config.setAvailableProducts(filteredProducts);
                log.warn(delta
                        + " unsupported product(s) by V2 screeens have been omitted from list of available products.");
            }
        }

        return null;
    }
}
