/*
 * Base activity for the SDK's screens that installs a sliding side menu (or a disabled dummy one),
 * a reference-counted progress dialog, and the saved country and currency. onCreate picks the
 * theme, builds the dialog and its show/hide runnables, and fills the menu from PIOConfig;
 * onResume re-syncs the dialog with the pending count, applies header colours and compares the
 * saved country and currency with the in-memory copies. The volatile `resumed` flag is shared
 * between lifecycle callbacks and background threads: UI work that needs a visible screen is
 * queued by runWhenResumed and drained in onPostResume. loadCountryAndCurrency blocks its caller
 * while batch API requests fetch user info, countries and currencies, then stores the results
 * through setCountry and setCurrency, which persist to SharedPreferences and reset cached API
 * state when a code changes.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.slidingmenu.lib.pio.SlidingMenu;
import com.slidingmenu.lib.pio.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.CurrenciesResponse;
import print.io.beans.response.UserInfoResponse;
import print.io.imageloader.MyImageView;
import print.io.photosource.PhotoSource;
import print.io.piopublic.SideMenuButton;

import unnamed.ActivityLauncher;
import unnamed.StartupTask;
import unnamed.BackgroundUploadTracker;
import unnamed.ConfigRefresher;
import unnamed.StringUtils;
import unnamed.ConfirmDialog;
import unnamed.ViewUtils;
import unnamed.ConfirmationCallbacks;
import unnamed.AnalyticsDispatcher;
import unnamed.Logger;
import unnamed.ImageLoaderUtils;
import unnamed.BatchApiListener;
import unnamed.ApiRequests;
import unnamed.ApiCallback;
import unnamed.ProgressDialog;
import unnamed.DialogUtils;
import unnamed.BatchTask;
import unnamed.CartPriceRequest;
import unnamed.ProgressHost;
import unnamed.PriceFormatter;
import unnamed.Holder;
import unnamed.CartStore;

/**
 * Abstract base that is its own ProgressHost and BatchApiListener (getProgressHost and
 * getFragmentActivity return this), so API batches created with this activity report progress
 * through its dialog; subclasses must supply getScreenName and opt into the real menu by
 * overriding shouldUseSideMenu.
 */
