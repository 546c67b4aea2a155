/*
 * Lets the user pick photos from the configured photo sources for one product, then opens that
 * product's next customize screen. onCreate lays the source buttons out in up to two rows and
 * builds a navigator holder, and the active source's navigator uses that holder to add and remove
 * photos in selectedPhotos. Each onResume rebuilds the selection from the saved bundle and
 * fetchDataIfNeeded either reuses the loaded data or runs a batch of three API calls. Either way
 * loadProductData runs, which sets maxImages, refreshes the count and applies the default source
 * once. onPause cancels the batch and saves the selection, while the Next and Back buttons both
 * lead to openNextScreen.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.piopublic.Dimension;
import print.io.piopublic.PhotoData;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.view.TextViewFontLight;
import print.io.view.TextViewNoOverlap;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.BatchApiListener;
import unnamed.BatchTask;
import unnamed.CartUpdateAction;
import unnamed.ConfirmDialog;
import unnamed.ConfirmationCallbacks;
import unnamed.DialogUtils;
import unnamed.Logger;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Screen that collects a photo selection for one product, either new or taken from a cart item
 * being edited.
 */
@SuppressLint("NewApi")
public class ActivitySelectPhotos extends ActivitySideMenu {
    /**
     * Shared with ProductDataBatch, which logs through it whether the batch result was complete.
     */
    static final Logger logger = new Logger(ActivitySelectPhotos.class);

    private TextView emptyView;
    private RelativeLayout previewContainer;
    private TextViewFontLight picCountView;
    private TextView selectAllButton;

    /**
     * Upper bound of the selection, set only by loadProductData, so it is zero until product data
     * is in place.
     */
    private int maxImages;

    /**
     * The batch started by ProductDataLoader. It is kept here so onPause can cancel it.
     */
    BatchTask batchCallback;
    /**
     * Filled by the batch callbacks for a new product, or taken from cartItem when a cart entry is
     * edited.
     */
    Product product;

    ProductVariant productVariant;
    List<ProductBuildOption> buildOptions;

    private PhotoSource currentSource;
    /**
     * Source buttons keyed by service id, so selectPhotoSource can find the button to highlight
     * for a source.
     */
    private AbstractMap<Integer, View> sourceViews;
    private View selectedSourceView;
    /**
     * Set in onCreate and cleared after its first use in selectDefaultSource.
     */
    private PhotoSource defaultSource;

    private PhotoSourceNavigatorHolder navigatorHolder;
    private PhotoSourceNavigator<?> navigator;

    /**
     * Rebuilt on every onResume. Each photo's indexOfPhoto is kept equal to its position in
     * selection order.
     */
    private List<GenericPhoto> selectedPhotos;
    /**
     * Photos from the config's image URIs. They are merged into the selection on the first resume
     * only, because onResume clears the list afterwards.
     */
    private List<GenericPhoto> initialPhotos;

    private ProductType productType;

    /**
     * A clone of the cart entry at CART_ITEM_POSITION, reloaded on every resume, or null when a
     * new product is being set up.
     */
    private CartItem cartItem;

    private CustomizeProduct customizeProduct;

    /**
     * True only after a complete batch result. onNewIntent resets it so that the next resume
     * fetches again.
     */
    boolean dataLoaded;

    /**
     * Keys each photo by its image URL, so two selected photos with the same URL end up as a
     * single entry, the later one winning.
     */
    private Bundle buildPhotoBundle(List<GenericPhoto> photos) {
        Bundle bundle = new Bundle();
        for (GenericPhoto photo : photos) {
            bundle.putParcelable(photo.getImageUrl(), photo);
        }
        return bundle;
    }

    /**
     * Re-enables the previously highlighted button and disables the new one, so the active
     * source's button can't be clicked again. The view must be non-null.
     */
    private void selectSourceView(View view) {
        if (selectedSourceView != null) {
            selectedSourceView.setSelected(false);
            selectedSourceView.setEnabled(true);
        }

        selectedSourceView = view;

        selectedSourceView.setSelected(true);
        selectedSourceView.setEnabled(false);
    }

