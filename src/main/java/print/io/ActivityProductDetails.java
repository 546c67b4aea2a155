/*
 * Shows one product's details screen: an image pager with dot indicators, prices, description and
 * list items, a shipping estimate, and two create buttons. On resume, unless data was already
 * fetched, a ProductDataLoader runs in the background, reads PRODUCT_ID from the intent and queues
 * product, variant and ship-estimate requests into a ProductDataBatch. Each callback stores its
 * response in the activity's fields. When the batch succeeds with a product and variants,
 * populateViews fills the screen. A country or currency change, or a new intent, clears
 * dataFetched so the next resume reloads everything.
 */
package print.io;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import print.io.beans.Product;
import print.io.beans.ProductImage;
import print.io.beans.ProductInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.view.CustomScrollView;
import print.io.view.TextViewNoOverlap;

import unnamed.ActivityLauncher;
import unnamed.AnalyticsDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.BatchApiListener;
import unnamed.BatchTask;
import unnamed.CartUpdateAction;
import unnamed.CoastersDialog;
import unnamed.MessageDialog;
import unnamed.DialogUtils;
import unnamed.EmailDialog;
import unnamed.EmailSender;
import unnamed.Holder;
import unnamed.ImageGalleryDialog;
import unnamed.Logger;
import unnamed.PriceFormatter;
import unnamed.ProductImageAdapter;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class ActivityProductDetails extends ActivitySideMenu {

    /**
     * Static so the nested static loader and batch classes can log without holding their own
     * logger.
     */
    static final Logger log = new Logger(ActivityProductDetails.class);

    /**
     * One span instance shared by every instance of this screen; populatePrices sets it on both
     * the main and sticky price texts.
     */
    private static final StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

    /**
     * The batch of API requests currently in flight. It is replaced on each load and cancelled in
     * onPause and again before a new load starts.
     */
    BatchTask batchTask;

    /**
     * Set by ProductsCallback and stays null if the id is not in the response; onClickCreateIt
     * ignores clicks while it is null.
     */
    Product product;
    /**
     * Set by ShipPriceEstimateCallback and read only by populateShippingInfo.
     */
    ShipPriceEstimateResponse shipPriceEstimate;
    /**
     * Set by VariantsCallback; the create flow reads the first variant's SKU and max images, and
     * pricing checks whether all variants share one price.
     */
    List<ProductVariant> productVariants;

    /**
     * Two copies of the create button: one in the scrolling content and one in the sticky bar.
     * They share a click listener, label, minimum width and pulse animation.
     */
    Button createButton;
    Button stickyCreateButton;

    /**
     * Loaded once in onCreate and started on both buttons five seconds after the views are
     * populated.
     */
    private Animation pulseAnimation;

    /**
     * Set only by ProductDataBatch.onSuccess. onCountryOrCurrencyChanged and onNewIntent clear it
     * so that onResume fetches again.
     */
    boolean dataFetched;

    private ViewPager imagePager;
    private LinearLayout indicatorLayout;

    private ImageView vendorLogo;
    private ImageView stickyVendorLogo;
    /**
     * Main price views that fit their own text size; the plain sticky TextViews copy the resulting
     * size in populatePrices.
     */
    private TextViewNoOverlap priceStartingAt;
    private TextViewNoOverlap retailPrice;
    private TextView stickyPriceStartingAt;
    private TextView stickyRetailPrice;
    private CustomScrollView scrollView;

    private View createItemContainer;
    private View stickyContainer;

    private LinearLayout countryDropDownLayout;
    private TextView countryDropDownText;

    /**
     * Vendor logo from the config for this screen. Null hides the logo and also turns off
     * promo-style pricing in populatePrices.
     */
    private Integer vendorLogoResId;

    /**
     * URLs of images tagged "AppDetails", rebuilt on each populateImagePager call and shared by
     * the pager adapter and the gallery dialog.
     */
    private List<String> appDetailImageUrls;

    /**
     * Called from each onResume, so returning to the screen after a successful load does not
     * refetch.
     */
    private void fetchDataIfNeeded() {
        if (dataFetched) {
            return;
        }
        ViewUtils.runInBackground(new ProductDataLoader(this));
    }

    private void populateImagePager() {
        indicatorLayout.removeAllViews();
        // Rebuilt on every call; 5 is only the initial capacity, not a limit.
        appDetailImageUrls = new ArrayList<String>(5);
        for (ProductImage image : product.getProductImage()) {
            // A URL is added once per matching type entry, so an image listing "AppDetails" twice
            // (case-insensitive) appears twice in the pager.
            for (String type : image.getTypes()) {
                if ("AppDetails".equalsIgnoreCase(type)) {
                    appDetailImageUrls.add(image.getUrl());
                }
            }
        }
        // Dots are drawn only for two or more images. With one or none, indicatorLayout stays
        // empty and onPageSelected's loop does nothing.
        if (appDetailImageUrls.size() > 1) {
            for (int i = 0; i < appDetailImageUrls.size(); i++) {
                View indicator = layoutInflater.inflate(R.layout.item_indicator, indicatorLayout, false);
                ImageView imageView = (ImageView) indicator.findViewById(R.id.imageview_indicator);
                imageView.setBackgroundResource(i == 0 ?
                        R.drawable.icon_dot_indicator_selected :
                        R.drawable.icon_dot_indicator_default);
                indicatorLayout.addView(indicator);
            }
        }
        // Any image click opens the gallery at the pager's current page; picking an image in the
        // gallery moves the pager to that position.
        OnClickListener onImageClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageGalleryDialog imageGalleryDialog = new ImageGalleryDialog(appDetailImageUrls, imagePager.getCurrentItem());
                imageGalleryDialog.setCallback(new ImageGalleryDialog.Callback() {
                    @Override
                    public void onSelected(int position) {
                        imagePager.setCurrentItem(position);
                    }
                });
                imageGalleryDialog.show(getSupportFragmentManager(),
                        ActivityProductDetails.this.getClass().getName());

                // The analytics event is sent only when the product id maps to a known
                // ProductType.
                ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), product.getId());
                if (productType != null) {
                    AnalyticsDispatcher.trackEvent(ActivityProductDetails.this, productType.name(), "Click on Product Details Images", null);
                }
            }
        };
        ProductImageAdapter adapter = new ProductImageAdapter(this, appDetailImageUrls, onImageClick);
        imagePager.setAdapter(adapter);
        // Only page selection matters here; it moves the highlighted dot.
        imagePager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    ImageView indicator = (ImageView) indicatorLayout.getChildAt(i).
                            findViewById(R.id.imageview_indicator);
                    // The selected page index lines up with the dot index because one
                    // dot was added per URL, in URL order.
                    indicator.setBackgroundResource(i == position
                            ? R.drawable.icon_dot_indicator_selected
                            : R.drawable.icon_dot_indicator_default);
                }
            }
        });
    }

    private void populatePrices() {
        // The whole block is skipped when the config hides price titles, leaving the price views
        // as the layout defines them.
        if (!getPIOConfig().isPriceTitleHidden()) {
            ViewUtils.setVisible(true, createItemContainer.findViewById(R.id.linearlayout_price_holder), stickyContainer.
                    findViewById(R.id.linearlayout_price_holder));
            // Promo mode needs both a configured vendor logo and the product's type listed among
            // products with a special-offer banner.
            boolean isVendorPromoVisible = vendorLogoResId != null &&
                    ViewUtils.contains(getPIOConfig().getProductsWithSpecialOfferBanner(),
                            ProductTypeUtils.findProductType(this, product.getId()));
            ViewUtils.setVisible(isVendorPromoVisible, vendorLogo, stickyVendorLogo);

            String retailPriceStr;
            if (getPIOConfig().getRetailDiscountPercent() != null) {
                // The retail price is grossed up from the sale price by the discount percent. For
                // example, a price of 15.00 with a discount of 25 gives 100*15/75 = 20.00.
                double price = (100. * product.getPriceInfo().getPrice()) / (100f - getPIOConfig().getRetailDiscountPercent());
                retailPriceStr = PriceFormatter.formatPrice(product.getPriceInfo().getCurrencyFormat(), price);
            } else {
                // Without a configured discount, the product's own retail price is used, or null
                // when it has none.
                retailPriceStr = product.getRetailPrice() != null ? product.getRetailPrice().getFormattedPrice() : null;
            }

            // In promo mode the separate retail line is hidden because the retail price is instead
            // merged into the main price string below.
            if (isVendorPromoVisible) {
                ViewUtils.setVisible(false, retailPrice, stickyRetailPrice);
            } else {
                if (retailPriceStr != null) {
                    retailPrice.setText(getString(R.string.retail_price, retailPriceStr));
                    // The paint flag strikes through the whole text, label included, unlike the
                    // span used in promo mode.
                    retailPrice.setPaintFlags(retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    stickyRetailPrice.setText(getString(R.string.retail_price, retailPriceStr));
                    stickyRetailPrice.setPaintFlags(stickyRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ViewUtils.setVisible(true, retailPrice, stickyRetailPrice);
                } else {
                    ViewUtils.setVisible(false, retailPrice, stickyRetailPrice);
                }
            }

            String priceStartingAtStr;
            ProductType type = ProductTypeUtils.findProductType(getPIOConfig(), product.getId());
            // Promo wording needs a retail string to show. Otherwise this falls through to the
            // plain wording, even in promo mode.
            if (isVendorPromoVisible && retailPriceStr != null) {
                int priceUnitRes;
                // The unit string is chosen the same way in both branches: per-item pricing gives
                // "each" wording, variants that all share one price give the plain price, and
                // anything else gives "starting at".
                if (ProductTypeUtils.isPerItemPricing(type)) {
                    priceUnitRes = R.string.price_retail_each;
                } else if (ProductVariant.haveSamePrice(productVariants)) {
                    priceUnitRes = R.string.price_retail_;
                } else {
                    priceUnitRes = R.string.starting_at_retail_;
                }
                priceStartingAtStr = getString(priceUnitRes, retailPriceStr, product.getPriceInfo().getFormattedPrice());
                // SPANNABLE buffer type lets getText() be cast to Spannable below so the
                // strikethrough can be attached.
                priceStartingAt.setText(priceStartingAtStr, BufferType.SPANNABLE);
                stickyPriceStartingAt.setText(priceStartingAtStr, BufferType.SPANNABLE);
                // The struck range is found by searching for the retail text inside the formatted
                // string. For example, index 4 and a length of 6 strike characters 4 to 10. If the
                // text is not found, no strikethrough is added.
                int retailPos = priceStartingAtStr.indexOf(retailPriceStr);
                if (retailPos != -1) {
                    ((Spannable)priceStartingAt.getText()).setSpan(strikethroughSpan, retailPos, retailPos +
                            retailPriceStr.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((Spannable)stickyPriceStartingAt.getText()).setSpan(strikethroughSpan, retailPos, retailPos +
                            retailPriceStr.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                int priceUnitRes;
                if (ProductTypeUtils.isPerItemPricing(type)) {
                    priceUnitRes = R.string.price_each;
                } else if (ProductVariant.haveSamePrice(productVariants)) {
                    priceUnitRes = R.string.price_;
                } else {
                    priceUnitRes = R.string.starting_at_;
                }
                priceStartingAtStr = getString(priceUnitRes, product.getPriceInfo().getFormattedPrice());
                priceStartingAt.setText(priceStartingAtStr);
                stickyPriceStartingAt.setText(priceStartingAtStr);
            }
            // The fitted size is computed on the main views. The sticky copies read it in a posted
            // Runnable, so the read happens on a later pass of the UI thread's queue rather than
            // straight away.
            priceStartingAt.applyFittingTextSize();
            priceStartingAt.post(new Runnable() {
                public void run() {
                    stickyPriceStartingAt.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceStartingAt.getTextSize());
                }
            });
            retailPrice.applyFittingTextSize();
            retailPrice.post(new Runnable() {
                public void run() {
                    stickyRetailPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, retailPrice.getTextSize());
                }
            });
        }
    }

    /**
     * Every "Text" entry adds an intro paragraph; all but the last get a trailing newline for
     * spacing. Only content[0] is used, so an empty content array throws.
     */
    private void populateDetails() {
        LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.layout_description_text);
        descriptionLayout.removeAllViews();
        // The count identifies the last "Text" entry. With count 3, entries i=0 and i=1 get a
        // trailing newline and i=2 does not.
        int count = ProductInfo.countWhereContentType(product.getInfo(), "Text");
        int i = 0;
        for (ProductInfo info : product.getInfo()) {
            if ("Text".equalsIgnoreCase(info.getContentType())) {
                View intro = layoutInflater.inflate(R.layout.item_product_details_introduction,
                        descriptionLayout, false);
                String description = count - 1 == i ? info.getContent()[0] : info.getContent()[0] + "\n";
                ((TextView) intro.findViewById(R.id.textview_introduction)).setText(description);
                descriptionLayout.addView(intro);
                i++;
            }
        }
        // Each "List" entry adds one row per content string, and every row repeats the entry's
        // key. When the key is null, the key view keeps its layout text.
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.item_details).findViewById(R.id.layout_list_items);
        listLayout.removeAllViews();
        for (ProductInfo info : product.getInfo()) {
            if ("List".equalsIgnoreCase(info.getContentType())) {
                for (String content : info.getContent()) {
                    View item = layoutInflater.inflate(R.layout.item_product_details_text, listLayout, false);
                    if (info.getKey() != null) {
                        ((TextView) item.findViewById(R.id.textview_details_key)).setText(info.getKey());
                    }
                    ((TextView) item.findViewById(R.id.textview_details_content)).setText(content);
                    listLayout.addView(item);
                }
            }
        }
    }

    private void populateShippingInfo() {
        // Arrival text is the estimated day count followed by a label. The price view is left
        // unchanged when there is no minimum price.
        View shippingInfo = findViewById(R.id.item_shipping_info);
        ((TextView)shippingInfo.findViewById(R.id.textview_shipping_info_arrival_text_fill)).
                setText(shipPriceEstimate.getEstShipDays() + " "+ getResources().getString(R.string.shipping_info_arrival_text));
        if (shipPriceEstimate.getMinPrice() != null) {
            ((TextView)shippingInfo.findViewById(R.id.textview_shipping_info_price_text_fill)).
                    setText(shipPriceEstimate.getMinPrice().getFormattedPrice());
        }
    }

    private void startPulseAnimation() {
        // The wait runs off the UI thread and the animation is posted back to it. isResumed skips
        // the pulse if the user left during the five seconds. An interrupt only prints the trace
        // and still posts.
        ViewUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isResumed()) {
                            createButton.startAnimation(pulseAnimation);
                            stickyCreateButton.startAnimation(pulseAnimation);
                        }
                    }
                });
            }
        });
    }

    private void updateCountryDropDown() {
        // Nothing changes when no country is selected. The dropdown arrow is shown only when the
        // config allows changing the country.
        if (getSelectedCountry() != null) {
            countryDropDownText.setText(getResources().getString(R.string.shipping_to_drop_down) + " " +
                    (getSelectedCountry().getName().toUpperCase(Locale.getDefault())));
            countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0, 0);
        }
    }

    /**
     * Picks one of three routes: photo-based creation, the options screen for products in the
     * available list, or a "not supported" toast.
     */
    private void startCreateFlow() {
        final int productId = product.getId();
        ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), productId);
        if (ProductTypeUtils.requiresPhotoSources(productType)) {
            // The holder lets the dialog callbacks below add extras to, and launch, the same
            // intent built here.
            final Holder<Intent> holder = new Holder<Intent>();
            holder.value = new Intent();
            holder.value.putExtra("PRODUCT_ID", productId);
            // Uses the first variant's SKU; productVariants must be non-empty, which the batch
            // checks before populating.
            holder.value.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());
            // Books and metal magnets show an info dialog first when photo sources are enabled.
            // The launch runs only when onDialogClosed reports false.
            if (productType == ProductType.MINIBOOKS || productType == ProductType.TINYBOOKS || productType == ProductType.METAL_MAGNETS) {
                boolean photoSourcesEnabled = !getPIOConfig().isPhotosourcesDisabled();
                if (photoSourcesEnabled) {
                    String message1 = null;
                    String message2 = null;
                    if (productType == ProductType.MINIBOOKS || productType == ProductType.TINYBOOKS) {
                        message1 = getString(R.string.number_photo_info_pt2);
                        // Only books get a second message, built from the product name and the
                        // first variant's max image count; magnets pass null.
                        message2 = getString(R.string.number_photo_info, product.getName(), productVariants.get(0).getMaxImages());
                    } else if (productType == ProductType.METAL_MAGNETS) {
                        message1 = getString(R.string.number_photo_magnets);
                    }
                    DialogUtils.showMessageDialog(this, message1, message2, new MessageDialog.DialogListener() {
                        @Override
                        public void onDialogClosed(boolean confirmed) {
                            if (!confirmed) {
                                ActivityLauncher.launchCreate(ActivityProductDetails.this, holder.value);
                            }
                        }
                    });
                } else {
                    ActivityLauncher.launchCreate(ActivityProductDetails.this, holder.value);
                }
            } else if (ProductTypeUtils.isCoasters(productType)) {
                int coastersType = getPIOConfig().getCoastersType();

                // Coasters types 1 and 4 from the config launch directly with that type. Any other
                // value lets the user pick a type in a dialog, which then launches.
                if (coastersType == 1 || coastersType == 4) {
                    holder.value.putExtra("PRODUCT_COASTERS_TYPE", coastersType);
                    ActivityLauncher.launchCreate(ActivityProductDetails.this, holder.value);
                } else {
                    DialogUtils.showCoastersDialog(this, new CoastersDialog.Callback() {
                        @Override
                        public void onSelected(int productCoastersType) {
                            holder.value.putExtra("PRODUCT_COASTERS_TYPE", productCoastersType);
                            ActivityLauncher.launchCreate(ActivityProductDetails.this, holder.value);
                        }
                    });
                }
            } else {
                ActivityLauncher.launchCreate(this, holder.value);
            }
        } else if (ViewUtils.contains(getPIOConfig().getAvailableProducts(), productType)) {
            Intent intent = new Intent(this, ActivityProductOptions.class);
            intent.putExtra("PRODUCT_ID", productId);
            ActivityLauncher.launchOptions(this, intent);
        } else {
            Toast.makeText(this, R.string.product_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getScreenName() {
        return "Product Details";
    }

    /**
     * Runs from ProductDataBatch.onSuccess once product and variants are present. It also starts
     * the delayed button pulse and a background cart update.
     */
    protected void populateViews() {
        ((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());
        updateCountryDropDown();
        populateImagePager();
        populatePrices();
        populateDetails();
        populateShippingInfo();
        startPulseAnimation();
        ViewUtils.runInBackground(new CartUpdateAction(this));
    }

    @Override
    protected void onCountryOrCurrencyChanged() {
        super.onCountryOrCurrencyChanged();
        // Forces onResume to reload prices and estimates for the new country or currency.
        dataFetched = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for this request code is passed on to this screen's caller, and the screen
        // closes.
        if (requestCode == 49153 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        imagePager = (ViewPager)findViewById(R.id.viewpager_product_images);
        int width = ViewUtils.getScreenWidth(this);
        // The pager is sized to a 7:5 aspect from the screen width. For example, a width of 1080
        // gives a height of (int)(5 * 154.29) = 771.
        imagePager.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)(5 * (width / 7f))));
        indicatorLayout = (LinearLayout)findViewById(R.id.layout_images_dot_indicators);
        scrollView = (CustomScrollView)findViewById(R.id.scroll_view_info);

        createItemContainer = findViewById(R.id.container_create_it);
        priceStartingAt = (TextViewNoOverlap) createItemContainer.findViewById(R.id.textview_price_starting_at);
        retailPrice = (TextViewNoOverlap) createItemContainer.findViewById(R.id.textview_retail_price);
        vendorLogo = (ImageView) createItemContainer.findViewById(R.id.imageview_vendor_logo);
        createButton = (Button)createItemContainer.findViewById(R.id.button_create_it);

        stickyContainer = findViewById(R.id.container_create_it_sticky);
        stickyVendorLogo = (ImageView) stickyContainer.findViewById(R.id.imageview_vendor_logo);
        stickyCreateButton = (Button)stickyContainer.findViewById(R.id.button_create_it);
        stickyPriceStartingAt = (TextView) stickyContainer.findViewById(R.id.textview_price_starting_at);
        stickyRetailPrice = (TextView) stickyContainer.findViewById(R.id.textview_retail_price);

        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);

        countryDropDownLayout = (LinearLayout) findViewById(R.id.layout_country_drop_down);
        countryDropDownText = (TextView) findViewById(R.id.textview_country_drop_down);

        // The sticky bar is shown once the image pager has no visible part. hitRect is a reused
        // scratch rectangle: getHitRect fills it, then getLocalVisibleRect overwrites it.
        scrollView.setScrollViewChangedListener(new CustomScrollView.OnScrollChangedListener() {
            Rect hitRect = new Rect();
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                scrollView.getHitRect(hitRect);
                ViewUtils.setVisible(imagePager.getLocalVisibleRect(hitRect) ? false : true, stickyContainer);
            }
        });

        // The country dropdown and its separator appear only when the config lists this screen for
        // country selection.
        boolean isCountryDropDownVisible = ViewUtils.contains(getPIOConfig().getScreensWithCountrySelection(), Screen.PRODUCT_DETAILS);
        if (isCountryDropDownVisible) {
            updateCountryDropDown();
            countryDropDownLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
        } else {
            countryDropDownLayout.setVisibility(View.GONE);
        }

        // When the country cannot be changed, the dropdown is shown but does not respond to
        // clicks.
        countryDropDownLayout.setClickable(getPIOConfig().isChangeableCountry());

        vendorLogoResId = getPIOConfig().getVendorLogoOnScreen(Screen.PRODUCT_DETAILS);
        if (vendorLogoResId != null) {
            vendorLogo.setImageResource(vendorLogoResId);
            stickyVendorLogo.setImageResource(vendorLogoResId);
        }

        OnClickListener onCreateClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCreateIt(v);
            }
        };
        createButton.setOnClickListener(onCreateClick);
        stickyCreateButton.setOnClickListener(onCreateClick);

        // small graphics fix (scale button to min width)
        if (StringUtils.isNotBlank(getString(R.string.button_label_create_it_with_product, ""))) {
            int width1 = createButton.getWidth();
            int minWidth = ViewUtils.dpToPx(this, 100);
            if (width1 < minWidth) {
                createButton.setMinWidth(minWidth);
                stickyCreateButton.setMinWidth(minWidth);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both create buttons when the screen is destroyed.
        ViewUtils.unbind(createButton, stickyCreateButton);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the next ProductDataLoader read the new PRODUCT_ID. Clearing the flag
        // makes the following onResume fetch it.
        setIntent(intent);
        dataFetched = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending requests. Because dataFetched stays false, the next onResume starts a
        // new load.
        ViewUtils.cancelTask(batchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchDataIfNeeded();
        trackScreenView();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCreateIt(View view) {
        // Clicks before the product loads are ignored.
        if (product == null) {
            return;
        }
        ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), product.getId());
        if (productType != null) {
            AnalyticsDispatcher.trackEvent(this, productType.name(), "Create product", null);
        }
        // Coming-soon products collect an email instead. An invalid address shows a toast and
        // keeps the dialog open; a valid one is sent and the dialog is dismissed.
        if (!product.isComingSoon()) {
            startCreateFlow();
        } else {
            final EmailDialog emailDialog = new EmailDialog();
            emailDialog.setCallback(new EmailDialog.Callback() {
                @Override
                public void onEmailEntered(String email) {
                    if (ViewUtils.isValidEmail(email)) {
                        EmailSender.send(getPIOConfig(), product.getId(), email);
                        emailDialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            emailDialog.show(getSupportFragmentManager(), ActivityProductDetails.class.getName());
        }
    }

    @Override
    public void onClickShoppingCart(View view) {
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing cart screen forward, removing screens above
        // it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("REFERRAL", ActivityProductDetails.class.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Background load step. It loads country and currency, reads the product id, then builds and
     * starts the batch. productId is kept here so ProductsCallback can match it.
     */
    static class ProductDataLoader
            implements Runnable
    {
        int productId;
        final ActivityProductDetails activity;

        ProductDataLoader(ActivityProductDetails activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            this.activity.showProgress();
            // Cancel the previous batch before starting a new one
            ViewUtils.cancelTask(this.activity.batchTask);
            // If country or currency cannot be loaded, the error dialog is shown only while the
            // screen is resumed, and no requests are made.
            if (!this.activity.loadCountryAndCurrency())
            {
                this.activity.hideProgress();
                if (this.activity.isResumed()) {
                    DialogUtils.showErrorDialog(this.activity);
                }
                return;
            }
            // -1 is the default when the extra is missing, so the screen logs and closes.
            this.productId = this.activity.getIntent().getIntExtra("PRODUCT_ID", -1);
            if (this.productId == -1)
            {
                ActivityProductDetails.log.d("Product ID must be defined for this activity.");
                this.activity.finish();
                return;
            }
            // The new batch is stored on the activity before the requests are queued, so onPause
            // can cancel it. Progress is hidden right after start is called, not when the results
            // arrive.
            this.activity.batchTask = new ProductDataBatch(this, this.activity);
            ApiRequests.fetchProducts(this.activity.batchTask, this.activity, new ProductsCallback(this));
            ApiRequests.fetchProductVariants(this.productId, this.activity.batchTask, this.activity, new VariantsCallback(this));
            ApiRequests.requestShipPriceEstimate(this.productId, this.activity.batchTask, this.activity, new ShipPriceEstimateCallback(this));
            this.activity.batchTask.start();
            this.activity.hideProgress();
        }
    }

    /**
     * Completes a load. Success requires a product and non-empty variants before the screen is
     * populated; the shipping estimate is not checked here. Failure closes the screen.
     */
    static class ProductDataBatch extends BatchTask {
        final ProductDataLoader outer;
        ProductDataBatch(ProductDataLoader outer, BatchApiListener batchApiListener) {
            super(batchApiListener);
            this.outer = outer;
        }

        @Override
        public void onSuccess() {
            if (outer.activity.product == null || ViewUtils.isEmpty(outer.activity.productVariants)) {
                DialogUtils.showErrorDialog(outer.activity);
                ActivityProductDetails.log.warn("Something was not fetched by batch API call.");
            } else {
                ActivityProductDetails.log.info("Data fetched successfully.");
                outer.activity.dataFetched = true;
                outer.activity.populateViews();
            }
        }

        @Override
        public void onFailure() {
            outer.activity.finish();
        }
    }

    static class ProductsCallback extends ApiCallback<ProductsResponse> {
        final ProductDataLoader outer;
        ProductsCallback(ProductDataLoader outer) {
            this.outer = outer;
        }

        @Override
        public void onResponse(ProductsResponse response) {
            // Selects the requested product from the full product list. A missing id leaves
            // product null, which onSuccess reports as an error.
            outer.activity.product = Product.findById(response.getProducts(), outer.productId);
            if (outer.activity.product != null) {
                String createButtonText = outer.activity.getString(R.string.button_label_create_it_with_product, outer.activity.product.getName());
                // An empty formatted label leaves the buttons' existing text unchanged.
                if (StringUtils.isNotEmpty(createButtonText)) {
                    outer.activity.createButton.setText(createButtonText);
                    outer.activity.stickyCreateButton.setText(createButtonText);
                }
            }
        }
    }

    /**
     * Stores the variant list unchanged; emptiness is checked later in ProductDataBatch.onSuccess.
     */
    static class VariantsCallback extends ApiCallback<ProductVariantsResponse> {
        final ProductDataLoader outer;
        VariantsCallback(ProductDataLoader outer) {
            this.outer = outer;
        }

        @Override
        public void onResponse(ProductVariantsResponse response) {
            outer.activity.productVariants = response.getProductVariants();
        }
    }

    /**
     * Stores the whole estimate response for populateShippingInfo.
     */
    static class ShipPriceEstimateCallback
            extends ApiCallback<ShipPriceEstimateResponse>
    {
        final ProductDataLoader parent;

        ShipPriceEstimateCallback(ProductDataLoader loader)
        {
            this.parent = loader;
        }

        @Override
        public void onResponse(ShipPriceEstimateResponse response)
        {
            this.parent.activity.shipPriceEstimate = response;
        }
    }
}
