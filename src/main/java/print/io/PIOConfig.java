/*
 * Plain settings bean of private fields with getters and setters that neither check nor copy, so a
 * list passed to a setter is kept and later changes to it show through. Some fields start with a
 * default: the available products, payment options and visible side menu buttons start as growable
 * lists of every enum value, and a number of flags start true. Two maps keyed by Screen hold
 * vendor logo drawable ids, set and read one screen at a time.
 */
package print.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import print.io.analytics.AnalyticsTracker;
import print.io.photosource.PhotoSource;
import print.io.piopublic.AddMoreProductsButtonStrategy;
import print.io.piopublic.LayoutStepStrategy;
import print.io.piopublic.PaymentOption;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import print.io.piopublic.ShoppingCartDeleteMode;
import print.io.piopublic.SideMenuButton;
import print.io.piopublic.SingleOptionStepStrategy;

/**
 * What the host app sets up before it starts the SDK. PIO validates it and keeps it in ConfigStore,
 * so every field must survive a Gson round trip.
 */
public class PIOConfig {

    /**
     * Gson reads and writes fields by their declared names by default, so renaming a field changes
     * the stored form.
     */
    private String recipeID;

    /**
     * Passed with each product id to ProductType.getProductType when ActivityProducts maps
     * products to types, so it takes part in which type an id maps to.
     */
    private boolean liveApplication;

    private String countryCode;

    private String currencyCode;

    /**
     * Starts as every ProductType, wrapped in an ArrayList because Arrays.asList alone is
     * fixed-size, so the default can be added to or removed from in place. ActivityProducts lists
     * only products whose type is in here, so an empty list shows no products.
     */
    private List<ProductType> availableProducts = new ArrayList<ProductType>(Arrays.asList(ProductType.values()));

    /**
     * Null means no product is named; getProductIdFromApp turns that into -1.
     */
    private ProductType productFromApp;

    /**
     * No default: stays null until set, as do the other lists here without an initializer.
     */
    private List<PhotoSource> photoSources;

    private PhotoSource defaultPhotoSource;

    private boolean photosourcesDisabled;

    private List<String> imageUris;

    /**
     * Starts as every PaymentOption, growable like the list above. ActivityPaymentMethod shows a
     * pay button only for options in this list, so removing one hides its button.
     */
    private List<PaymentOption> paymentOptions = new ArrayList<PaymentOption>(Arrays.asList(PaymentOption.values()));

    private List<AnalyticsTracker> analyticsTrackers;

    private List<Screen> disabledScreens;

    private Screen jumpToScreen;

    private Screen navigateBackScreen;

    /**
     * Boxed, so it stays null when never set, where an int field would read 0.
     */
    private Integer retailDiscountPercent;

    /**
     * Defaults to V_1. ActivityProducts uses it to choose which class serves the product details
     * screen.
     */
    private ScreenVersion screenVersion = ScreenVersion.V_1;

    private String hostAppActivity;

    private List<String> promoCodes;

    /**
     * A plain int, so it reads 0 when never set, with no separate unset state; the same holds for
     * the other int fields.
     */
    private int splashScreenTimeout;

    private String bugSenseKey;

    private String googlePlayAppUrl;

    private String facebookAppId;

    private String supportEmail;

    private String helpUrl;

    private int headerColor;

    private int coastersType;

    private String screenProductImageUrl;

    private List<ProductType> productsWithSpecialOfferBanner;

    private List<Screen> screensWithCountrySelection;

    /**
     * Starts as every SideMenuButton, growable like the lists above.
     */
    private List<SideMenuButton> visibleSideMenuButtons = new ArrayList<SideMenuButton>(Arrays.asList(SideMenuButton.values()));

    private LayoutStepStrategy layoutStepStrategy;

    /**
     * Starts at PRESELECT rather than null, unlike layoutStepStrategy and
     * addMoreProductsButtonStrategy, which stay null until set.
     */
    private SingleOptionStepStrategy singleOptionStepStrategy = SingleOptionStepStrategy.PRESELECT;

