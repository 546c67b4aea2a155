/*
 * Shows one product's details screen, with its name, an image pager, prices, description, a
 * shipping estimate and a country line, and starts the create flow for that product. On resume,
 * unless dataLoaded is set, it cancels any earlier batch, loads country and currency, and sends
 * three API requests that share one BatchTask. Their callbacks fill product, productVariants and
 * shipPriceEstimate, and the batch's success callback sets dataLoaded and calls populateViews. A
 * new intent or a country or currency change clears dataLoaded, so the next resume fetches again,
 * and onPause cancels the batch still running. The nested static classes connect the pager to a
 * full-screen gallery dialog and to a background download of a resized screen image.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

import unnamed.CartUpdateAction;
import unnamed.ActivityLauncher;
import unnamed.ProductImageAdapter;
import unnamed.PhotoLoader;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;
import unnamed.CoastersDialog;
import unnamed.ViewUtils;
import unnamed.EmailSender;
import unnamed.EmailDialog;
import unnamed.AnalyticsDispatcher;
import unnamed.Logger;
import unnamed.ApiRequests;
import unnamed.ApiCallback;
import unnamed.DialogUtils;
import unnamed.BatchTask;
import unnamed.PriceFormatter;
import unnamed.Holder;
import unnamed.MessageDialog;
import unnamed.ImageDownloadTask;
import unnamed.ImageFileUtil;
import unnamed.ImageGalleryDialog;
import unnamed.ImageTaskExecutor;
import unnamed.PendingTask;

public class ActivityProductDetailsV2 extends ActivitySideMenu
{
    static final Logger log = new Logger(ActivityProductDetailsV2.class);

    /**
     * Guards fetchDataIfNeeded. It is set only in the batch success callback once product and
     * variants are present, and cleared by onNewIntent and onCountryOrCurrencyChanged so the next
     * onResume loads again.
     */
    boolean dataLoaded;
    /**
     * The batch that all three fetch requests join; it is kept so a newer fetch and onPause can
     * cancel it.
     */
    BatchTask dataTask;

    private LinearLayout countryDropDown;
    private TextView countryDropDownText;
    private RelativeLayout overlayLayout;

    /**
     * The same button id is looked up inside two holders, so the inline copy and the sticky copy
     * are separate views, and both get the product-specific label.
     */
    Button createItButton;
    Button createItStickyButton;

    private LinearLayout createItHolder;
    private LinearLayout createItStickyHolder;
    private ImageView vendorLogo;

    private TextView priceText;
    private TextView retailPriceText;
    private TextView descriptionTitle;
    private LinearLayout descriptionContainer;
    private CustomScrollView scrollView;
    /**
     * URLs of the product images typed AppDetails, rebuilt on every populateImagePager call; the
     * gallery click listener reads this field when an image is clicked.
     */
    List<String> appDetailImageUrls;
    private ProductImageAdapter imageCarousel;

    /**
     * Filled by the fetch callbacks; populateViews and the create flow read these fields after the
     * batch succeeds.
     */
    Product product;
    List<ProductVariant> productVariants;
    ShipPriceEstimateResponse shipPriceEstimate;
    /**
     * Shared loader passed to the screen-specific adapter and to the screen image download task.
     */
    PhotoLoader productHelper;
    ViewPager productImagePager;

    @Override
    public String getScreenName()
    {
        return "Product Details V2";
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // imageCarousel stays null until populateImagePager takes the screen-specific branch.
        if (imageCarousel != null)
        {
            imageCarousel.release();
        }
    }

    /**
     * Reads product, productVariants and shipPriceEstimate, so it must run only after the batch
     * has set them.
     */
    protected void populateViews()
    {
        ((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());

        // The vendor logo is shown only when this product's type is in the configured list of
        // products with a special-offer banner.
        Boolean showVendorFlag = ViewUtils.contains(getPIOConfig().getProductsWithSpecialOfferBanner(), ProductTypeUtils.findProductType(this, product.getId()));
        ViewUtils.setVisible(showVendorFlag, vendorLogo);
        populateImagePager();
        updateCountryDropDown();
        populatePrices();
        populateDescription();
        populateShippingInfo();

        ViewUtils.runInBackground(new CartUpdateAction(this));
    }

    @Override
    protected void onCountryOrCurrencyChanged()
    {
        super.onCountryOrCurrencyChanged();
        // Prices and shipping depend on country and currency, so clearing the flag makes the next
        // onResume fetch again.
        dataLoaded = false;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.activity_product_details_v2);

        int screenWidth = ViewUtils.getScreenWidth(this);
        // The pager height is a fixed fraction of the screen width, and the overlay gets the same
        // size so it covers the pager exactly.
        int screenHeight = (int) (screenWidth * 0.5714286f);
        productImagePager = findViewById(R.id.viewpager_product_images);
        productImagePager.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight));

        overlayLayout = findViewById(R.id.relativelayout_products_overlay);
        overlayLayout.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight));

        createItStickyHolder = findViewById(R.id.linearlayout_button_create_it_sticky_holder);
        createItHolder = findViewById(R.id.linearlayout_button_create_it_holder);
        createItButton = createItHolder.findViewById(R.id.button_create_it);
        createItStickyButton = createItStickyHolder.findViewById(R.id.button_create_it);

        vendorLogo = findViewById(R.id.imageview_vendor_logo);
        priceText = findViewById(R.id.textview_price);
        retailPriceText = findViewById(R.id.textview_retail_price);
        scrollView = findViewById(R.id.scroll_view_info);
        countryDropDown = findViewById(R.id.layout_country_drop_down);
        countryDropDownText = findViewById(R.id.textview_country_drop_down);

        descriptionTitle = findViewById(R.id.textview_description_title);
        descriptionContainer = findViewById(R.id.layout_description_container);

        productHelper = new PhotoLoader(this);

        scrollView.setScrollViewChangedListener(new CustomScrollView.OnScrollChangedListener()
        {
            // One Rect is reused for every scroll event rather than allocated on each call.
            Rect visibleRect = new Rect();

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt)
            {
                scrollView.getHitRect(visibleRect);
                // getLocalVisibleRect returns false when the image and price block is scrolled
                // fully out of view, and only then is the sticky create button shown.
                Boolean shouldShowSticky = !findViewById(R.id.linearlayout_image_price_holder).getLocalVisibleRect(visibleRect);
                ViewUtils.setVisible(shouldShowSticky, createItStickyHolder);
            }
        });

        // The drop-down is shown only when the config lists this screen for country selection, and
        // it is clickable only when the country may be changed.
        if (ViewUtils.contains(getPIOConfig().getScreensWithCountrySelection(), Screen.PRODUCT_DETAILS))
        {
            updateCountryDropDown();
            countryDropDown.setVisibility(View.VISIBLE);
        }
        else
        {
            countryDropDown.setVisibility(View.GONE);
        }

        countryDropDown.setClickable(getPIOConfig().isChangeableCountry());

        // Hiding the price title hides the price holder and its separator together; populatePrices
        // checks the same flag and then leaves the price texts unset.
        Boolean showTopPricesSection = !getPIOConfig().isPriceTitleHidden();
        ViewUtils.setVisible(showTopPricesSection, findViewById(R.id.linearlayout_price_holder), findViewById(R.id.separator_1));

        // A null id keeps whatever image the layout declares.
        Integer vendorLogoId = getPIOConfig().getVendorLogoOnScreen(Screen.PRODUCT_DETAILS);
        if (vendorLogoId != null)
        {
            vendorLogo.setImageResource(vendorLogoId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes the next fetch read PRODUCT_ID from this new intent rather than from the
        // one that first started the activity.
        setIntent(intent);
        dataLoaded = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The fetch runs before trackScreenView. When the data is already loaded it returns at
        // once and the screen keeps its current contents.
        fetchDataIfNeeded();
        trackScreenView();
    }

    private void fetchDataIfNeeded()
    {
        if (dataLoaded)
        {
            return;
        }

        ViewUtils.runInBackground(new Runnable()
        {
            // Held as a field of the runnable because it is assigned inside run and read by the
            // request callbacks, which cannot capture a local that is assigned later.
            int productId;

            @Override
            public void run()
            {
                showProgress();

                // Cancels any batch left from an earlier fetch before a new one is built, so two
                // batches do not fill the same fields.
                ViewUtils.cancelTask(dataTask);
                // When country and currency cannot be loaded, no request is sent, and the error
                // dialog appears only if the activity is still resumed.
                if (!loadCountryAndCurrency())
                {
                    hideProgress();
                    if (isResumed())
                    {
                        DialogUtils.showErrorDialog(ActivityProductDetailsV2.this);
                    }

                    return;
                }

                // -1 is the default when the extra is absent, and every request needs the id, so
                // the screen closes.
                productId = getIntent().getIntExtra("PRODUCT_ID", -1);
                if (productId == -1)
                {
                    log.d("Product ID must be defined for this activity.");
                    finish();
                    return;
                }

                // All three requests below share this task. `onSuccess()` runs after the batch, and `onFailure()`
                // closes the screen.
                dataTask = new BatchTask(ActivityProductDetailsV2.this)
                {
                    @Override
                    public void onSuccess()
                    {
                        // Set to true only when everything returned successfully
                        if (product == null || ViewUtils.isEmpty(productVariants))
                        {
                            // With a missing product or an empty variant list, dataLoaded stays
                            // false and the next onResume fetches again. The create flow later
                            // relies on the first variant existing.
                            DialogUtils.showErrorDialog(ActivityProductDetailsV2.this);
                            log.d("Something was not fetched by batch API call.");
                            return;
                        }

                        log.info("Data fetched successfully.");
                        dataLoaded = true;
                        populateViews();
                    }

                    @Override
                    public void onFailure()
                    {
                        finish();
                    }
                };

                ApiRequests.fetchProducts(dataTask, ActivityProductDetailsV2.this, new ApiCallback<ProductsResponse>()
                {
                    @Override
                    public void onResponse(ProductsResponse productsResponse)
                    {
                        // Looks the product up by id in the full product list. If it is absent,
                        // product stays null and onSuccess reports the error.
                        product = Product.findById(productsResponse.getProducts(), productId);

                        if (product != null)
                        {
                            // The label is formatted with the product name and written to both the
                            // inline and the sticky copy of the button.
                            String buttonText = getString(R.string.button_label_create_it_with_product, product.getName());
                            if (StringUtils.isNotEmpty(buttonText))
                            {
                                createItButton.setText(buttonText);
                                createItStickyButton.setText(buttonText);
                            }
                        }
                    }
                });

                ApiRequests.fetchProductVariants(productId, dataTask, ActivityProductDetailsV2.this, new ApiCallback<ProductVariantsResponse>()
                {
                    @Override
                    public void onResponse(ProductVariantsResponse variantsResponse)
                    {
                        // Only stored here; onSuccess checks that the list is not empty.
                        productVariants = variantsResponse.getProductVariants();
                    }
                });

                ApiRequests.requestShipPriceEstimate(productId, dataTask, ActivityProductDetailsV2.this, new ApiCallback<ShipPriceEstimateResponse>()
                {
                    @Override
                    public void onResponse(ShipPriceEstimateResponse response)
                    {
                        // Stored whole; populateShippingInfo reads its ship days and its minimum
                        // price.
                        shipPriceEstimate = response;
                    }
                });

                // The progress indicator is hidden right after `start()`. The UI fill happens later in
                // the task's completion callback.
                dataTask.start();
                hideProgress();
            }
        });
    }

    private void populateImagePager()
    {
        // A non-empty screen-specific URL selects the adapter kept in imageCarousel and also
        // counts toward the hint overlay condition.
        String screenSpecificProductImageUrl = getPIOConfig().getScreenProductImageUrl();
        ProductType productType = ProductTypeUtils.findProductType(this, product.getId());

        // Recreated on each call so a reload does not append duplicates. Type matching ignores
        // case, and a URL is added once per matching type entry, so a type listed twice adds it
        // twice.
        appDetailImageUrls = new ArrayList<>(5);
        for (ProductImage productImage : product.getProductImage())
        {
            for (String productImageType : productImage.getTypes())
            {
                if ("AppDetails".equalsIgnoreCase(productImageType))
                {
                    appDetailImageUrls.add(productImage.getUrl());
                }
            }
        }

        // The swipe hint shows only until a touch has been saved to preferences, and only when
        // there are at least two images counting the screen-specific one. For example, one
        // AppDetails image plus a screen URL qualifies, and one image alone does not.
        if (!ViewUtils.getPreferences(this).getBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", false))
        {
            if (appDetailImageUrls.size() > 1 || (appDetailImageUrls.size() == 1 && StringUtils.isNotEmpty(screenSpecificProductImageUrl)))
            {
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.setOnTouchListener(new View.OnTouchListener()
                {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // commit writes the flag synchronously, so the hint stays hidden on later
                        // visits.
                        ViewUtils.getPreferences(ActivityProductDetailsV2.this)
                                .edit()
                                .putBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", true)
                                .commit();

                        View overlayLayout = findViewById(R.id.relativelayout_products_overlay);
                        overlayLayout.setVisibility(View.GONE);
                        overlayLayout.setOnTouchListener(null);

                        // Returning false leaves the touch unconsumed, so the same gesture can
                        // still reach the views beneath.
                        return false;
                    }
                });
            }
        }

        // One listener serves either adapter; it reads appDetailImageUrls and the pager position
        // when an image is clicked.
        ImageClickListener listener = new ImageClickListener(this, productType);

        // With a screen-specific image URL, this adapter's instance is kept in `imageCarousel` so
        // onStop can call its `release()`. The other adapter is not kept.
        if (StringUtils.isNotEmpty(screenSpecificProductImageUrl))
        {
            imageCarousel = new ProductImageAdapter(this, appDetailImageUrls, listener, productType, productHelper, screenSpecificProductImageUrl);
            productImagePager.setAdapter(imageCarousel);
        }
        else
        {
            ProductImageAdapter pagerAdapter = new ProductImageAdapter(this, appDetailImageUrls, listener);
            productImagePager.setAdapter(pagerAdapter);
        }
    }

    private void populatePrices()
    {
        if (!getPIOConfig().isPriceTitleHidden())
        {
            priceText.setText(product.getPriceInfo().getFormattedPrice());

            // Without a configured discount, the product's own retail price is shown struck
            // through, or the field is hidden when the product has none.
            if (getPIOConfig().getRetailDiscountPercent() == null)
            {
                if (product.getRetailPrice() != null)
                {
                    retailPriceText.setText(product.getRetailPrice().getFormattedPrice());
                    retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ViewUtils.setVisible(true, retailPriceText);
                }
                else
                {
                    ViewUtils.setVisible(false, retailPriceText);
                }
            }
            else
            {
                // With a discount percent, the retail price is worked back so that the discount
                // taken off it gives the actual price. For example, price 30 and discount 25 give
                // 100 * 30 / 75 = 40, which is formatted with the product's currency format and
                // struck through.
                Double retailPrice = 100.0 * product.getPriceInfo().getPrice() / (100.0f - getPIOConfig().getRetailDiscountPercent());
                String retailPriceString = PriceFormatter.formatPrice(product.getPriceInfo().getCurrencyFormat(), retailPrice);
                retailPriceText.setText(retailPriceString);
                retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                ViewUtils.setVisible(true, retailPriceText);
            }
        }
    }

    private void populateDescription()
    {
        // Introduction
        LinearLayout layoutDescriptionText = findViewById(R.id.layout_description_text);
        // Both containers are emptied first, so a reload after a country change does not duplicate
        // rows.
        layoutDescriptionText.removeAllViews();
        // The count lets the loop leave the trailing newline off the last Text item. With three
        // Text items, the first two end in a newline and the third does not. Only the first
        // content string of each Text item is used.
        int totalTextItems = ProductInfo.countWhereContentType(product.getInfo(), "Text");
        int currentTextItems = 0;
        for (ProductInfo productInfoItem : product.getInfo())
        {
            if ("Text".equalsIgnoreCase(productInfoItem.getContentType()))
            {
                View layoutIntroductionRow = layoutInflater.inflate(R.layout.item_product_details_introduction, layoutDescriptionText, false);
                String layoutText = totalTextItems - 1 == currentTextItems ? productInfoItem.getContent()[0] : productInfoItem.getContent()[0] + "\n";
                ((TextView) layoutIntroductionRow .findViewById(R.id.textview_introduction)).setText(layoutText);
                layoutDescriptionText.addView(layoutIntroductionRow );
                currentTextItems++;
            }
        }

        // Custom attributes
        LinearLayout layoutAdditionalContent = findViewById(R.id.item_details).findViewById(R.id.layout_list_items);
        layoutAdditionalContent.removeAllViews();
        // Each content string of each List item gets its own row. The key text is set only when a
        // key exists, so rows without a key keep the layout's default key text.
        for (ProductInfo productInfoItem : product.getInfo())
        {
            if ("List".equalsIgnoreCase(productInfoItem.getContentType()))
            {
                for (String content : productInfoItem.getContent())
                {
                    View itemDetailsRow = layoutInflater.inflate(R.layout.item_product_details_text, layoutAdditionalContent, false);
                    if (productInfoItem.getKey() != null)
                    {
                        ((TextView) itemDetailsRow.findViewById(R.id.textview_details_key)).setText(productInfoItem.getKey());
                    }

                    ((TextView) itemDetailsRow.findViewById(R.id.textview_details_content)).setText(content);
                    layoutAdditionalContent.addView(itemDetailsRow);
                }
            }
        }
    }

    private void populateShippingInfo()
    {
        View shippingInfoRow = findViewById(R.id.item_shipping_info);

        // The ship days value and the arrival text are joined by a single space.
        String estimatedShippingText = shipPriceEstimate.getEstShipDays() + " " + getResources().getString(R.string.shipping_info_arrival_text);
        ((TextView) shippingInfoRow.findViewById(R.id.textview_shipping_info_arrival_text_fill)).setText(estimatedShippingText);

        // Without a minimum price, the price field keeps its layout default.
        if (shipPriceEstimate.getMinPrice() != null)
        {
            ((TextView) shippingInfoRow.findViewById(R.id.textview_shipping_info_price_text_fill)).setText(shipPriceEstimate.getMinPrice().getFormattedPrice());
        }
    }

    private void updateCountryDropDown()
    {
        // Nothing changes while no country is selected.
        if (getSelectedCountry() != null)
        {
            countryDropDownText.setText(
                    getResources().getString(R.string.shipping_to_drop_down) + " " + getSelectedCountry().getName().toUpperCase(Locale.getDefault())
            );
            // The arrow icon shows only when the country can be changed, and 0 removes any end
            // drawable.
            int drawable = getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0;
            countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        }
    }

    public void onClickBack(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The slide animation is set after the default back handling, so it applies to the closing
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickCreateIt(View v)
    {
        // Taps before the product is loaded do nothing.
        if (product != null)
        {
            // Analytics is skipped when the id maps to no known type, but the flow still
            // continues.
            ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), product.getId());
            if (productType != null)
            {
                AnalyticsDispatcher.trackEvent(this, productType.name(), "Create product", null);
            }

            // Coming-soon products collect an email instead of starting creation. An invalid
            // address shows a toast and keeps the dialog open.
            if (product.isComingSoon())
            {
                final EmailDialog emailDialog = new EmailDialog();
                emailDialog.setCallback(new EmailDialog.Callback()
                {
                    @Override
                    public void onEmailEntered(String email)
                    {
                        if (ViewUtils.isValidEmail((CharSequence) email))
                        {
                            EmailSender.send(getPIOConfig(), product.getId(), email);
                            emailDialog.dismiss();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                emailDialog.show(getSupportFragmentManager(), ActivityProductDetailsV2.class.getName());
            }
            else
            {
                startCreateFlow();
            }
        }
    }

    private void startCreateFlow()
    {
        final int productId = product.getId();
        final ProductType productType = ProductTypeUtils.findProductType(getPIOConfig(), productId);

        // Products that need photo sources get an intent carrying the product id and the first
        // variant's SKU. Other products go to the options screen when the config offers their
        // type, and otherwise only a toast is shown.
        if (ProductTypeUtils.requiresPhotoSources(productType))
        {
            // The Holder wraps the intent created here. intent itself is final, so the dialog
            // callbacks below can add extras and launch it later.
            final Holder<Intent> holder = new Holder<>();
            holder.value = new Intent();
            final Intent intent = holder.value;

            intent.putExtra("PRODUCT_ID", productId);
            // Uses the first variant; onSuccess fills the screen only when the variant list is not
            // empty.
            intent.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());

            if (productType == ProductType.MINIBOOKS || productType == ProductType.TINYBOOKS || productType == ProductType.METAL_MAGNETS)
            {
                // When photo sources are disabled, the info dialog is skipped and creation starts
                // directly.
                Boolean requestPhotosInAdvance = !getPIOConfig().isPhotosourcesDisabled();

                if (requestPhotosInAdvance)
                {
                    String title = null;
                    String message = null;

                    // Mini and tiny books get a title and a message naming the first variant's max
                    // image count. Magnets get only a title, so message stays null.
                    if (productType == ProductType.MINIBOOKS || productType == ProductType.TINYBOOKS)
                    {
                        title = getString(R.string.number_photo_info_pt2);
                        message = getString(R.string.number_photo_info, product.getName(), productVariants.get(0).getMaxImages());
                    }
                    else if (productType == ProductType.METAL_MAGNETS)
                    {
                        title = getString(R.string.number_photo_magnets);
                    }

                    DialogUtils.showMessageDialog(this, title, message, new MessageDialog.DialogListener()
                    {
                        @Override
                        public void onDialogClosed(boolean checked)
                        {
                            // Creation starts only when the dialog closes with checked false;
                            // otherwise nothing is launched.
                            if (!checked)
                            {
                                ActivityLauncher.launchCreate(ActivityProductDetailsV2.this, intent);
                            }
                        }
                    });
                }
                else
                {
                    ActivityLauncher.launchCreate(this, intent);
                }
            }
            else if (ProductTypeUtils.isCoasters(productType))
            {
                int presetCoastersType = getPIOConfig().getCoastersType();

                // A preset coasters type of 1 or 4 is passed straight through. Any other value
                // asks the user, and the chosen value goes into the same extra.
                if (presetCoastersType == 1 || presetCoastersType == 4)
                {
                    intent.putExtra("PRODUCT_COASTERS_TYPE", presetCoastersType);
                    ActivityLauncher.launchCreate(this, intent);
                }
                else
                {
                    DialogUtils.showCoastersDialog(this, new CoastersDialog.Callback()
                    {
                        @Override
                        public void onSelected(int choice)
                        {
                            intent.putExtra("PRODUCT_COASTERS_TYPE", choice);
                            ActivityLauncher.launchCreate(ActivityProductDetailsV2.this, intent);
                        }
                    });
                }
            }
            else
            {
                ActivityLauncher.launchCreate(this, intent);
            }
        }
        else if (ViewUtils.contains(getPIOConfig().getAvailableProducts(), productType))
        {
            // The options screen gets only the product id and no SKU.
            Intent intent = new Intent(this, ActivityProductOptions.class);
            intent.putExtra("PRODUCT_ID", productId);
            ActivityLauncher.launchOptions(this, intent);
        }
        else
        {
            Toast.makeText(this, R.string.product_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickShoppingCart(View view)
    {
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a cart already in the back stack and clears
        // the activities above it, instead of stacking a new cart.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // REFERRAL tells the cart which screen opened it.
        intent.putExtra("REFERRAL", ActivityProductDetailsV2.class.getName());
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickToggleProductDescription(View view)
    {
        // The background is chosen from the state before the toggle: a visible container gets the
        // expand background because it is about to be hidden.
        descriptionTitle.setBackgroundResource(descriptionContainer.isShown() ? R.drawable.bg_button_expand : R.drawable.bg_button_collapse);
        Boolean showDescription = !descriptionContainer.isShown();
        ViewUtils.setVisible(showDescription, descriptionContainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code with RESULT_OK passes success back to the caller and closes this
        // screen; other results leave it open.
        if (requestCode == 49153 && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancelling here leaves dataLoaded false if the batch had not finished, so onResume
        // starts it over.
        ViewUtils.cancelTask(dataTask);
    }

    /**
     * Holds the activity and the product type so each click can build the gallery list.
     * imageListDialog keeps the latest dialog for GalleryRefresh.
     */
    static class ImageClickListener implements View.OnClickListener {
        final ActivityProductDetailsV2 activity;
        ImageGalleryDialog imageListDialog;
        private final ProductType productType;

        ImageClickListener(ActivityProductDetailsV2 activityProductDetailsV2, ProductType productType) {
            this.activity = activityProductDetailsV2;
            this.productType = productType;
        }

        @Override
        public void onClick(View v) {
            String screenImageUrl = this.activity.getPIOConfig().getScreenProductImageUrl();
            // When a screen-specific image is configured, its resized local file path goes first
            // and the detail URLs follow, so the list holds one entry more than
            // appDetailImageUrls.
            List<String> appImageUrls = new ArrayList<>(1 + this.activity.appDetailImageUrls.size());
            if (StringUtils.isNotEmpty(screenImageUrl)) {
                String tempPath = ImageFileUtil.getFilePath(this.activity, screenImageUrl);
                int maxSize = ImageTaskExecutor.getMaxImageSize(this.activity);
                // The width limit and the height limit are both the device's max image size.
                String tempImage = ImageFileUtil.getResizedFilePath(tempPath, maxSize, maxSize, this.productType);
                // The resized screen image is not there yet, so fetch it in the background
                if (!ImageFileUtil.exists(tempImage)) {
                    ImageTaskExecutor.execute(new ImageDownloadTask(this.activity, new ScreenImageDownloadListener(this), this.activity.productHelper, this.productType, maxSize, tempPath, maxSize, screenImageUrl));
                }
                // The path is added even before the file exists, and the gallery is refreshed once
                // the download finishes.
                appImageUrls.add(tempImage);
            }
            appImageUrls.addAll(this.activity.appDetailImageUrls);
            // The pager's current index becomes the gallery's start page, and GalleryPageCallback
            // sends the gallery's selection back to the pager without changing the index.
            this.imageListDialog = new ImageGalleryDialog(appImageUrls, this.activity.productImagePager.getCurrentItem());
            this.imageListDialog.setCallback(new GalleryPageCallback(this));
            this.imageListDialog.show(this.activity.getSupportFragmentManager(), this.activity.getClass().getName());
            ProductType pt = ProductTypeUtils.findProductType(this.activity.getPIOConfig(), this.activity.product.getId());
            if (pt != null) {
                AnalyticsDispatcher.trackEvent(this.activity, pt.name(), "Click on Product Details Images", null);
            }
        }
    }

    /**
     * Callback holding one pending `PendingTask` at a time. Both outcomes pass it on and then clear
     * it.
     */
    static class ScreenImageDownloadListener implements ImageDownloadTask.Listener
    {
        PendingTask pending;
        final ImageClickListener owner;

        ScreenImageDownloadListener(ImageClickListener listener)
        {
            owner = listener;
        }

        @Override
        public PendingTask getPendingTask()
        {
            return pending;
        }

        @Override
        public void setPendingTask(PendingTask callable)
        {
            pending = callable;
        }

        @Override
        public void onDownloadFailed(ProductType producttype)
        {
            // Failure only cancels and clears the task; it does not refresh the gallery.
            ViewUtils.cancelTask(pending);
            pending = null;
        }

        @Override
        public void onDownloaded(ProductType producttype)
        {
            ViewUtils.cancelTask(pending);
            pending = null;
            // The refresh is posted with runOnUiThread, so the dialog is touched only on the UI
            // thread.
            owner.activity.runOnUiThread(new GalleryRefresh(this));
        }
    }

    /**
     * Shows the downloaded screen image in the image list dialog, if it is still there.
     */
    static class GalleryRefresh implements Runnable
    {
        final ScreenImageDownloadListener callback;

        GalleryRefresh(ScreenImageDownloadListener callback)
        {
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // The field is null if the download finishes before the click has assigned the dialog.
            // Otherwise it points at the dialog from the latest click.
            if (callback.owner.imageListDialog != null)
            {
                callback.owner.imageListDialog.refresh();
            }
        }
    }

    static class GalleryPageCallback
            implements ImageGalleryDialog.Callback
    {

        final ImageClickListener owner;

        GalleryPageCallback(ImageClickListener listener)
        {
            owner = listener;
        }

        @Override
        public void onSelected(int i)
        {
            // The index is used unchanged, so each gallery page maps to the pager page with the
            // same number.
            owner.activity.productImagePager.setCurrentItem(i);
        }
    }
}
