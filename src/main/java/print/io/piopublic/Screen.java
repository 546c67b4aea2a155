/*
 * Each constant pairs a V_1 activity and a V_2 activity with a flag saying whether it can be the
 * screen to jump to on start. getScreenClass picks the activity by version.
 */
package print.io.piopublic;

import android.app.Activity;

import print.io.ActivityCustomizeList;
import print.io.ActivityCustomizeProduct;
import print.io.ActivityProductDetails;
import print.io.ActivityProductDetailsV2;
import print.io.ActivityProductOptions;
import print.io.ActivityProducts;
import print.io.ActivitySelectPhotos;
import print.io.ActivityShoppingCart;

/**
 * The SDK's screens a host can name: as the screen to jump to on start, the screen to navigate
 * back to, or a screen to disable.
 */
public enum Screen {
    /**
     * Only PRODUCTS and SHOPPING_CART have the jump flag set.
     */
    PRODUCTS(ActivityProducts.class, ActivityProducts.class, true),
    /**
     * This is the only screen whose V_2 activity differs from its V_1 activity.
     */
    PRODUCT_DETAILS(ActivityProductDetails.class, ActivityProductDetailsV2.class, false),
    PRODUCT_OPTIONS(ActivityProductOptions.class, ActivityProductOptions.class, false),
    SELECT_PHOTOS(ActivitySelectPhotos.class, ActivitySelectPhotos.class, false),
    CUSTOMIZE_PRODUCT(ActivityCustomizeProduct.class, ActivityCustomizeProduct.class, false),
    /**
     * Photobook customizing opens the same activity as general product customizing.
     */
    CUSTOMIZE_PHOTOBOOK_PRODUCT(ActivityCustomizeProduct.class, ActivityCustomizeProduct.class, false),
    CUSTOMIZE_LIST_PRODUCT(ActivityCustomizeList.class, ActivityCustomizeList.class, false),
    SHOPPING_CART(ActivityShoppingCart.class, ActivityShoppingCart.class, true);

    private final Class<? extends Activity> screenClass;

    private final Class<? extends Activity> screenClassV2;

    private final boolean jumpToScreenEnabled;

    private Screen(Class<? extends Activity> screenClass, Class<? extends Activity> screenClassV2,
            boolean jumpToScreenEnabled) {
        this.screenClass = screenClass;
        this.screenClassV2 = screenClassV2;
        this.jumpToScreenEnabled = jumpToScreenEnabled;
    }

    public Class<? extends Activity> getScreenClass(ScreenVersion screenVersion) {
        // V_2 picks the second class. V_1 or null falls back to the first, so PRODUCT_DETAILS with
        // null gives ActivityProductDetails.
        return screenVersion == ScreenVersion.V_2 ? screenClassV2 : screenClass;
    }

    public boolean isJumpToScreenEnabled() {
        return jumpToScreenEnabled;
    }

    /**
     * No screen can be left out of the flow yet.
     */
    public boolean isDisableReady() {
        return false;
    }
}