    /**
     * Starts at VISIBLE rather than null.
     */
    private ShoppingCartDeleteMode shoppingCartDeleteMode = ShoppingCartDeleteMode.VISIBLE;

    private AddMoreProductsButtonStrategy addMoreProductsButtonStrategy;

    /**
     * Boolean fields without an initializer start false; those written as true here start on.
     */
    private boolean sdkAppearsFromRight;

    private boolean sideMenuEnabled = true;

    private boolean rightSideMenu;

    private boolean menuIconGear;

    private boolean changeableCountry = true;

    private boolean changeableCurrency = true;

    private boolean photoSourcesHiddenInSideMenu;

    private boolean versionHiddenInSideMenu;

    private boolean showHelp = true;

    private boolean hideStatusBar;

    private boolean allProductsAndVariants;

    private boolean autoArrange = true;

    private boolean cancelOptionsButtonVisibile = true;

    private boolean closeWidgetFromShoppingCart;

    /**
     * ActivityPaymentMethod passes this into Order.createOrder for each order it sends.
     */
    private boolean orderTesting;

    private boolean photoSourcesEnabledInCustomizeProduct = true;

    private boolean priceTitleHidden;

    private boolean showAddMoreProductsInNavigationBar = true;

    private boolean shownAddMoreProductsInShoppingCart = true;

    private boolean showOptionsInCustomize = true;

    private boolean showPhotosInCustomize = true;

    /**
     * Read by the shipping address and payment screens to decide whether to set up the checkout
     * progress view.
     */
    private boolean shownCheckoutProgress = true;

    private boolean shownCouchHintOverlay = true;

    /**
     * Maps a Screen to a drawable resource id. It starts empty and is only reached through the
     * per-screen get and set methods below.
     */
    private Map<Screen, Integer> vendorLogos = new HashMap<Screen, Integer>();

    /**
     * Works like vendorLogos but for the title bar; the two maps are independent.
     */
    private Map<Screen, Integer> titleBarVendorLogos = new HashMap<Screen, Integer>();

    public String getRecipeID() {
        return recipeID;
    }

    public void setRecipeID(String recipeID) {
        this.recipeID = recipeID;
    }

    public boolean isLiveApplication() {
        return liveApplication;
    }

    public void setLiveApplication(boolean liveApplication) {
        this.liveApplication = liveApplication;
    }

    /**
     * Only the code string as set; nothing here checks it against the countries the print service
     * lists.
     */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Stored as given, with no case change or length check.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through it change the config.
     */
    public List<ProductType> getAvailableProducts() {
        return availableProducts;
    }

    /**
     * Keeps the given list itself, so later edits by the caller change what ActivityProducts
     * filters by; null is stored as is.
     */
    public void setAvailableProducts(List<ProductType> availableProducts) {
        this.availableProducts = availableProducts;
    }

    public ProductType getProductFromApp() {
        return productFromApp;
    }

    /**
     * Also changes getProductIdFromApp, which is derived from this field.
     */
    public void setProductFromApp(ProductType productFromApp) {
        this.productFromApp = productFromApp;
    }

    public List<PhotoSource> getPhotoSources() {
        return photoSources;
    }

    public void setPhotoSources(List<PhotoSource> photoSources) {
        this.photoSources = photoSources;
    }

    public PhotoSource getDefaultPhotoSource() {
        return defaultPhotoSource;
    }

    public void setDefaultPhotoSource(PhotoSource defaultPhotoSource) {
        this.defaultPhotoSource = defaultPhotoSource;
    }

    public boolean isPhotosourcesDisabled() {
        return photosourcesDisabled;
    }

    public void setPhotosourcesDisabled(boolean photosourcesDisabled) {
        this.photosourcesDisabled = photosourcesDisabled;
    }

    public List<String> getImageUris() {
        return imageUris;
    }

    public void setImageUris(List<String> imageUris) {
        this.imageUris = imageUris;
    }