public abstract class ActivitySideMenu extends SlidingFragmentActivity 
        implements ProgressHost, BatchApiListener, View.OnClickListener {
    
    /**
     * Request codes for the currency and country pickers; onActivityResult matches them to close
     * the side menu after a successful pick.
     */
    private static final int CHANGE_CURRENY_REQUEST_CODE = 49155;
    private static final int CHANGE_COUNTRY_REQUEST_CODE = 49156;

    private final Logger log = new Logger(getClass(), ActivitySideMenu.class);

    protected LayoutInflater layoutInflater;
    private ProgressDialog progressDialog;
    private Runnable showProgressTask;
    private Runnable hideProgressTask;
    /**
     * Number of showProgress calls not yet matched by a hide; the object itself is the lock for
     * every show, hide and onResume resync, and the dialog is dismissed only when the count drops
     * to zero.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Volatile because background threads read it in showProgress, runWithProgressCallback and
     * runWhenResumed; set true in onCreate and onResume, false in onPause, onStop, finish and
     * onBackPressed.
     */
    private volatile boolean resumed;
    /**
     * Taken from the "DIRECT_JUMP" intent extra on first creation and from the saved bundle on
     * recreation.
     */
    private boolean directJump;
    /**
     * UI work waiting for the activity to be resumed; guarded by synchronizing on the list and
     * drained in insertion order by onPostResume.
     */
    private List<Runnable> pendingRunnables = new LinkedList<Runnable>();
    /**
     * In-memory copies of the values saved under "CURRENCY" and "COUNTRY"; onResume compares them
     * with the preferences to detect a change made by another screen while this one was in the
     * background.
     */
    private Currency currency;
    private Country country;

    /**
     * Sets the icon and a click handler that toggles authorization: an authorized source asks to
     * confirm a logout, any other source starts a login; the button stays disabled until the
     * confirm dialog answers or the login callback fires.
     */
    private void bindPhotoSourceButton(final ImageView imageView, final PhotoSource source) {
        setPhotoSourceIcon(imageView, source);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Disabling the view blocks a second tap from starting a parallel login or
                // stacking another confirm dialog.
                v.setEnabled(false);
                if (source.isAuthorized(ActivitySideMenu.this)) {
                    DialogUtils.showConfirmDialog(ActivitySideMenu.this,
                            getString(R.string.logout_photo_source, source.getName(ActivitySideMenu.this)),
                            new ConfirmationCallbacks.OnResultListener() {

                                @Override
                                public void onResult(ConfirmDialog dialogFragment, boolean result) {
                                    v.setEnabled(true);
                                    if (result) {
                                        trackEvent("Photosource:" + source.getName(ActivitySideMenu.this) + " logout (Side menu)");
                                        source.logout(ActivitySideMenu.this);
                                        // The icon comes from getSideMenuIcon, which can differ by
                                        // authorization state, so it is reloaded right after
                                        // logout.
                                        setPhotoSourceIcon(imageView, source);
                                    }
                                }
                            });
                }
                else {
                    trackEvent("Photosource:" + source.getName(ActivitySideMenu.this) + " login (Side menu)");
                    source.login(ActivitySideMenu.this, new PhotoSource.AuthorizationCompleteCallback() {

                        @Override
                        public void call(boolean cancelled, final boolean success, final String error) {
                            // The login callback may run on any thread, so the button is
                            // re-enabled through the view's own post; this happens even for a
                            // cancelled login.
                            v.post(new Runnable() {

                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            });
                            // A cancelled login only re-enables the button; no icon refresh and no
                            // message follow.
                            if (!cancelled) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        setPhotoSourceIcon(imageView, source);
                                        Runnable afterLogin = new Runnable() {

                                            @Override
                                            public void run() {
                                                if (success) {
                                                    DialogUtils.showMessage(ActivitySideMenu.this, 
                                                            getString(R.string.successful_login_to_photo_source, 
                                                                    source.getName(ActivitySideMenu.this)));
                                                }
                                                else if (StringUtils.isNotBlank(error)){
                                                    DialogUtils.showMessage(ActivitySideMenu.this, error);
                                                }
                                            }
                                        };
                                        // If this activity is not resumed when the callback runs,
                                        // the result message waits in pendingRunnables and appears
                                        // in onPostResume instead of on a hidden screen.
                                        runWhenResumed(afterLogin);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Each row layout holds icons at even child indexes and separators at odd ones, so column c
     * uses child 2c and the separator before it is child 2c-1. Example rows=2, cols=3: row 0 binds
     * sources 0 to 2 to children 0, 2, 4, and row 1 binds sources 3 to 5.
     */
    private void showPhotoSourceRows(List<PhotoSource> list, int rows, int cols) {
        final LinearLayout[] photoSourceRows = new LinearLayout[] {
            (LinearLayout) findViewById(R.id.layout_ps_row_1), 
            (LinearLayout) findViewById(R.id.layout_ps_row_2)
        };
        // The separators between the two rows are shown per column only when there are two rows;
        // for cols=2, rows=2 separators 1 and 2 appear and 3 is hidden.
        ViewUtils.setVisible(cols >= 1 && rows == 2, findViewById(R.id.view_ps_row_separator_1));
        ViewUtils.setVisible(cols >= 2 && rows == 2, findViewById(R.id.view_ps_row_separator_2));
        ViewUtils.setVisible(cols >= 3 && rows == 2, findViewById(R.id.view_ps_row_separator_3));
        for (int index = 0; index < rows; index++) {
            photoSourceRows[index].setVisibility(View.VISIBLE);
            for (int innerIndex = 0; innerIndex < cols; innerIndex++) {
                photoSourceRows[index].getChildAt(innerIndex * 2).setVisibility(View.VISIBLE);
                if (innerIndex > 0) {
                    photoSourceRows[index].getChildAt(innerIndex * 2 - 1).setVisibility(View.VISIBLE);
                }
                // Row-major index: with cols=2, row 1 column 0 maps to source 2.
                int photoSourceIndex = innerIndex + (index * cols);
                // A 2x3 grid has six slots but may hold five sources; the sixth slot is made
                // visible with no source bound.
                if (photoSourceIndex < list.size()) {
                    bindPhotoSourceButton((ImageView) photoSourceRows[index].getChildAt(innerIndex * 2), list.get(photoSourceIndex));
                }
            }
        }
    }

    private void setPhotoSourceIcon(ImageView imageView, PhotoSource source) {
        imageView.setImageDrawable(source.getSideMenuIcon(this));
    }
    
    @Override
    public boolean shouldShowAllProductsAndVariants() {
        return getPIOConfig().isAllProductsAndVariants();
    }
    
    public boolean isDirectJump() {
        return directJump;
    }
    
    protected Country getSelectedCountry() {
        return this.country;
    }
    
    protected Currency getSelectedCurrency() {
        return this.currency;
    }
    
    /**
     * Saved "LANGUAGE" preference, falling back to the device locale's language code when none is
     * stored.
     */
    @Override
    public String getLanguageCode() {
        return getPreferences().getString("LANGUAGE", Locale.getDefault().getLanguage());
    }
    
    protected SharedPreferences getPreferences() {
        return ViewUtils.getPreferences(this);
    }
    
    protected void trackScreenView() {
        AnalyticsDispatcher.trackScreen(this, getScreenName());
    }
    
    /**
     * Each call goes through PIO.getRestoredPIOConfig and nothing is cached in this class; the
     * lifecycle methods that call it and discard the result only invoke that method early.
     */
    public PIOConfig getPIOConfig() {
        return PIO.getRestoredPIOConfig(this);
    }

    /**
     * Parses the JSON stored under "COUNTRY", passing an empty string when nothing was saved;
     * setCountry treats a null result as no saved country.
     */
    private Country loadSavedCountry() {
        return Country.fromJson(getPreferences().getString("COUNTRY", ""));
    }
    
    private Currency loadSavedCurrency() {
        return Currency.fromJson(getPreferences().getString("CURRENCY", ""));
    }

    /**
     * Clears the API response cache and calls CartPriceRequest.request with null; called only when
     * the country or currency code actually changes, so responses cached under the old selection
     * are dropped.
     */
    private void resetSessionState() {
        ApiRequests.clearCache();
        CartPriceRequest.request(this, null);
    }
    
    /**
     * Posts to the UI thread because it is also reached from loadCountryAndCurrency's batch
     * callback; it does nothing when the real menu is not installed, since these views live only
     * in the side_menu layout. The flag is loaded at a quarter of the screen width, e.g. 270 px on
     * a 1080 px screen.
     */
    private void refreshCurrencyAndCountryViews() {
        if (shouldUseSideMenu() && getPIOConfig().isSideMenuEnabled()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (currency != null) {
                        TextView tvCurrencySymbol = (TextView) findViewById(R.id.text_view_change_currency);
                        tvCurrencySymbol.setText(PriceFormatter.getSymbol(currency));
                    }
                    if (country != null) {
                        int bigFlagWidth = ViewUtils.getScreenWidth(ActivitySideMenu.this) / 4;
                        MyImageView imageViewCountry = (MyImageView) findViewById(R.id.image_view_country);
                        ImageLoaderUtils.load(ActivitySideMenu.this, country.getFlagUrl(), imageViewCountry, R.drawable.placeholder_flag, bigFlagWidth, null);
                    }
                }
            });
        }
    }

    /**
     * Collects up to six sources visible in the side menu, in config order, and maps the count to
     * a grid: 5 or 6 give 2x3, 4 gives 2x2, 3 gives 1x3, 2 gives 1x2, 1 gives 1x1. An empty list,
     * a hidden section or no side menu hides the whole section. Called from onCreate and from
     * every onResume.
     */
    private void updatePhotoSourcesSection() {
        if (shouldUseSideMenu() && getPIOConfig().isSideMenuEnabled() && !getPIOConfig().isPhotoSourcesHiddenInSideMenu()) {
            // Six is the cap used below, the number of icon slots in the two rows.
            List<PhotoSource> list = new ArrayList<PhotoSource>(6);
            if (getPIOConfig().getPhotoSources() != null) {
                for (PhotoSource source : getPIOConfig().getPhotoSources()) {
                    if (source.isVisibleInSideMenu()) {
                        list.add(source);
                        if (list.size() == 6) {
                            break;
                        }
                    }
                }
            }
            if (!list.isEmpty()) {
                switch (list.size()) {
                case 6:
                case 5:
                    showPhotoSourceRows(list, 2, 3);
                    break;
                case 4:
                    showPhotoSourceRows(list, 2, 2);
                    break;
                case 3:
                    showPhotoSourceRows(list, 1, 3);
                    break;
                case 2:
                    showPhotoSourceRows(list, 1, 2);
                    break;
                case 1:
                    showPhotoSourceRows(list, 1, 1);
                    break;
                default:
                    break;
                }
            }
            else {
                ViewUtils.setVisible(false, findViewById(R.id.layout_side_menu_photo_sources));
            }
        }
        else {
            ViewUtils.setVisible(false, findViewById(R.id.layout_side_menu_photo_sources));
        }
    }

    /**
     * Used as the screen name for trackScreenView and as the category for every trackEvent call.
     */
    public abstract String getScreenName();
    
    /**
     * Hide half of the show/hide pair. On the main thread hideProgressTask runs directly; from
     * another thread it is posted when resumed, otherwise only the count is decremented. The
     * callback receives true when other shows are still pending after this hide.
     */
    @Override
    public void runWithProgressCallback(final ProgressHost.ProgressCallback callback) {
        synchronized (pendingCount) {
            // The dialog may only be touched on the main thread, so background callers post the
            // hide instead of running it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                if (resumed) {
                    Runnable runnable = hideProgressTask;
                    if (callback != null) {
                        // Wrapping the callback makes it run after the hide and under the same
                        // lock, so the boolean reflects the count after this decrement.
                        runnable = new Runnable() {

                            @Override
                            public void run() {
                                synchronized (pendingCount) {
                                    hideProgressTask.run();
                                    callback.onResult(pendingCount.get() != 0);
                                }
                            }
                        };
                    }
                    runOnUiThread(runnable);
                }
                else {
                    // The activity is not in front, so no dialog call is made; onResume later
                    // compares the count with the dialog and dismisses it if the count is zero.
                    pendingCount.decrementAndGet();
                    if (callback != null) {
                        callback.onResult(pendingCount.get() != 0);
                    }
                }
            }
            else {
                hideProgressTask.run();
                if (callback != null) {
                    callback.onResult(pendingCount.get() != 0);
                }
            }
        }
    }
    
    @Override
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }
    
    public boolean isActive() {
        return resumed;
    }
    
    /**
     * Default false: a subclass overrides this to get the real side menu, otherwise onCreate
     * installs side_menu_dummy with sliding disabled.
     */
    protected boolean shouldUseSideMenu() {
        return false;
    }

    /**
     * Runs immediately when resumed (posting from non-main threads); otherwise the runnable is
     * queued and runs in FIFO order once onPostResume fires.
     */
    public void runWhenResumed(final Runnable runnable) {
        if (resumed) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(runnable);
            }
            else {
                runnable.run();
            }
        }
        else {
            synchronized (pendingRunnables) {
                pendingRunnables.add(runnable);
            }
        }
    }
    
    protected void trackEvent(String action) {
        AnalyticsDispatcher.trackEvent(this, getScreenName(), action);
    }
    
    /**
     * Null leaves everything untouched and returns false. Any non-null country is saved, pushed
     * into the config and followed by a config refresh even when unchanged; only a code change,
     * compared case-insensitively with the saved value, resets session state and calls
     * onCountryOrCurrencyChanged. Example: saved "us", selected "US" gives false; nothing saved
     * compares against "" so any non-empty code counts as a change.
     */
    protected boolean setCountry(Country selectedCountry) {
        boolean isCountryChanged = false;
        if (selectedCountry != null) {
            Country savedCountry = loadSavedCountry();
            String newCountryCode = selectedCountry.getCode();
            String currentCountryCode = (savedCountry != null ? savedCountry.getCode() : "");
            isCountryChanged = !newCountryCode.equalsIgnoreCase(currentCountryCode);
            getPreferences().edit().putString("COUNTRY", selectedCountry.toJson()).commit();
            getPIOConfig().setCountryCode(selectedCountry.getCode());
            reloadConfigAndRefresh();
            // The field is updated last; since it now matches the preferences, the next onResume
            // comparison does not fire the change hook a second time.
            country = selectedCountry;
        }
        if (isCountryChanged) {
            resetSessionState();
            onCountryOrCurrencyChanged();
        }
        return isCountryChanged;
    }

    /**
     * Same flow as setCountry under the "CURRENCY" key; the locals named for countries hold
     * currency codes here.
     */
    protected boolean setCurrency(Currency selectedCurrency) {
        boolean isCurrencyChanged = false;
        if (selectedCurrency != null) {
            Currency savedCurrency = loadSavedCurrency();
            String newCountryCode = selectedCurrency.getCode();
            String currentCountryCode = (savedCurrency != null ? savedCurrency.getCode() : "");
            isCurrencyChanged = !newCountryCode.equalsIgnoreCase(currentCountryCode);
            getPreferences().edit().putString("CURRENCY", selectedCurrency.toJson()).commit();
            getPIOConfig().setCurrencyCode(selectedCurrency.getCode());
            reloadConfigAndRefresh();
            currency = selectedCurrency;
        }
        if (isCurrencyChanged) {
            resetSessionState();
            onCountryOrCurrencyChanged();
        }
        return isCurrencyChanged;
    }
    
    /**
     * Clearing the flag before the framework finishes makes background progress calls take the
     * count-only path at once.
     */
    @Override
    public void finish() {
        resumed = false;
        super.finish();
    }
    
    /**
     * Null means no override; a subclass returns TRUE or FALSE to choose the theme in onCreate
     * directly instead of from the config.
     */
    public Boolean getHideStatusBarOverride() {
        return null;
    }
    
    /**
     * Hook called after a code change in setCountry or setCurrency, and from onResume when the
     * saved values differ from the in-memory ones.
     */
    protected void onCountryOrCurrencyChanged() {
        // Do nothing
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the side menu the picker was opened from, only when the picker returned
        // RESULT_OK.
        if ((requestCode == CHANGE_COUNTRY_REQUEST_CODE || requestCode == CHANGE_CURRENY_REQUEST_CODE)
                && resultCode == RESULT_OK) {
            toggle();
        }
        // A clean start has no PIOActivity below it, so a finished flow opens the cart here.
        if (requestCode == 49153 && resultCode == RESULT_OK && getIntent().getBooleanExtra("CLEAN_START", false)) {
            Intent intent = new Intent(getApplicationContext(), ActivityShoppingCart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
    
    @Override
    public void onBackPressed() {
        resumed = false;
        super.onBackPressed();
    }
    
    /**
     * Handles the title bar buttons; both menu icons toggle the same menu, whichever side it is
     * on.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_back_button) {
            onBackPressed();
        }
        else if (id == R.id.imageview_menu) {
            onClickMenu(view);
        }
        else if (id == R.id.imageview_menu_right) {
            onClickMenu(view);
        }
    }
    
    /**
     * This and the following side menu handlers open a screen or action and log a "(Side menu)"
     * event through trackEvent.
     */
    public void onClickAboutUs(View view) {
        startActivity(new Intent(this, ActivityAbout.class));
        trackEvent("About (Side menu)");
    }

    public void onClickChangeCountry(View view) {
        Intent intent = new Intent(this, ActivityCountry.class);
        startActivityForResult(intent, CHANGE_COUNTRY_REQUEST_CODE);
        trackEvent("Change Country (Side menu)");
    }

    public void onClickChangeCurrency(View view) {
        Intent intent = new Intent(this, ActivityCurrency.class);
        startActivityForResult(intent, CHANGE_CURRENY_REQUEST_CODE);
        trackEvent("Change Currency (Side menu)");
    }

    /**
     * Closes the menu first, then opens a mailto chooser addressed to the config's support email
     * when it is non-blank and to the built-in default otherwise.
     */
    public void onClickContactUs(View view) {
        toggle();
        String email = "support@mail.example";
        if (StringUtils.isNotBlank(getPIOConfig().getSupportEmail())) {
            email = getPIOConfig().getSupportEmail();
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_support)));
        trackEvent("Contact Us (Side menu)");
    }

    public void onClickExitSDK(View view) {
        ActivityLauncher.returnToHostApp((Context) this);
        trackEvent("Exit (Side menu)");
    }

    public void onClickHowItWorks(View view) {
        startActivity(new Intent(this, ActivityHowItWorks.class));
        trackEvent("How It Works (Side menu)");
    }

    /**
     * Toggles only when the config enables the side menu, and logs the toggle.
     */
    public void onClickMenu(View view) {
        if (getPIOConfig().isSideMenuEnabled()) {
            trackEvent("Side Menu Toggle");
            toggle();
        }
    }

    public void onClickOrderStatus(View view) {
        startActivity(new Intent(this, ActivityOrderStatus.class));
        trackEvent("Order Status (Side menu)");
    }

    public void onClickPastOrders(View view) {
        startActivity(new Intent(this, ActivityPastOrders.class));
        trackEvent("Past Orders (Side menu)");
    }

    public void onClickQualityQuarantee(View view) {
        startActivity(new Intent(this, ActivityQualityGuarantee.class));
        trackEvent("Quality Guarantee (Side menu)");
    }

    public void onClickSMHelp(View view) {
        startActivity(new Intent(this, ActivityHelp.class));
        trackEvent("Help (Side menu)");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing cart screen forward and drops the screens above
     * it instead of stacking a new one; this handler logs no analytics event.
     */
    public void onClickShoppingCart(View view) {
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * The theme must be chosen before super.onCreate. Trace: no override and isHideStatusBar false
     * give hideStatusBar true and ThemePrintIO; isHideStatusBar true gives false and
     * ThemePrintIONoStatusBar; a non-null override is used as is.
     */
    @Override
    protected void onCreate(Bundle state) {
        getPIOConfig();
        boolean hideStatusBar = true;
        if (getHideStatusBarOverride() != null) {
            hideStatusBar = getHideStatusBarOverride().booleanValue();
        } else if (getPIOConfig().isHideStatusBar()){
            hideStatusBar = false;
        }

        setTheme(hideStatusBar ? R.style.ThemePrintIO : R.style.ThemePrintIONoStatusBar);
        super.onCreate(state);
        resumed = true;
        // On recreation the saved bundle wins over the intent extra; the extra is then removed
        // from the current intent.
        if (state != null) {
            directJump = state.getBoolean("INSTANCE_STATE_IS_DIRECT_JUMP");
        }
        else {
            directJump = getIntent().getBooleanExtra("DIRECT_JUMP", false);
        }
        getIntent().removeExtra("DIRECT_JUMP");
        // Opened with CLEAN_START, this screen begins without the last flow's photos, as PIO.start does.
        if (state == null && getIntent().getBooleanExtra("CLEAN_START", false)) {
            new StartupTask(this).run();
        }
        // Facebook initialization runs only with a configured app id, and the Class.forName probe
        // lets a missing Facebook SDK be ignored through the caught ClassNotFoundException.
        if (StringUtils.isNotBlank(getPIOConfig().getFacebookAppId())) {
            try {
                Class.forName("com.facebook.FacebookSdk");
                FacebookSdk.sdkInitialize(getApplicationContext());
            }
            catch (ClassNotFoundException e) {
                //FacebookSdk Not Present. Ignore
            }
        }
        // Cancelling the progress dialog calls abortOnFailure, which by default finishes the
        // activity.
        progressDialog = new ProgressDialog(this, !hideStatusBar);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                abortOnFailure();
            }
        });

        currency = loadSavedCurrency();
        country = loadSavedCountry();
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Real menu path: country and currency rows are clickable only when the config allows
        // changing them, and the options block is hidden when neither is changeable.
        if (shouldUseSideMenu() && getPIOConfig().isSideMenuEnabled()) {
            setBehindContentView(R.layout.side_menu);
            findViewById(R.id.layout_change_country).setClickable(getPIOConfig().isChangeableCountry());
            findViewById(R.id.layout_change_currency).setClickable(getPIOConfig().isChangeableCurrency());
            if (!getPIOConfig().isChangeableCountry() && !getPIOConfig().isChangeableCurrency()) {
                findViewById(R.id.layout_side_menu_options).setVisibility(View.GONE);
            }
            updatePhotoSourcesSection();
            
            // The ArrayList constructor copies the visible buttons, so removing EXIT below changes
            // only this local list.
            List<SideMenuButton> buttons = new ArrayList<SideMenuButton>(getPIOConfig().getVisibleSideMenuButtons());
            
            ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.EXIT),
                    findViewById(R.id.side_menu_button_exit));
            // EXIT has its own row; after removing it, an empty list hides the whole information
            // section instead of showing an empty block.
            buttons.remove(SideMenuButton.EXIT);
            if (!buttons.isEmpty()) {
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.ABOUT),
                        findViewById(R.id.side_menu_button_about_us));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.HELP), 
                        findViewById(R.id.side_menu_button_help));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.CONTACT_US), 
                        findViewById(R.id.side_menu_button_contact_us));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.HOW_IT_WORKS), 
                        findViewById(R.id.side_menu_button_how_it_works));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.ORDER_STATUS), 
                        findViewById(R.id.side_menu_button_order_status));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.PAST_ORDERS), 
                        findViewById(R.id.side_menu_button_past_orders));
                ViewUtils.setVisible(ViewUtils.contains(buttons, SideMenuButton.QUALITY_GUARANTEE), 
                        findViewById(R.id.side_menu_button_quality_guarantee));
            }
            else {
                ViewUtils.setVisible(false, findViewById(R.id.layout_side_menu_information));
            }
            
            ViewUtils.setVisible(!getPIOConfig().isVersionHiddenInSideMenu(), findViewById(R.id.linearlayout_version));
            TextView versionTextView = (TextView) findViewById(R.id.textview_version);
            versionTextView.setText(getString(R.string.version, "3.2.17"));
            
            // The sliding side is taken from the config's right-side flag.
            getSlidingMenu().setBehindOffset(100);
            getSlidingMenu().setMode(getPIOConfig().isRightSideMenu() ? SlidingMenu.RIGHT : SlidingMenu.LEFT);
        }
        else {
            // No menu: a dummy layout sits behind the content and all touch and sliding modes are
            // turned off so it can never be revealed.
            setBehindContentView(R.layout.side_menu_dummy);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
            getSlidingMenu().setSlidingEnabled(false);
            setSlidingActionBarEnabled(false);
        }
        
        
        // Always increments the count, but shows the dialog only when resumed and not already
        // showing; runs on the main thread.
        showProgressTask = new Runnable() {

            @Override
            public void run() {
                synchronized (pendingCount) {
                    if (resumed && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    pendingCount.incrementAndGet();
                }
            }
            
        };
        // Dismisses when the count reaches zero or below. Example: count 1 becomes 0 and the
        // dialog closes; count 0 becomes -1, the dialog closes if shown, the count is clamped to 0
        // and a warning logged, so the extra hide does not make a later show need two hides.
        hideProgressTask = new Runnable() {

            @Override
            public void run() {
                synchronized (pendingCount) {
                    if (pendingCount.decrementAndGet() <= 0) {
                        if (resumed && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (pendingCount.get() < 0) {
                            pendingCount.set(0);
                            log.warn("Progress dialog is dismissed more times than it was shown.");
                        }
                    }
                }
            }
        };
    }
    
    /**
     * The flag is cleared before super.onPause so concurrent background progress calls switch to
     * the count-only path; the Facebook app deactivation runs only for live applications.
     */
    @Override
    protected void onPause() {
        log.info("onPause @" + Integer.toHexString(hashCode()));
        resumed = false;
        super.onPause();
        if (getPIOConfig().isLiveApplication()) {
            AppEventsLogger.deactivateApp(this);
        }
    }
    
    /**
     * Runs queued work after resume completes, in insertion order, removing each entry once run;
     * the isEmpty check before taking the lock is a quick exit for the common empty case.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!pendingRunnables.isEmpty()) {
            synchronized (pendingRunnables) {
                for (Iterator<Runnable> iterator = pendingRunnables.iterator(); iterator.hasNext(); ) {
                    Runnable runnable = iterator.next();
                    runnable.run();
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Resyncs the dialog with shows and hides counted while paused: a zero count with a showing
     * dialog dismisses it, a positive count with no dialog shows it.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        log.info("onResume @" + Integer.toHexString(hashCode()));
        getPIOConfig();
        synchronized (pendingCount) {
            if (pendingCount.get() <= 0 && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            else if (pendingCount.get() > 0 && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // The extra closes the menu once without animation and is removed so later resumes leave
        // the menu alone.
        if (getIntent().getBooleanExtra("CLOSE_SIDE_MENU", false)) {
            getIntent().removeExtra("CLOSE_SIDE_MENU");
            showContent(false);
        }
        super.onResume();
        resumed = true;
        View layoutHelp = findViewById(R.id.layout_help);
        // A header colour of 0 means none is set; otherwise it fills the title bar and the help
        // badge, whose two-stop gradient of one colour gives a flat 4 px rounded fill.
        if (getPIOConfig().getHeaderColor() != 0) {
            View titleLayout = findViewById(R.id.layout_titlebar);
            if (titleLayout != null) {
                titleLayout.setBackgroundColor(getPIOConfig().getHeaderColor());
            }
            if (layoutHelp != null) {
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[] { getPIOConfig().getHeaderColor(), getPIOConfig().getHeaderColor() });
                drawable.setCornerRadius(4);
                // setBackground exists from API 16; older versions need setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    layoutHelp.setBackground(drawable);
                }
                else {
                    layoutHelp.setBackgroundDrawable(drawable);
                }
            }
        }
        
        ViewUtils.setVisible(getPIOConfig().isShowHelp(), layoutHelp, findViewById(R.id.imageview_question_mark));
        if (getPIOConfig().isLiveApplication()) {
            if (StringUtils.isNotBlank(getPIOConfig().getFacebookAppId())) {
                try {
                    Class.forName("com.facebook.appevents.AppEventsLogger");
                    AppEventsLogger.activateApp(this, getPIOConfig().getFacebookAppId());
                }
                catch (ClassNotFoundException e) {
                    // do nothing
                }
            }
        }
        
        updatePhotoSourcesSection();

        // Detects a change saved by another screen while this one was away, covering currency
        // first and then country despite the variable name. Example: field EUR and saved USD call
        // the hook once; if both changed it is still called only once, after which the fields are
        // reloaded from the preferences.
        boolean countryChanged = currency != null && !currency.getCode().equalsIgnoreCase(loadSavedCurrency().getCode());
        if (!countryChanged) {
            countryChanged = country != null && !country.getCode().equalsIgnoreCase(loadSavedCountry().getCode());
        }
        if (countryChanged) {
            onCountryOrCurrencyChanged();
        }
        currency = loadSavedCurrency();
        country = loadSavedCountry();
        
        updateCartBadge();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists directJump so onCreate can restore it on recreation.
        outState.putBoolean("INSTANCE_STATE_IS_DIRECT_JUMP", directJump);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
        log.info("onStart @" + Integer.toHexString(hashCode()));
        getPIOConfig();
        // Registered here and unregistered in onStop, so upload tracking matches the started
        // lifetime.
        BackgroundUploadTracker.register(this);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        resumed = false;
        log.info("onStop @" + Integer.toHexString(hashCode()));
        BackgroundUploadTracker.unregister(this);
        super.onStop();
    }

    /**
     * Show half of the pair: on the main thread the task runs directly; from another thread it is
     * posted when resumed, otherwise only the count is incremented and onResume later shows the
     * dialog.
     */
    @Override
    public void showProgress() {
        synchronized (pendingCount) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                if (resumed) {
                    runOnUiThread(showProgressTask);
                }
                else {
                    pendingCount.incrementAndGet();
                }
            }
            else {
                showProgressTask.run();
            }
        }
    }

    @Override
    public void hideProgress() {
        // A plain hide is runWithProgressCallback without a callback.
        runWithProgressCallback(null);
    }

    /**
     * After inflating the layout, swaps both menu icons to the gear drawable when configured; the
     * null checks cover layouts that lack either icon.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (getPIOConfig().isMenuIconGear()) {
            ImageView menuImage = (ImageView) findViewById(R.id.imageview_menu);
            ImageView menuImageRight = (ImageView) findViewById(R.id.imageview_menu_right);
            if (menuImage != null) {
                menuImage.setImageResource(R.drawable.btn_menu_gear);
            }
            if (menuImageRight != null) {
                menuImageRight.setImageResource(R.drawable.btn_menu_gear);
            }
        }
    }
    
    /**
     * Blocks the calling thread for up to 20 seconds. For each value, "FromRESTAPI" means neither
     * config code nor saved value exists, so user info is fetched too; "Loading" means the config
     * code is set and either nothing is saved or it differs from the saved code, so only the list
     * is fetched. Example: saved US with config "DE" fetches countries and onSuccess selects DE;
     * saved US with a blank config code fetches nothing.
     */
    protected boolean loadCountryAndCurrency() {

        currency = loadSavedCurrency();
        country = loadSavedCountry();

        String countryCodeFromRESTPortal = getPIOConfig().getCountryCode();
        boolean needCountryFromRESTAPI = StringUtils.isBlank(countryCodeFromRESTPortal) && country == null;

        boolean needCountryLoading = false;
        if (!needCountryFromRESTAPI && (country == null || (StringUtils.isNotBlank(countryCodeFromRESTPortal)
                && !country.getCode().equalsIgnoreCase(countryCodeFromRESTPortal)))) {
            needCountryLoading = true;
        }

        String currencyCodeFromRESTPortal = getPIOConfig().getCurrencyCode();
        boolean needCurrencyFromRESTAPI = StringUtils.isBlank(currencyCodeFromRESTPortal) && currency == null;

        boolean needCurrencyLoading = false;
        if (!needCurrencyFromRESTAPI && (currency == null || (StringUtils.isNotBlank(currencyCodeFromRESTPortal)
                && !currency.getCode().equalsIgnoreCase(currencyCodeFromRESTPortal)))) {
            needCurrencyLoading = true;
        }
        
        // Nothing to fetch: the views are refreshed from the saved values and true is returned
        // without starting a batch.
        if (!needCountryFromRESTAPI && !needCurrencyFromRESTAPI && !needCountryLoading && !needCurrencyLoading) {
            refreshCurrencyAndCountryViews();
            return true;
        }

        // The latch starts at 1, so the first countDown releases the wait. That countDown may come
        // from onSuccess, onFailure, or any request's onComplete. Each onComplete also cancels
        // loadTask. The return value is therefore true only if onSuccess finished with both a country
        // and a currency set.
        final CountDownLatch latch = new CountDownLatch(1);
        final Holder<Boolean> result = new Holder<Boolean>(false);
        final Holder<List<Currency>> currencies = new Holder<List<Currency>>();
        final Holder<List<Country>> countries = new Holder<List<Country>>();
        final Holder<UserInfoResponse> userInfo = new Holder<UserInfoResponse>();
        // onSuccess prefers the config code and falls back to the user info code only when the
        // config code is blank and nothing is saved; setCountry or setCurrency is called only when
        // the chosen code differs from the current one.
        final BatchTask loadTask = new BatchTask(this) {

            @Override
            public void onSuccess() {
                String loadedCountryCode = getPIOConfig().getCountryCode(); 
                if (StringUtils.isBlank(loadedCountryCode) && country == null && userInfo.value != null) {
                    loadedCountryCode = StringUtils.normalize(userInfo.value.getCountryCode());
                }
                if (StringUtils.isNotBlank(loadedCountryCode)) {
                    if (country == null || !country.getCode().equalsIgnoreCase(loadedCountryCode)) {
                        setCountry(Country.findByCode(countries.value, loadedCountryCode));
                    }
                }
                String loadedCurrencyCode = getPIOConfig().getCurrencyCode();
                if (StringUtils.isBlank(loadedCurrencyCode) && currency == null && userInfo.value != null) {
                    loadedCurrencyCode = userInfo.value.getCurrencyCode();
                }
                if (StringUtils.isNotBlank(loadedCurrencyCode)) {
                    if (currency == null || !currency.getCode().equalsIgnoreCase(loadedCurrencyCode)) {
                        setCurrency(Currency.findByCode(currencies.value, loadedCurrencyCode));
                    }
                }
                // Computed after the setters, so true means both fields are non-null once any
                // downloaded values are stored.
                result.value = currency != null && country != null;
                refreshCurrencyAndCountryViews();
                latch.countDown();
            }

            @Override
            public void onFailure() {
                latch.countDown();
            }
        };
        // Each request joins the same batch; user info is requested only when some value has no
        // code from either the config or the preferences.
        if (needCountryFromRESTAPI || needCurrencyFromRESTAPI) {
            ApiRequests.fetchUserInfo(loadTask, this, new ApiCallback<UserInfoResponse>() {

                @Override
                public void onResponse(UserInfoResponse result) {
                    userInfo.value = result;
                }

                @Override
                public void onComplete() {
                    loadTask.cancel();
                    latch.countDown();
                }
            });
        }
        if (needCountryFromRESTAPI || needCountryLoading) {
            ApiRequests.fetchCountries(loadTask, this, new ApiCallback<CountriesResponse>() {

                @Override
                public void onResponse(CountriesResponse result) {
                    countries.value = result.getCountries();
                }

                @Override
                public void onComplete() {
                    loadTask.cancel();
                    latch.countDown();
                }
            });
        }
        if (needCurrencyFromRESTAPI || needCurrencyLoading) {
            ApiRequests.fetchCurrencies(loadTask, this, new ApiCallback<CurrenciesResponse>() {

                @Override
                public void onResponse(CurrenciesResponse result) {
                    currencies.value = result.getCurrencies();
                }

                @Override
                public void onComplete() {
                    loadTask.cancel();
                    latch.countDown();
                }
            });
        }
        
        // Started only after every request is registered with the batch.
        loadTask.start();
        
        try {
            // Timeout and interruption both cancel the batch and return false, whatever values may
            // already be saved.
            if (!latch.await(20, TimeUnit.SECONDS)) {
                log.info("Loading currency and country timed out.");
                loadTask.cancel();
                return false;
            }
        }
        catch (InterruptedException e) {
            log.info("Loading currency and country interrupted.");
            loadTask.cancel();
            e.printStackTrace();
            return false;
        }
        
        return result.value;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }
    
    @Override
    public ProgressHost getProgressHost() {
        return this;
    }
    
    @Override
    public String getAnalyticsKey() {
        return ViewUtils.buildAnalyticsKey(getPIOConfig());
    }
    
    @Override
    public String getRecipeId() {
        return getPIOConfig().getRecipeID();
    }
    
    /**
     * Null when no currency has been selected or saved; getCountryCode below follows the same
     * rule.
     */
    @Override
    public String getCurrencyCode() {
        Currency currency = getSelectedCurrency();
        return currency != null ? currency.getCode() : null;
    }
    
    @Override
    public String getCountryCode() {
        Country country = getSelectedCountry();
        return country != null ? country.getCode(): null;
    }

    /**
     * Refreshes the config through ConfigRefresher on the main thread; setCountry and setCurrency
     * call this, including from loadCountryAndCurrency's batch callback.
     */
    protected void reloadConfigAndRefresh() {
        ViewUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                ConfigRefresher.refresh(ActivitySideMenu.this, getPIOConfig());
            }
        });
    }
    
    protected ShoppingCart getShoppingCart() {
        return CartStore.load(this);
    }

    /**
     * Compares the stored snapshot with the current cart and, if the content differs, sends a
     * local "PIO_SDK_EVENTS" broadcast of type "CART_CHANGED"; the snapshot is cleared in both
     * cases, so the next comparison needs a fresh one.
     */
    protected void notifyCartChangedIfNeeded() {
        ShoppingCart originalCart = CartStore.getSnapshot(this);
        ShoppingCart newCart = getShoppingCart();
        if (!ShoppingCart.haveSameContent(originalCart, newCart)) {
            Intent intent = new Intent("PIO_SDK_EVENTS");
            intent.putExtra("TYPE", "CART_CHANGED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        CartStore.clearSnapshot(this);
    }

    /**
     * Default reaction when the progress dialog is cancelled; subclasses may override it.
     */
    protected void abortOnFailure() {
        finish();
    }

    /**
     * No-op when this layout lacks the cart views. An empty cart hides the badge; a non-empty one
     * updates it only while the cart icon is visible, otherwise the badge keeps its previous
     * state.
     */
    protected void updateCartBadge() {
        ImageView cartImage = (ImageView) findViewById(R.id.imageview_cart);
        TextView itemCountText = (TextView) findViewById(R.id.textview_overlay_num_items);

        int items = getShoppingCart().getItems().size();
        
        if (cartImage != null && itemCountText != null) {
            if (items == 0) {
                itemCountText.setVisibility(View.GONE);
            }
            else if (cartImage.getVisibility() == View.VISIBLE) {
                itemCountText.setText(Integer.toString(items));
                itemCountText.setVisibility(View.VISIBLE);
            }
        }
    }
}