    /**
     * A width of 0 with weight 1 makes every button in a row share the row width equally. The
     * source is stored as the tag and read back in the click listener.
     */
    private void bindSourceView(View view, PhotoSource source) {
        ImageView icon = (ImageView) view.findViewById(R.id.imageview_photo_icon);
        TextViewNoOverlap text = (TextViewNoOverlap) view.findViewById(R.id.textview_photo_text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        view.setLayoutParams(params);

        icon.setImageDrawable(source.getSelectImagesIcon(this));
        text.setText(source.getName(this));
        text.fitToParent();
        view.setTag(source);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PhotoSource source = (PhotoSource) view.getTag();

                selectPhotoSource(source);

                trackEvent("Photosource:" + source.getName(ActivitySelectPhotos.this));
            }
        });
    }

    /**
     * The current navigator is paused before any switch. An authorized source is swapped in at
     * once. Otherwise login runs and its result is handled inside runWhenResumed.
     */
    private void selectPhotoSource(final PhotoSource source) {
        setSourceListVisible(false);
        showNoPrintableMedia(false);
        if (navigator != null) {
            navigator.pause();
        }

        // Swap order: hide select-all until the new navigator sets a mode, highlight the button,
        // then empty the container before the new preview is drawn into it.
        if (source.isAuthorized(this)) {
            currentSource = source;
            navigator = source.createPhotoSourceNavigator(navigatorHolder);
            selectAllButton.setVisibility(View.GONE);
            selectSourceView(sourceViews.get(source.getServiceId()));
            previewContainer.removeAllViews();
            navigator.showPreview(previewContainer);
            return;
        }

        // The old navigator stays in place while login runs, so a cancel or a failure can resume
        // it unchanged.
        source.login(this, new PhotoSource.AuthorizationCompleteCallback() {
            public void call(final boolean cancelled, final boolean success, final String error) {
                runWhenResumed(new Runnable() {
                    public void run() {
                        // A cancelled login keeps the previous navigator; only a successful one
                        // swaps navigators.
                        if (cancelled) {
                            if (navigator != null) {
                                navigator.resume();
                                showNoPrintableMedia(!navigator.hasPrintableMedia());
                            }
                        } else if (success) {
                            currentSource = source;
                            navigator = source.createPhotoSourceNavigator(navigatorHolder);
                            selectAllButton.setVisibility(View.GONE);
                            selectSourceView(sourceViews.get(source.getServiceId()));
                            previewContainer.removeAllViews();
                            navigator.showPreview(previewContainer);
                        } else {
                            if (navigator != null) {
                                navigator.resume();
                                showNoPrintableMedia(!navigator.hasPrintableMedia());
                            }

                            DialogUtils.showMessage(ActivitySelectPhotos.this, getString(R.string.failed_to_login_to_photo_source, source.getName(ActivitySelectPhotos.this)));
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the product fields, decides maxImages, and then refreshes the UI in a set order. The
     * count needs maxImages, and the default source is applied only now, after customizeProduct
     * exists, because resolution checks read it. forceLoad rebuilds customizeProduct even if one
     * is already kept.
     */
    final void loadProductData(boolean forceLoad) {
        int productId;
        // When editing a cart entry, its product, id and variant replace whatever the batch
        // loaded.
        if (cartItem != null) {
            product = cartItem.getProduct();
            productId = cartItem.getProductId();
            productVariant = cartItem.getProductVariant();
        } else {
            productId = product.getId();
        }

        productType = ProductTypeUtils.findProductType(getPIOConfig(), productId);

        // Without forceLoad an existing customizeProduct is kept across resumes, so changes made
        // to it survive.
        if (forceLoad || customizeProduct == null) {
            if (cartItem != null) {
                customizeProduct = cartItem.getCustomizeProduct();
            } else {
                customizeProduct = ProductTypeUtils.buildCustomizeProduct(productType, productVariant, buildOptions, getIntent().getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"), getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1));
            }
        }

        // -1 means the intent gives no override, and then the limit depends on the product. For
        // example, an override of 10 gives maxImages 10 whatever the product is.
        int maxImagesCount = getIntent().getIntExtra("MAX_NUMBER_OF_IMAGES_OVERRIDE", -1);
        if (maxImagesCount == -1) {
            Screen screen = ProductTypeUtils.getScreen(productType);
            // For coasters the limit equals the coaster type value. A new coaster without the
            // extra gets 1.
            if (ProductTypeUtils.isCoasters(productType)) {
                if (cartItem != null) {
                    maxImagesCount = cartItem.getProductType();
                } else {
                    maxImagesCount = getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1);
                }
            } else if (Screen.CUSTOMIZE_PRODUCT == screen || Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT == screen) {
                // Customize screens allow one photo per image layer of the customized product.
                maxImagesCount = customizeProduct.getTotalImageLayersCount();
            } else {
                maxImagesCount = productVariant.getMaxImages();
            }
        }
        maxImages = maxImagesCount;

        updatePhotoCount();

        selectDefaultSource();

        if (navigator != null) {
            // Lets an already-shown navigator bring its view in line with the selection rebuilt in
            // onResume.
            navigator.updateSelectedPhotos();
        }

        ViewUtils.runInBackground(new CartUpdateAction(this));
    }

    private void setSourceListVisible(boolean visible) {
        ViewUtils.setVisible(visible, findViewById(R.id.scrollview_select_photos_from));
    }

    private void showNoPrintableMedia(boolean visible) {
        if (visible) {
            emptyView.setText(R.string.no_printable_media);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Loaded data is reused only if the loaded variant's SKU matches the intent's SKU, ignoring
     * case. A missing intent SKU never matches, which forces a fetch. A cart item always supplies
     * its own data, so no fetch is needed.
     */
    private void fetchDataIfNeeded() {
        if (dataLoaded && productVariant != null && productVariant.getSku().equalsIgnoreCase(getIntent().getStringExtra("PRODUCT_VARIANT_SKU"))) {
            loadProductData(false);
            return;
        }

        if (cartItem != null) {
            loadProductData(false);
            return;
        }

        // Starts the batch. Its success handler in ProductDataBatch calls loadProductData(true).
        ViewUtils.runInBackground(new ProductDataLoader(this));
    }

    /**
     * Cleared after use so that later loads don't move the user away from a source they picked.
     */
    private void selectDefaultSource() {
        if (defaultSource != null) {
            selectPhotoSource(defaultSource);
            defaultSource = null;
        }
    }

    /**
     * && binds tighter than ||, so the maxImages check applies only to coasters. Coasters with
     * maxImages 1 are not capped here and fall back to the 500-photo limit in isMaxPhotosSelected.
     */
    private boolean isCappedAtMaxImages() {
        return (productType == ProductType.THICK_PRINTS
                || productType == ProductType.MAGNETGRAM
                || productType == ProductType.MINIBOOKS
                || productType == ProductType.TINYBOOKS
                || ProductTypeUtils.isCoasters(productType) && maxImages != 1);
    }

    /**
     * Skipped until productType is known. Open-ended print products show a plain count. Others
     * show selected over maximum, so 3 of 20 passes "3/20" as the format argument, with the plural
     * form chosen by 20.
     */
    private void updatePhotoCount() {
        if (this.productType != null) {
            String imageCountString;
            if (productType == ProductType.METAL_MAGNETS || productType == ProductType.PRINTS || productType == ProductType.PROFESSIONAL_PRINTS) {
                imageCountString = getResources().getQuantityString(R.plurals.Images, selectedPhotos.size(), selectedPhotos.size());
            } else {
                imageCountString = getResources().getQuantityString(R.plurals.Images, maxImages, selectedPhotos.size() + "/" + maxImages);
            }

            picCountView.setText(imageCountString);
        }
    }

    @Override
    public String getScreenName() {
        return "Select Photos";
    }

    /**
     * Does nothing but show a toast when the selection is empty. Coasters go by subtype: 4 opens
     * the list screen, 1 opens the product screen, and any other value leaves intent null, so
     * nothing opens. Other products take their screen class from the config's screen version.
     */
    public void openNextScreen(boolean addMorePhotosToCart) {
        if (!selectedPhotos.isEmpty()) {
            Intent intent = null;
            if (ProductTypeUtils.isCoasters(productType)) {
                int productSubType = -1;
                if (cartItem != null) {
                    productSubType = cartItem.getProductType();
                } else {
                    productSubType = getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1);
                }

                if (productSubType == 4) {
                    intent = new Intent(this, ActivityCustomizeList.class);
                } else if (productSubType == 1) {
                    intent = new Intent(this, ActivityCustomizeProduct.class);
                }
            } else {
                Class<? extends Activity> nextScreenActivity = ProductTypeUtils.getScreen(productType).getScreenClass(getPIOConfig().getScreenVersion());
                intent = new Intent(this, nextScreenActivity);
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // All current extras are copied first, then the product id and SKU are overwritten
                // with the values actually loaded.
                intent.putExtras(getIntent());

                intent.putExtra("PRODUCT_ID", product.getId());
                intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());

                // In add-more mode the saved selection is cleared instead of saved, so it is not
                // carried into the next screen.
                if (!addMorePhotosToCart) {
                    ViewUtils.saveSelectedPhotos(this, buildPhotoBundle(selectedPhotos));
                } else {
                    ViewUtils.clearSelectedPhotos(this);
                }
                // Removed so that a later back press or resume on this activity no longer treats
                // it as add-more.
                getIntent().removeExtra("ADD_MORE_PHOTOS");

                startActivityForResult(intent, 49153);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                // When editing a cart entry this screen is not kept behind the next one.
                if (cartItem != null) {
                    finish();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.please_select_at_least_one_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from the screen opened here is passed on to this activity's caller,
        // and this activity closes.
        if (requestCode == 49153 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The navigator handles the back press first. Only when it doesn't is the navigator paused and
     * the screen left. In cart-edit or add-more mode, back moves forward through
     * openNextScreen(true), which with an empty selection shows a toast and stays.
     */
    @Override
    public void onBackPressed() {
        boolean navigatorOnBackProcessed = false;

        if (navigator != null) {
            navigatorOnBackProcessed = navigator.onNavigateBack();
        }

        if (!navigatorOnBackProcessed) {
            if (navigator != null) {
                navigator.pause();
            }

            if (cartItem != null || getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false)) {
                openNextScreen(true);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

    public void onClickBack(View button) {
        onBackPressed();
    }

    /**
     * The listed products get the general text with the product name once. The catch-all text
     * takes the name three times.
     */
    public void onClickHelp(View button) {
        String title = getString(R.string.select_photos_title);
        String message;
        if (productType == ProductType.CANVAS_WRAPS) {
            message = getString(R.string.help_select_photos_canvas);
        } else if (productType == ProductType.METAL_MAGNETS) {
            message = getString(R.string.help_select_photos_metal_magnets);
        } else if (productType == ProductType.TINYBOOKS
                || productType == ProductType.MINIBOOKS
                || productType == ProductType.MAGNETGRAM
                || productType == ProductType.MOUSEPADS
                || ProductTypeUtils.isCoasters(productType)
                || productType == ProductType.FLAT_CARDS
                || productType == ProductType.WALL_CALENDARS
                || productType == ProductType.THICK_PRINTS) {
            message = getString(R.string.help_select_photos_general, product.getName());
        } else {
            message = getString(R.string.help_select_photos_general_2,
                    product.getName(),
                    product.getName(),
                    product.getName());
        }
        DialogUtils.showMessageWithTitle(ActivitySelectPhotos.this, message, title);
    }

    /**
     * Fewer photos than maxImages only triggers a warning on customize screens and for coasters.
     * For example, 3 of 20 asks whether to continue with 3 images, and only a confirm opens the
     * next screen. Other products go straight on.
     */
    public void onClickNext(View button) {
        Screen screen = ProductTypeUtils.getScreen(productType);
        if (selectedPhotos.size() < maxImages
                && (screen == Screen.CUSTOMIZE_PRODUCT
                        || screen == Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT
                        || ProductTypeUtils.isCoasters(productType))) {
            String imagesSelectedCountStr = getResources().getQuantityString(R.plurals.images, selectedPhotos.size(), selectedPhotos.size());
            String totalImagesAllowedCountStr = getResources().getQuantityString(R.plurals.images, maxImages, maxImages);
            String message = getString(R.string.less_photos, imagesSelectedCountStr, totalImagesAllowedCountStr);

            String positiveText = getString(R.string.continue_with, imagesSelectedCountStr);

            DialogUtils.showConfirmDialog(this, Html.fromHtml(message), positiveText, new ConfirmationCallbacks.OnResultListener() {
                @Override
                public void onResult(ConfirmDialog dialog, boolean result) {
                    if (result) {
                        openNextScreen(false);
                    }
                }
            });
            return;
        }

        openNextScreen(false);
    }

    public void onClickSelectAllButton(View view) {
        if (navigator != null) {
            // The navigator decides what select-all does, and it reports the button's new state
            // back through setSelectionButtonMode.
            navigator.selectionButtonOnClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);

        previewContainer = (RelativeLayout) findViewById(R.id.photosource_preview);
        emptyView = (TextView) findViewById(R.id.textview_empty);
        picCountView = (TextViewFontLight) findViewById(R.id.textview_pic_num);
        selectAllButton = (TextView) findViewById(R.id.textview_select_all_button);

        setSourceListVisible(true);

        // place icons and texts
        sourceViews = new LinkedHashMap<Integer, View>();
        List<PhotoSource> sources = getPIOConfig().getPhotoSources();
        if (ViewUtils.isNotEmpty(sources)) {
            LayoutInflater inflater = this.layoutInflater;
            LinearLayout row1 = (LinearLayout) findViewById(R.id.dummy_1);
            LinearLayout row2 = (LinearLayout) findViewById(R.id.dummy_2);
            row1.removeAllViews();
            row2.removeAllViews();

            int sourceCount = sources.size();
            int row1Count = Math.min(sourceCount, 6);
            int row2Count = 0;
            if (row1Count <= 3) {
                row2Count = 0;
            } else if (row1Count == 4) {
                row1Count = row2Count = 2;
            } else if (row1Count == 5) {
                row1Count = 3;
                row2Count = 2;
            } else if (row1Count == 6) {
                row2Count = row1Count / 2;
                row1Count -= row2Count;
            }

            // The second row is hidden whenever fewer than four sources exist, which are exactly
            // the cases with nothing in it.
            if (sourceCount < 4) {
                row2.setVisibility(View.GONE);
            }

            for (int i = 0; i < row1Count; i++) {
                View sourceView = inflater.inflate(R.layout.item_photosource_name_and_icon, row1, false);
                bindSourceView(sourceView, sources.get(i));
                row1.addView(sourceView);
                sourceViews.put(sources.get(i).getServiceId(), sourceView);
            }

            // Second-row sources continue right after the first row's, hence the row1Count offset.
            for (int i = 0; i < row2Count; i++) {
                View sourceView = inflater.inflate(R.layout.item_photosource_name_and_icon, row2, false);
                bindSourceView(sourceView, sources.get(i + row1Count));
                row2.addView(sourceView);
                sourceViews.put(sources.get(i + row1Count).getServiceId(), sourceView);
            }

            // Applied only once, in selectDefaultSource, after product data has loaded.
            defaultSource = getPIOConfig().getDefaultPhotoSource();
        }

        // Blank URIs are skipped. Each photo's index is the list size before it is added, so
        // indexes run 0, 1, 2 without gaps.
        initialPhotos = new ArrayList<GenericPhoto>();
        if (ViewUtils.isNotEmpty(getPIOConfig().getImageUris())) {
            for (String imageUrl : getPIOConfig().getImageUris()) {
                if (StringUtils.isNotBlank(imageUrl)) {
                    initialPhotos.add(new GenericPhoto(imageUrl, imageUrl, 0, 0, true, 160, initialPhotos.size()));
                }
            }
        }

        // The callbacks through which navigators read and change this screen's selection and show
        // dialogs and progress.
        navigatorHolder = new PhotoSourceNavigatorHolder() {
            // Read from customizeProduct on the first resolution check and cached for this holder.
            private Dimension minimumDimension;

            @Override
            public FragmentActivity getActivity() {
                return ActivitySelectPhotos.this;
            }

            @Override
            public void showInformationDialog(final String messageId) {
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessage(ActivitySelectPhotos.this, messageId);
                    }
                });
            }

            @Override
            public void showProgressDialog() {
                ActivitySelectPhotos.this.showProgress();
            }

            @Override
            public void dismissProgressDialog() {
                ActivitySelectPhotos.this.hideProgress();
            }

            // Returns -1 and shows a toast when the selection is full. Otherwise it returns the
            // new photo's index. With 2 selected, the new photo gets index 2 and the list grows to
            // 3.
            @Override
            public int onPhotoSelected(PhotoData photoData) {
                if (isMaxPhotosSelected()) {
                    Toast.makeText(ActivitySelectPhotos.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return -1;
                }

                int indexOfPhoto = selectedPhotos.size();
                int sourceid = currentSource.getServiceId();
                selectedPhotos.add(new GenericPhoto(photoData, sourceid, indexOfPhoto));

                updatePhotoCount();

                return indexOfPhoto;
            }

            // An unknown URL changes nothing. After a removal every later index moves down by one,
            // so 0,1,2,3 with 1 removed becomes 0,1,2, keeping indexes equal to positions.
            @Override
            public void onPhotoUnselected(String imageUrl) {
                GenericPhoto photo = PhotoData.findByImageUrl(selectedPhotos, imageUrl);

                if (photo != null) {
                    if (selectedPhotos.remove(photo)) {
                        int indexOfPhoto = photo.getIndexOfPhoto();
                        for (GenericPhoto selectedPhoto : selectedPhotos) {
                            if (selectedPhoto.getIndexOfPhoto() > indexOfPhoto) {
                                selectedPhoto.setIndexOfPhoto(selectedPhoto.getIndexOfPhoto() - 1);
                            }
                        }

                        updatePhotoCount();
                    }
                }
            }

            // SELECT_ALL hides the button instead when the selection is already full.
            @Override
            public void setSelectionButtonMode(SelectionButtonMode mode) {
                if (mode == SelectionButtonMode.SELECT_ALL) {
                    if (isMaxPhotosSelected()) {
                        selectAllButton.setVisibility(View.GONE);
                    } else {
                        selectAllButton.setText(getString(R.string.select_all));
                        selectAllButton.setVisibility(View.VISIBLE);
                    }
                } else if (mode == SelectionButtonMode.DESELECT_ALL) {
                    selectAllButton.setText(getString(R.string.deselect_all));
                    selectAllButton.setVisibility(View.VISIBLE);
                } else if (mode == SelectionButtonMode.NONE) {
                    selectAllButton.setVisibility(View.GONE);
                }
            }

            // Capped products stop at maxImages and all others at 500. For example, thick prints
            // with maxImages 20 and 20 selected is full, while prints with 499 selected is not.
            @Override
            public boolean isMaxPhotosSelected() {
                if (isCappedAtMaxImages()) {
                    if (selectedPhotos.size() < maxImages) {
                        return false;
                    }
                } else if (selectedPhotos.size() < 500) {
                    return false;
                }

                return true;
            }

            @Override
            public void onPreviewChanged() {
                setSourceListVisible(false);
                // Reads the current navigator's field, so it relies on a navigator existing when
                // the preview changes.
                showNoPrintableMedia(!navigator.hasPrintableMedia());
            }

            // Without a minimum dimension, 0x0 is used, which never warns, and non-positive photo
            // sizes never warn either. List products compare long side with long side. For a
            // 1200x1800 minimum, an 1800x1200 photo passes there but warns elsewhere, since 1200 <
            // 1800 in height.
            @Override
            public boolean hasResolutionWarning(int w, int h) {
                if (minimumDimension == null) {
                    minimumDimension = customizeProduct.getMinRequiredPhotoDimension();
                    if (minimumDimension == null) {
                        minimumDimension = new Dimension(0, 0);
                    }
                }

                if (w > 0 && h > 0) {
                    Screen currentScreen = ProductTypeUtils.getScreen(productType);
                    if (currentScreen == Screen.CUSTOMIZE_LIST_PRODUCT) {
                        int longSide = Math.max(minimumDimension.getWidth(), minimumDimension.getHeight());
                        int shortSide = Math.min(minimumDimension.getWidth(), minimumDimension.getHeight());
                        int photoLongSide = Math.max(w, h);
                        int photoShortSide = Math.min(w, h);
                        if (photoLongSide < longSide || photoShortSide < shortSide) {
                            return true;
                        }
                    } else if (w < minimumDimension.getWidth() || h < minimumDimension.getHeight()) {
                        return true;
                    }
                }

                return false;
            }

            // Hands out a new list, so adding to or removing from it leaves selectedPhotos
            // unchanged.
            @Override
            public List<PhotoData> getSelectedPhotos() {
                return new ArrayList<PhotoData>(selectedPhotos);
            }
        };
    }

    /**
     * setIntent makes later getIntent calls read the new extras. Clearing dataLoaded makes the
     * next resume fetch again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dataLoaded = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending batch through ViewUtils. The selection is then saved so that
        // onResume can rebuild it.
        ViewUtils.cancelTask(batchCallback);

        ViewUtils.saveSelectedPhotos(this, buildPhotoBundle(selectedPhotos));
    }

    @Override
    protected void onResume() {
        super.onResume();

        int cartItemPosition = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
        // -1 means no cart entry is being edited. Otherwise this works on a clone of that cart
        // entry.
        this.cartItem = cartItemPosition == -1 ? null : getShoppingCart().getItems().get(cartItemPosition).clone();

        // Rebuilt from the saved bundle, so the selection survives pauses and the trip to the next
        // screen.
        selectedPhotos = new ArrayList<GenericPhoto>();
        Bundle bundle = ViewUtils.loadSelectedPhotos(this);
        if (bundle != null) {
            for (String imageUrl : bundle.keySet()) {
                GenericPhoto photoData = bundle.getParcelable(imageUrl);
                selectedPhotos.add(photoData);
            }
        }

        // Config photos are added unless in add-more mode. Clearing them afterwards means they are
        // merged only once.
        if (!getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false)) {
            selectedPhotos.addAll(initialPhotos);
        }
        initialPhotos.clear();

        this.fetchDataIfNeeded();

        trackScreenView();
    }

    /**
     * Fetches the product of PRODUCT_ID, its variant of PRODUCT_VARIANT_SKU and that variant's build
     * options in one batch.
     */
    static class ProductDataLoader implements Runnable {
        /**
         * The activity that receives the fetched product, variant and build options.
         */
        final ActivitySelectPhotos activity;

        ProductDataLoader(ActivitySelectPhotos activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            final int productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
            final String sku = activity.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
            activity.batchCallback = new ProductDataBatch(this, activity);
            ApiRequests.fetchProducts(activity.batchCallback, activity, new ApiCallback<ProductsResponse>() {
                @Override
                public void onResponse(ProductsResponse response) {
                    activity.product = Product.findById(response.getProducts(), productId);
                }
            });
            ApiRequests.fetchProductVariants(productId, activity.batchCallback, activity, new ApiCallback<ProductVariantsResponse>() {
                @Override
                public void onResponse(ProductVariantsResponse response) {
                    List<ProductVariant> variants = response.getProductVariants();
                    // A null list leaves productVariant unset. If several variants match the SKU,
                    // ignoring case, the last one wins.
                    for (int i = 0; variants != null && i < variants.size(); i++) {
                        if (variants.get(i).getSku().equalsIgnoreCase(sku)) {
                            activity.productVariant = variants.get(i);
                        }
                    }
                }
            });
            ApiRequests.fetchProductBuildInfo(sku, activity.batchCallback, activity, new ApiCallback<ProductBuildInfoResponse>() {
                @Override
                public void onResponse(ProductBuildInfoResponse response) {
                    activity.buildOptions = response.getOptions();
                }
            });
            activity.batchCallback.start();
        }
    }

    /**
     * Decides the batch outcome once all three requests are done.
     */
    static class ProductDataBatch extends BatchTask {
        final ProductDataLoader owner;

        ProductDataBatch(ProductDataLoader loader, BatchApiListener batchapilistener) {
            super(batchapilistener);
            owner = loader;
        }

        @Override
        public void onSuccess() {
            // A missing product or variant, or empty build options, counts as failure. An error
            // dialog is shown and dataLoaded stays false.
            if (owner.activity.product == null || owner.activity.productVariant == null || ViewUtils.isEmpty(owner.activity.buildOptions)) {
                DialogUtils.showErrorDialog(owner.activity);
                ActivitySelectPhotos.logger.error("Something was not fetched by batch API call.");
            } else {
                ActivitySelectPhotos.logger.info("Data fetched successfully.");
                // Marked loaded before loadProductData so that later resumes with the same SKU
                // reuse this data.
                owner.activity.dataLoaded = true;
                owner.activity.loadProductData(true);
            }
        }

        @Override
        public void onFailure() {
            // A failed batch closes the screen, since it cannot work without product data.
            owner.activity.finish();
        }
    }
}