    /**
     * The live list. ActivityPaymentMethod calls contains on it in onCreate, so it must not be
     * null when that screen opens.
     */
    public List<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Like setAvailableProducts, the list is kept, not copied.
     */
    public void setPaymentOptions(List<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public List<AnalyticsTracker> getAnalyticsTrackers() {
        return analyticsTrackers;
    }

    public void setAnalyticsTrackers(List<AnalyticsTracker> analyticsTrackers) {
        this.analyticsTrackers = analyticsTrackers;
    }

    public List<Screen> getDisabledScreens() {
        return disabledScreens;
    }

    public void setDisabledScreens(List<Screen> disabledScreens) {
        this.disabledScreens = disabledScreens;
    }

    public Screen getJumpToScreen() {
        return jumpToScreen;
    }

    public void setJumpToScreen(Screen jumpToScreen) {
        this.jumpToScreen = jumpToScreen;
    }

    public Screen getNavigateBackScreen() {
        return navigateBackScreen;
    }

    public void setNavigateBackScreen(Screen navigateBackScreen) {
        this.navigateBackScreen = navigateBackScreen;
    }

    public Integer getRetailDiscountPercent() {
        return retailDiscountPercent;
    }

    /**
     * Accepts null, which returns the field to its unset state.
     */
    public void setRetailDiscountPercent(Integer retailDiscountPercent) {
        this.retailDiscountPercent = retailDiscountPercent;
    }

    public ScreenVersion getScreenVersion() {
        return screenVersion;
    }

    /**
     * Accepts null, replacing the V_1 default.
     */
    public void setScreenVersion(ScreenVersion screenVersion) {
        this.screenVersion = screenVersion;
    }

    public String getHostAppActivity() {
        return hostAppActivity;
    }

    public void setHostAppActivity(String hostAppActivity) {
        this.hostAppActivity = hostAppActivity;
    }

    public List<String> getPromoCodes() {
        return promoCodes;
    }

    public void setPromoCodes(List<String> promoCodes) {
        this.promoCodes = promoCodes;
    }

    public int getSplashScreenTimeout() {
        return splashScreenTimeout;
    }

    public void setSplashScreenTimeout(int splashScreenTimeout) {
        this.splashScreenTimeout = splashScreenTimeout;
    }

    public String getBugSenseKey() {
        return bugSenseKey;
    }

    public void setBugSenseKey(String bugSenseKey) {
        this.bugSenseKey = bugSenseKey;
    }

    public String getGooglePlayAppUrl() {
        return googlePlayAppUrl;
    }

    public void setGooglePlayAppUrl(String googlePlayAppUrl) {
        this.googlePlayAppUrl = googlePlayAppUrl;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public int getCoastersType() {
        return coastersType;
    }

    public void setCoastersType(int coastersType) {
        this.coastersType = coastersType;
    }

    public String getScreenProductImageUrl() {
        return screenProductImageUrl;
    }

    public void setScreenProductImageUrl(String screenProductImageUrl) {
        this.screenProductImageUrl = screenProductImageUrl;
    }

    public List<ProductType> getProductsWithSpecialOfferBanner() {
        return productsWithSpecialOfferBanner;
    }

    public void setProductsWithSpecialOfferBanner(List<ProductType> productsWithSpecialOfferBanner) {
        this.productsWithSpecialOfferBanner = productsWithSpecialOfferBanner;
    }

    public List<Screen> getScreensWithCountrySelection() {
        return screensWithCountrySelection;
    }

    public void setScreensWithCountrySelection(List<Screen> screensWithCountrySelection) {
        this.screensWithCountrySelection = screensWithCountrySelection;
    }

    /**
     * Returns the live list, so a caller can edit the config through it.
     */
    public List<SideMenuButton> getVisibleSideMenuButtons() {
        return visibleSideMenuButtons;
    }

    public void setVisibleSideMenuButtons(List<SideMenuButton> visibleSideMenuButtons) {
        this.visibleSideMenuButtons = visibleSideMenuButtons;
    }

    public LayoutStepStrategy getLayoutStepStrategy() {
        return layoutStepStrategy;
    }

    public void setLayoutStepStrategy(LayoutStepStrategy layoutStepStrategy) {
        this.layoutStepStrategy = layoutStepStrategy;
    }

    public SingleOptionStepStrategy getSingleOptionStepStrategy() {
        return singleOptionStepStrategy;
    }

    /**
     * Null replaces the PRESELECT default.
     */
    public void setSingleOptionStepStrategy(SingleOptionStepStrategy singleOptionStepStrategy) {
        this.singleOptionStepStrategy = singleOptionStepStrategy;
    }

    public ShoppingCartDeleteMode getShoppingCartDeleteMode() {
        return shoppingCartDeleteMode;
    }

    /**
     * Null replaces the VISIBLE default.
     */
    public void setShoppingCartDeleteMode(ShoppingCartDeleteMode shoppingCartDeleteMode) {
        this.shoppingCartDeleteMode = shoppingCartDeleteMode;
    }

    public AddMoreProductsButtonStrategy getAddMoreProductsButtonStrategy() {
        return addMoreProductsButtonStrategy;
    }

    public void setAddMoreProductsButtonStrategy(AddMoreProductsButtonStrategy addMoreProductsButtonStrategy) {
        this.addMoreProductsButtonStrategy = addMoreProductsButtonStrategy;
    }

    public boolean isSdkAppearsFromRight() {
        return sdkAppearsFromRight;
    }

    public void setSdkAppearsFromRight(boolean sdkAppearsFromRight) {
        this.sdkAppearsFromRight = sdkAppearsFromRight;
    }

    public boolean isSideMenuEnabled() {
        return sideMenuEnabled;
    }

    public void setSideMenuEnabled(boolean sideMenuEnabled) {
        this.sideMenuEnabled = sideMenuEnabled;
    }

    public boolean isRightSideMenu() {
        return rightSideMenu;
    }

    public void setRightSideMenu(boolean rightSideMenu) {
        this.rightSideMenu = rightSideMenu;
    }

    public boolean isMenuIconGear() {
        return menuIconGear;
    }

    public void setMenuIconGear(boolean menuIconGear) {
        this.menuIconGear = menuIconGear;
    }

    public boolean isChangeableCountry() {
        return changeableCountry;
    }

    public void setChangeableCountry(boolean changeableCountry) {
        this.changeableCountry = changeableCountry;
    }

    public boolean isChangeableCurrency() {
        return changeableCurrency;
    }

    public void setChangeableCurrency(boolean changeableCurrency) {
        this.changeableCurrency = changeableCurrency;
    }

    public boolean isPhotoSourcesHiddenInSideMenu() {
        return photoSourcesHiddenInSideMenu;
    }

    public void setPhotoSourcesHiddenInSideMenu(boolean photoSourcesHiddenInSideMenu) {
        this.photoSourcesHiddenInSideMenu = photoSourcesHiddenInSideMenu;
    }

    public boolean isVersionHiddenInSideMenu() {
        return versionHiddenInSideMenu;
    }

    public void setVersionHiddenInSideMenu(boolean versionHiddenInSideMenu) {
        this.versionHiddenInSideMenu = versionHiddenInSideMenu;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public boolean isHideStatusBar() {
        return hideStatusBar;
    }

    public void setHideStatusBar(boolean hideStatusBar) {
        this.hideStatusBar = hideStatusBar;
    }

    public boolean isAllProductsAndVariants() {
        return allProductsAndVariants;
    }

    public void setAllProductsAndVariants(boolean allProductsAndVariants) {
        this.allProductsAndVariants = allProductsAndVariants;
    }

    public boolean isAutoArrange() {
        return autoArrange;
    }

    public void setAutoArrange(boolean autoArrange) {
        this.autoArrange = autoArrange;
    }

    public boolean isCancelOptionsButtonVisibile() {
        return cancelOptionsButtonVisibile;
    }

    public void setCancelOptionsButtonVisibile(boolean cancelOptionsButtonVisibile) {
        this.cancelOptionsButtonVisibile = cancelOptionsButtonVisibile;
    }

    public boolean isCloseWidgetFromShoppingCart() {
        return closeWidgetFromShoppingCart;
    }

    public void setCloseWidgetFromShoppingCart(boolean closeWidgetFromShoppingCart) {
        this.closeWidgetFromShoppingCart = closeWidgetFromShoppingCart;
    }

    public boolean isOrderTesting() {
        return orderTesting;
    }

    public void setOrderTesting(boolean orderTesting) {
        this.orderTesting = orderTesting;
    }

    public boolean isPhotoSourcesEnabledInCustomizeProduct() {
        return photoSourcesEnabledInCustomizeProduct;
    }

    public void setPhotoSourcesEnabledInCustomizeProduct(boolean photoSourcesEnabledInCustomizeProduct) {
        this.photoSourcesEnabledInCustomizeProduct = photoSourcesEnabledInCustomizeProduct;
    }

    public boolean isPriceTitleHidden() {
        return priceTitleHidden;
    }

    public void setPriceTitleHidden(boolean priceTitleHidden) {
        this.priceTitleHidden = priceTitleHidden;
    }

    public boolean isShowAddMoreProductsInNavigationBar() {
        return showAddMoreProductsInNavigationBar;
    }

    public void setShowAddMoreProductsInNavigationBar(boolean showAddMoreProductsInNavigationBar) {
        this.showAddMoreProductsInNavigationBar = showAddMoreProductsInNavigationBar;
    }

    public boolean isShownAddMoreProductsInShoppingCart() {
        return shownAddMoreProductsInShoppingCart;
    }

    public void setShownAddMoreProductsInShoppingCart(boolean shownAddMoreProductsInShoppingCart) {
        this.shownAddMoreProductsInShoppingCart = shownAddMoreProductsInShoppingCart;
    }

    public boolean isShowOptionsInCustomize() {
        return showOptionsInCustomize;
    }

    public void setShowOptionsInCustomize(boolean showOptionsInCustomize) {
        this.showOptionsInCustomize = showOptionsInCustomize;
    }

    public boolean isShowPhotosInCustomize() {
        return showPhotosInCustomize;
    }

    public void setShowPhotosInCustomize(boolean showPhotosInCustomize) {
        this.showPhotosInCustomize = showPhotosInCustomize;
    }

    /**
     * Reads true unless the host app sets it false.
     */
    public boolean isShownCheckoutProgress() {
        return shownCheckoutProgress;
    }

    public void setShownCheckoutProgress(boolean shownCheckoutProgress) {
        this.shownCheckoutProgress = shownCheckoutProgress;
    }

    public boolean isShownCouchHintOverlay() {
        return shownCouchHintOverlay;
    }

    public void setShownCouchHintOverlay(boolean shownCouchHintOverlay) {
        this.shownCouchHintOverlay = shownCouchHintOverlay;
    }

    /**
     * @return id of the product the host app opens the SDK with, -1 when there is none.
     */
    public int getProductIdFromApp() {
        // Nothing is stored for the id; it is derived from productFromApp on each call.
        return productFromApp != null ? productFromApp.getId() : -1;
    }

    public Integer getVendorLogoOnScreen(Screen screen) {
        // Null both when no logo was set for this screen and when null was stored for it.
        return vendorLogos.get(screen);
    }

    public void setVendorLogoOnScreen(Screen screen, Integer drawableResId) {
        // A second call for the same screen replaces the earlier id; HashMap also accepts a null
        // screen key.
        vendorLogos.put(screen, drawableResId);
    }

    public Integer getTitleBarVendorLogoOnScreen(Screen screen) {
        // Looks up titleBarVendorLogos only, so a logo set with setVendorLogoOnScreen is not
        // returned here.
        return titleBarVendorLogos.get(screen);
    }

    public void setTitleBarVendorLogoOnScreen(Screen screen, Integer drawableResId) {
        // Replaces any earlier title bar logo for the same screen.
        titleBarVendorLogos.put(screen, drawableResId);
    }
}
