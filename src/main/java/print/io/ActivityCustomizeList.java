/*
 * Runs a screen that lists each chosen photo of a product design as a row with its own quantity,
 * and saves the finished design to the shopping cart. On each resume it either clones an existing
 * cart item or builds a new design, and syncPhotos then makes the design's spaces match the saved
 * photo selection. A background thread measures a hidden template row once and downloads every
 * photo. It makes a cropped thumbnail per space and waits on a latch counted down once per photo
 * before the list adapter is built on the UI thread. Plus, minus and order buttons change
 * per-space quantities within the product's image limit. A static ProductCache keeps the design
 * between loads until finish or a confirmed back press resets it.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;
import print.io.piopublic.ProductType;

import unnamed.AnalyticsDispatcher;
import unnamed.Logger;
import unnamed.CartUpdateAction;
import unnamed.ConfirmDialog;
import unnamed.ConfirmationCallbacks;
import unnamed.CustomizeAdapter;
import unnamed.DialogUtils;
import unnamed.DownloadListener;
import unnamed.ImageCountCallbacks;
import unnamed.ImageFiles;
import unnamed.ImageLoader;
import unnamed.LoadedBitmap;
import unnamed.PendingTask;
import unnamed.PhotoDownloader;
import unnamed.PhotoLoader;
import unnamed.ProductTypeUtils;
import unnamed.ProgressHost;
import unnamed.ViewUtils;

public class ActivityCustomizeList extends ActivitySideMenu {
    /**
     * Holds one design shared by every instance through the static productCache field. When stale
     * is true, the next loadDesign stores its freshly built design here. When stale is false,
     * loadDesign throws away what it built and takes this one instead, so quantity edits made
     * before a pause come back on resume.
     */
    static class ProductCache {
        public boolean stale;
        public CustomizeProduct product;

        private ProductCache() {
            reset();
        }

        /**
         * Called from finish and from a confirmed back press, so the next time this screen opens
         * it starts from a freshly built design rather than the cached one.
         */
        public void reset() {
            product = null;
            stale = true;
        }
    }

    private static ProductCache productCache;

    static {
        productCache = new ProductCache();
    }

    /**
     * Stays null until setupAdapter runs after all downloads, which is why refreshAdapter and
     * removeSpace's UI update check it first.
     */
    private CustomizeAdapter adapter;
    private CartItem cartItem;
    /**
     * Index of the cart item being edited, or -1 for a new design. It is read from the intent on
     * each resume and set back to -1 once that item has been replaced or removed.
     */
    private int cartPosition;
    /**
     * Set by a confirmed back press; thumbnail callbacks that finish afterwards then skip layout
     * and thumbnail saving.
     */
    private boolean cancelled;
    private CustomizeProduct customizeProduct;
    /**
     * Created per load with one count per photo. Each branch of the download listener counts it
     * down once, so preparingThread wakes only after every photo has succeeded or failed.
     */
    private CountDownLatch downloadLatch;
    /**
     * Synchronized because download callbacks add futures to it while onPause iterates and clears
     * it under the list's own lock.
     */
    private List<Future<?>> downloadFutures;
    /**
     * True once the hidden template row has been measured, so later loads reuse itemWidth,
     * itemHeight, headerWidth, headerHeight and scale without measuring again.
     */
    private boolean dummyMeasured;
    private ListView listView;
    /**
     * The new-design branch of loadDesign reads buildOptions, product and productVariant, but this
     * class never assigns them, so they must be set before that branch runs.
     */
    List<ProductBuildOption> buildOptions;
    private View headerView;
    /**
     * While this is true, fetchDataIfNeeded returns without loading anything; onNewIntent clears
     * it.
     */
    boolean intentPending;
    /**
     * Intent captured at the start of loadDesign; removeSpace puts it back with setIntent after
     * rewriting the saved photo selection.
     */
    private Intent launchIntent;
    /**
     * Set when any photo fails to download or decode; once all downloads have finished, the UI
     * thread shows a single toast for it.
     */
    private boolean loadFailed;
    private PhotoLoader loader;
    private PhotoDownloader imageDownloader;
    static final Logger logger;
    private boolean orderInProgress;
    PendingTask pendingTask;
    Product product;
    private ProductType productType;
    ProductVariant productVariant;
    private Thread preparingThread;
    private TextView quantityText;
    /**
     * Decode size passed to ImageLoader for each photo, taken from ViewUtils.getThumbSize in
     * onCreate.
     */
    private int thumbSize;

    static {
        logger = new Logger(new Class[] { ActivityCustomizeList.class});
    }

    /**
     * cartPosition starts at -1, meaning a new design, until onResume reads the intent.
     * savedPosition is left at -1 here and goes unchanged into every CartItem that addToCart
     * builds.
     */
    public ActivityCustomizeList() {
        this.cartPosition = -1;
        this.downloadFutures = Collections.synchronizedList(new ArrayList());
        this.savedPosition = -1;
        this.orderInProgress = false;
    }

    /**
     * Entry point for removal from a list row or from the minus confirmation. Passing true lets a
     * design that reaches zero total quantity leave the screen.
     */
    private void removeSpaceAt(int position) {
        removeSpace(position, true);
    }

    /**
     * Drops the space at position, removes its photo from the saved selection and closes the gap
     * in photo indices. Example: removing the photo at index 2 turns saved indices 3 and 5 into 2
     * and 4. This keeps the order that syncPhotos sorts by.
     */
    private void removeSpace(int position, boolean shouldFillRemaining) {
        Space space = this.customizeProduct.getSpaces().get(position);
        // Layer 1 of every space holds the photo container; this class relies on that fixed
        // position everywhere except measureListItem.
        Layer photoLayer = space.getLayers().get(1);
        LayerImageContainer container = photoLayer.getContainer();
        int altered = container.photoData.getIndexOfPhoto();
        Bundle bundle = ViewUtils.loadSelectedPhotos(this);
        bundle.remove(container.photoData.getImageUrl());
        for (String key : bundle.keySet()) {
            GenericPhoto photo = (GenericPhoto) bundle.get(key);
            if (photo.getIndexOfPhoto() > altered) {
                photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
            }
        }
        ViewUtils.saveSelectedPhotos(this, bundle);
        setIntent(this.launchIntent);
        // The space's bitmap is recycled and cleared before the space leaves the list, so no row
        // keeps drawing it.
        ViewUtils.recycle(container.bitmap);
        container.bitmap = null;
        this.customizeProduct.getSpaces().remove(position);
        // Acts only when shouldFillRemaining is set and no quantity is left. An edited cart item
        // is then removed from the cart and this screen closes with RESULT_OK, while a new design
        // goes back to photo selection instead.
        if (shouldFillRemaining && this.customizeProduct.getTotalQuantity() == 0) {

            if (this.cartPosition != -1) {
                getShoppingCart().removeItem(this.cartPosition);
                notifyCartChangedIfNeeded();
                this.cartPosition = -1;
                setResult(RESULT_OK);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            } else {
                openPhotoSelection(false);
            }
        }
        // Posted to the main thread because download callbacks also call this method from other
        // threads.
        ViewUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCustomizeList.this.adapter != null) {
                    ActivityCustomizeList.this.adapter.notifyDataSetChanged();
                }
                ActivityCustomizeList.this.updateQuantityText();
            }
        });
    }

    /**
     * Makes the design's spaces match the saved selection. Spaces whose photo is no longer
     * selected are dropped, and kept spaces take the saved GenericPhoto object. Each newly
     * selected photo gets a cloned template space until max is reached. A null bundle counts as no
     * selection and so removes every photo space.
     */
    private void syncPhotos(Bundle savedPhotos) {
        int max;
        List<GenericPhoto> sortedImageData = new ArrayList();
        if (savedPhotos != null) {
            for (String k  : savedPhotos.keySet()) {
                sortedImageData.add((GenericPhoto) savedPhotos.getParcelable(k));
            }
        }
        Iterator<Space> spaces = this.customizeProduct.getSpaces().iterator();
        while (spaces.hasNext()) {
            LayerImageContainer container = spaces.next().getLayers().get(1).getContainer();
            // Removal goes through the iterator so the list can shrink while it is being walked.
            if (container == null || container.photoData == null || GenericPhoto.findByImageUrl(sortedImageData, container.photoData.getImageUrl()) == null) {
                spaces.remove();
            }
        }
        // Product types flagged by hasNoLimit never cap the number of photo spaces; every other
        // type uses maxImageCount.
        if (ProductTypeUtils.hasNoLimit(this.productType)) {
            max = Integer.MAX_VALUE;
        } else {
            max = maxImageCount();
        }
        for (GenericPhoto imageContainer : sortedImageData) {
            boolean isNewImage = true;
            for (Space space2 : this.customizeProduct.getSpaces()) {
                LayerImageContainer container = space2.getLayers().get(1).getContainer();
                if (container != null && container.photoData != null && container.photoData.getImageUrl().equals(imageContainer.getImageUrl())) {
                    isNewImage = false;
                    container.photoData = imageContainer;
                    break;
                }
            }
            // Example: with max 4 and four spaces already holding photos, a fifth new photo gets
            // no space and does not appear in the design, though it stays in the saved selection.
            if (isNewImage && max > this.customizeProduct.getSpacesWithPhotosCount()) {
                Space newSpace = this.customizeProduct.getSpaceTemplate().clone();
                Layer photoLayer = newSpace.getLayers().get(1);
                LayerImageContainer container = new LayerImageContainer();
                container.photoData = imageContainer;
                photoLayer.setContainer(container);
                this.customizeProduct.getSpaces().add(newSpace);
            }
        }
        // Spaces without a container or photo sort first, and the rest follow the photos'
        // selection index. Example: indices 3 and 1 compare as 3 - 1 = 2, so the space with index
        // 1 comes first.
        Collections.sort(this.customizeProduct.getSpaces(), new Comparator<Space>() {
            public int compareSpaces(Space space1, Space space2) {
                Layer layer1 = space1.getLayers().get(1);
                Layer layer2 = space2.getLayers().get(1);
                LayerImageContainer container1 = layer1.getContainer();
                LayerImageContainer container2 = layer2.getContainer();
                if (container1 == null && container2 == null) {
                    return 0;
                }
                if (container1 == null) {
                    return -1;
                }
                if (container2 == null) {
                    return 1;
                }
                if (container1.photoData == null && container2.photoData == null) {
                    return 0;
                }
                if (container1.photoData == null) {
                    return -1;
                }
                if (container2.photoData == null) {
                    return 1;
                }
                return container1.photoData.getIndexOfPhoto() - layer2.getContainer().photoData.getIndexOfPhoto();
            }
            
            @Override
            public int compare(Space space1, Space space2) {
                return compareSpaces(space1, space2);
            }
        });

        // Runs with the same max only after the final set of spaces is known and sorted.
        this.customizeProduct.normalizeLayerQuantities(max);
    }

    /**
     * Used by download callbacks, which hold the space rather than its index. Passing cartItem ==
     * null means a failed photo in an edited cart item never removes that item from the cart or
     * closes the screen.
     */
    private void removeSpaceOf(Space space) {
        removeSpace(this.customizeProduct.getSpaces().indexOf(space), this.cartItem==null);
    }

    /**
     * With photo sources disabled there is nothing to pick from, so the screen just closes.
     * Otherwise the selection screen gets this screen's extras plus the variant SKU. addMorePhotos
     * true keeps this screen beneath it; false finishes this screen so the selection screen
     * replaces it.
     */
    private void openPhotoSelection(boolean addMorePhotos) {
        if (getPIOConfig().isPhotosourcesDisabled()) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }
        Intent intent = new Intent(this, ActivitySelectPhotos.class);
        // An existing selection screen is reused instead of stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(getIntent());
        intent.putExtra("ADD_MORE_PHOTOS", addMorePhotos);
        intent.putExtra("PRODUCT_VARIANT_SKU", this.productVariant.getSku());
        startActivityForResult(intent, 49153);

        if (!addMorePhotos) {
            finish();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * True only for a landscape frame and a portrait bitmap. Example: a 300x200 frame with a
     * 100x400 bitmap returns true. A portrait or square frame never triggers rotation.
     */
    private static boolean needsRotation(Bitmap bitmap, int w, int h) {
        if (w > h && bitmap.getWidth() < bitmap.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Draws the bitmap through the container's matrix onto a new w by h ARGB canvas, so whatever
     * the matrix moves outside the frame is clipped off.
     */
    public static Bitmap cropToFrame(Bitmap bitmap, int w, int h, LayerImageContainer container) {
        Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, container.matrix, null);

        return cropped;
    }

    /**
     * Measured sizes of the template row and its content view, filled in by measureListItem and
     * passed to the adapter; scale is the template layer's fit factor for that row.
     */
    private int itemWidth;
    private int itemHeight;
    private int headerWidth;
    private int headerHeight;
    private float scale;
    private int savedPosition;

    /**
     * An edited cart item already carries its product, variant and design, so it loads directly
     * with no background lookup.
     */
    private void fetchDataIfNeeded() {
        if (this.intentPending) {
            return;
        }
        if (this.cartItem != null) {
            loadDesign();
        } else {
            // A new design first resolves its product data in the background; that task is
            // expected to call loadDesign afterwards.
            ViewUtils.runInBackground(new CustomizeListDataLoader(this));
        }
    }

    /**
     * Builds or restores the design, reconciles it with the selected photos and updates the header
     * and quantity text. It then starts preparingThread, which measures, downloads and finally
     * builds the adapter.
     */
    final void loadDesign() {
        this.launchIntent = getIntent();
        if (this.cartItem != null) {
            // Editing an existing cart item.
            this.product = this.cartItem.getProduct();
            this.productType = ProductTypeUtils.findProductType(getPIOConfig(), this.product.getId());
            this.productVariant = this.cartItem.getProductVariant();
            this.customizeProduct = this.cartItem.getCustomizeProduct();

            // With no saved selection, it is rebuilt from the cart item's parallel name and JSON
            // lists that addToCart wrote. An entry whose JSON fails to parse is left out, and the
            // rest are still saved.
            if (ViewUtils.loadSelectedPhotos(this) == null) {
                Bundle photos = new Bundle();
                int i=0;
                for (;i<this.cartItem.getSelectedPhotosNames().size();i++) {
                    try {
                        photos.putParcelable(this.cartItem.getSelectedPhotosNames().get(i), new GenericPhoto(new JSONObject(this.cartItem.getSelectedPhotosJson().get(i))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ViewUtils.saveSelectedPhotos(this, photos);
            }
        } else {
            this.productType = ProductTypeUtils.findProductType(getPIOConfig(), this.product.getId());
            this.customizeProduct = ProductTypeUtils.buildCustomizeProduct(this.productType, this.productVariant, this.buildOptions, this.launchIntent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"), this.launchIntent.getIntExtra("PRODUCT_COASTERS_TYPE", 1));
        }
        // The first load after a reset keeps the design it just built. Later loads use the cached
        // one, so edits made before a pause are not lost to the rebuild.
        if (productCache.stale) {
            productCache.product = this.customizeProduct;
            productCache.stale = false;
        } else {
            this.customizeProduct = productCache.product;
        }

        TextView productInfo = (TextView) this.headerView.findViewById(R.id.textview_product_info);
        // Coasters hide the header note; thick prints mention the white border; every other type
        // notes that images print in random order.
        if (ProductTypeUtils.isCoasters(this.productType)) {
            productInfo.setVisibility(View.GONE);
        } else if (this.productType == ProductType.THICK_PRINTS) {
            productInfo.setText(R.string.images_print_with_white_border);
            productInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_images_print_with_white_border, 0, 0, 0);
        } else {
            productInfo.setText(R.string.images_print_in_random_order);
            productInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_images_print_in_random_order, 0, 0, 0);
        }

        syncPhotos(ViewUtils.loadSelectedPhotos(this));
        updateQuantityText();
        this.loader.startLoading();

        this.preparingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityCustomizeList.this.dummyMeasured) {
                    ActivityCustomizeList.this.measureListItem();
                    // Left while measuring: nothing is loaded, and the next load measures again.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    ActivityCustomizeList.this.dummyMeasured = true;
                }
                List<GenericPhoto> imageData = ActivityCustomizeList.this.collectSpacePhotos();
                // With no photos the count is zero and await returns at once, so the adapter is
                // still built for an empty design.
                ActivityCustomizeList.this.downloadLatch = new CountDownLatch(imageData.size());
                ActivityCustomizeList.this.imageDownloader.download(imageData);
                try {
                    ActivityCustomizeList.this.downloadLatch.await();
                    // If the screen was paused meanwhile, the adapter is not built here; a later
                    // resume runs loadDesign again.
                    if (ActivityCustomizeList.this.isResumed()) {
                        ActivityCustomizeList.this.loader.stopLoading();
                        ActivityCustomizeList.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityCustomizeList.this.loadFailed) {
                                    Toast.makeText(ActivityCustomizeList.this, ActivityCustomizeList.this.getString(R.string.image_failed_to_download), Toast.LENGTH_LONG).show();
                                }
                                ActivityCustomizeList.this.setupAdapter();
                            }
                        });
                        ViewUtils.runInBackground(new CartUpdateAction(ActivityCustomizeList.this));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        this.preparingThread.start();
        trackScreenView();
    }

    /**
     * Blocks the calling background thread until the UI thread has laid out the hidden template
     * row and reported a nonzero size. The scale is the smaller fit ratio: a 300x200 row over a
     * 600x300 template layer gives min(0.5, 0.667) = 0.5, so the whole layer fits.
     */
    private void measureListItem() {
        final CountDownLatch measured = new CountDownLatch(1);
        Space space = this.customizeProduct.getSpaceTemplate();
        final Layer photoLayer = space.getLayers().get(0);
        final Layer templateLayer = space.getLayers().get(1);
        final View measureView = findViewById(R.id.dummy_list_item);
        final CustomizeAdapter.ViewPair pair = new CustomizeAdapter.ViewPair(measureView, templateLayer, photoLayer, null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                measureView.requestLayout();
                pair.measureView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ActivityCustomizeList.this.itemWidth = pair.measureView.getMeasuredWidth();
                        ActivityCustomizeList.this.itemHeight = pair.measureView.getMeasuredHeight();
                        ActivityCustomizeList.this.headerWidth = pair.contentView.getMeasuredWidth();
                        ActivityCustomizeList.this.headerHeight = pair.contentView.getMeasuredHeight();
                        ActivityCustomizeList.this.scale = Math.min(((float) ActivityCustomizeList.this.itemWidth) / ((float) templateLayer.getWidth()), ((float) ActivityCustomizeList.this.itemHeight) / ((float) templateLayer.getHeight()));
                        // A zero width or height leaves the latch closed, so the sizes are not
                        // treated as measured.
                        if (!(ActivityCustomizeList.this.itemWidth == 0 || ActivityCustomizeList.this.itemHeight == 0)) {
                            measured.countDown();
                        }
                        // The listener removes itself after one pass and hides the dummy row, so
                        // it never fires for later draws.
                        pair.measureView.getViewTreeObserver().removeOnPreDrawListener(this);
                        ViewUtils.setVisible(false, measureView);
                        return true;
                    }
                });
            }
        });
        try {
            measured.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag, which loadDesign's thread checks right after this
            // method returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the loading indicator and a downloader that stores originals under the
     * PIO_LayoutImagesOriginal external files directory. Its listener matches each finished photo
     * back to its space by image URL.
     */
    private void setUpPhotoDownloader() {
        this.loader = new PhotoLoader(this);
        this.imageDownloader = new PhotoDownloader(this, getExternalFilesDir("PIO_LayoutImagesOriginal"), getPIOConfig().getPhotoSources());
        this.imageDownloader.setListener(new DownloadListener(this, this) {
            @Override
            public void onDownloaded(final GenericPhoto imgData, boolean success) {
                // Locks the listener object, so two download callbacks never look up and change
                // the spaces at the same time.
                synchronized (this) {
                    final Space space = Space.findSpaceByPhotoUrl(ActivityCustomizeList.this.customizeProduct.getSpaces(), imgData.getImageUrl());

                    if (success) {
                        Layer photoLayer = space.getLayers().get(1);
                        final LayerImageContainer imageContainer = photoLayer.getContainer();
                        String path = ImageFiles.getOriginalPath(ActivityCustomizeList.this, imageContainer.photoData);
                        // A thumbnail saved by an earlier load is reused, so the photo is not
                        // decoded again.
                        if (ImageFiles.thumbnailExists(imageContainer.photoData.getLocalThumbnailUrl())) {
                            ActivityCustomizeList.this.downloadLatch.countDown();
                        } else {
                            ActivityCustomizeList.this.downloadFutures.add(ImageLoader.load(ActivityCustomizeList.this, path, ActivityCustomizeList.this.thumbSize,  new ImageLoader.LoadListener() {
                                @Override
                                public void onImageLoadComplete(boolean success, LoadedBitmap loadedBitmap) {
                                    // Results that arrive after a pause or a confirmed back press
                                    // are dropped, but the bitmap is still recycled and the latch
                                    // counted down below.
                                    if (ActivityCustomizeList.this.isResumed() && !ActivityCustomizeList.this.cancelled) {
                                        if (loadedBitmap != null) {
                                            // An identity matrix means no layout has been chosen
                                            // yet, so a centre-crop layout is computed. Otherwise
                                            // the stored matrix is kept and only the size and
                                            // scale are refreshed.
                                            if (imageContainer.matrix.isIdentity()) {
                                                ActivityCustomizeList.this.applyBitmapLayout(imageContainer, loadedBitmap);
                                            } else {
                                                ActivityCustomizeList.this.applyBitmapInfo(imageContainer, loadedBitmap);
                                            }

                                            try {
                                                // The thumbnail is the photo exactly as the row
                                                // frames it, cropped to itemWidth by itemHeight. Its
                                                // path is stored on the photo so later loads skip
                                                // decoding.
                                                Bitmap croppedBitmap = ActivityCustomizeList.cropToFrame(loadedBitmap.getBitmap(), ActivityCustomizeList.this.itemWidth, ActivityCustomizeList.this.itemHeight, imageContainer);
                                                imageContainer.photoData.setLocalThumbnailUrl(ImageFiles.saveThumbnail(ActivityCustomizeList.this, croppedBitmap));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            ActivityCustomizeList.logger.error("Bitmap is null:" + imgData.getImageUrl());

                                            ActivityCustomizeList.this.loadFailed = true;

                                            ActivityCustomizeList.this.removeSpaceOf(space);
                                        }
                                    }
                                    ViewUtils.recycle(loadedBitmap);
                                    ActivityCustomizeList.this.downloadLatch.countDown();
                                }
                            }));
                        }
                    } else {
                        // A failed download removes the space; the toast appears only after every
                        // photo has finished.
                        ActivityCustomizeList.logger.error("Error downloading image:" + imgData.getImageUrl());
                        ActivityCustomizeList.this.loadFailed = true;
                        ActivityCustomizeList.this.removeSpaceOf(space);
                        ActivityCustomizeList.this.downloadLatch.countDown();
                    }
                }
            }
        });
    }

    /**
     * Gathers the photo of each space in list order, skipping spaces with no container or photo;
     * the size of the result sets the latch count.
     */
    private List<GenericPhoto> collectSpacePhotos() {
        List<GenericPhoto> imageData = new ArrayList();
        for (Space space : this.customizeProduct.getSpaces()) {
            Layer photoLayer = space.getLayers().get(1);
            if (photoLayer.getContainer() != null) {
                GenericPhoto data = photoLayer.getContainer().photoData;
                if (data != null) {
                    imageData.add(data);
                }
            }
        }
        return imageData;
    }

    private void setupAdapter() {
        // Normalizes again with the same limit as syncPhotos, since spaces whose photos failed
        // have been removed by now. It then wires row removal to removeSpaceAt.
        this.customizeProduct.normalizeLayerQuantities(ProductTypeUtils.hasNoLimit(this.productType) ? Integer.MAX_VALUE : maxImageCount());
        this.adapter = new CustomizeAdapter(this, new CustomizeAdapter.PositionListener() {
            @Override
            public void onRemove(int position) {
                ActivityCustomizeList.this.removeSpaceAt(position);
            }
        }, this.productType, this.customizeProduct, this.itemWidth, this.itemHeight, this.headerWidth, this.headerHeight, this.scale);

        this.listView.setAdapter(this.adapter);
    }

    /**
     * Coasters return 4 whatever the variant says; every other type uses the variant's maximum.
     */
    private int maxImageCount() {
        int maxImages = this.productVariant.getMaxImages();
        if (ProductTypeUtils.isCoasters(this.productType)) {
            return 4;
        }
        return maxImages;
    }

    /**
     * Spreads the missing quantity round-robin over the spaces. Example: a maximum of 10, a total
     * of 7 and 2 spaces give 3 increments, applied to spaces 0, 1 and 0. Callers reach it only
     * with a nonzero total, so at least one space exists.
     */
    private void fillRemainingQuantity() {
        int i = 0;
        int size = this.customizeProduct.getSpaces().size();

        int remaining = maxImageCount() - this.customizeProduct.getTotalQuantity();
        while (remaining > 0) {
            this.customizeProduct.getSpaces().get(i % size).incrementQuantity();
            remaining--;
            i++;
        }
    }

    private void addToCart() {
        // Blocks a second order while the first is still being saved, for example from a double
        // tap.
        if (!this.orderInProgress) {
            this.orderInProgress = true;
            showProgress();
            ViewUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The edited item is removed first and the rebuilt one is inserted at the same
                    // index below, so its place in the cart is kept.
                    if (ActivityCustomizeList.this.cartPosition != -1) {
                        ActivityCustomizeList.this.getShoppingCart().removeItem(ActivityCustomizeList.this.cartPosition);
                    }
                    if (ActivityCustomizeList.this.product == null || ActivityCustomizeList.this.productVariant == null || ActivityCustomizeList.this.customizeProduct == null) {
                        ActivityCustomizeList.this.orderInProgress = false;
                        return;
                    }
                    // Metal magnets, prints and professional prints are charged per copy using the
                    // design's total; every other type counts as a single item.
                    int quantity = 1;
                    if (ActivityCustomizeList.this.productType == ProductType.METAL_MAGNETS || ActivityCustomizeList.this.productType == ProductType.PRINTS || ActivityCustomizeList.this.productType == ProductType.PROFESSIONAL_PRINTS) {
                        quantity = ActivityCustomizeList.this.customizeProduct.getTotalQuantity();
                    }
                    int coastersType = -1;
                    // Coasters store type 4 on the cart item; all other types store -1.
                    if (ProductTypeUtils.isCoasters(ActivityCustomizeList.this.productType)) {
                        coastersType = 4;
                    }
                    CartItem item = new CartItem(ActivityCustomizeList.this.product, ActivityCustomizeList.this.productVariant, ActivityCustomizeList.this.customizeProduct, ActivityCustomizeList.this.savedPosition, ActivityCustomizeList.this.adapter.getItemCount(), quantity, ActivityCustomizeList.this.productVariant.getPriceInfo().getPrice(), coastersType);

                    Bundle photos = ViewUtils.loadSelectedPhotos(ActivityCustomizeList.this);
                    ArrayList<String> selectedImages = new ArrayList();
                    ArrayList<String> selectedJsonImages = new ArrayList();

                    if (photos != null) {
                        for (String key1 : photos.keySet()) {
                            selectedImages.add(key1);

                            selectedJsonImages.add(((GenericPhoto) photos.getParcelable(key1)).toJson().toString());
                        }
                    }

                    // Names and JSON are stored only when there is at least one photo; loadDesign
                    // rebuilds the selection from them when the item is reopened.
                    if (selectedImages.size() != 0) {
                        item.setSelectedPhotosNames(selectedImages);
                        item.setSelectedPhotosJson(selectedJsonImages);
                    }

                    if (ActivityCustomizeList.this.cartPosition != -1) {
                        ActivityCustomizeList.this.getShoppingCart().addItem(item, ActivityCustomizeList.this.cartPosition);
                        ActivityCustomizeList.this.cartPosition = -1;
                    } else {
                        ActivityCustomizeList.this.getShoppingCart().addItem(item);
                    }
                    ActivityCustomizeList.this.notifyCartChangedIfNeeded();

                    if (ActivityCustomizeList.this.cartItem == null) {
                        ProductType productType = ProductTypeUtils.findProductType(ActivityCustomizeList.this.getPIOConfig(), ActivityCustomizeList.this.product.getId());
                        if (productType != null) {
                            AnalyticsDispatcher.trackEvent(ActivityCustomizeList.this, productType.name(), "Product saved to cart", null);
                        }
                    }
                    // Closes with RESULT_OK once the progress callback fires; finish also resets
                    // productCache.
                    ActivityCustomizeList.this.runWithProgressCallback(new ProgressHost.ProgressCallback() {
                        @Override
                        public void onResult(boolean success) {
                            ActivityCustomizeList.this.setResult(RESULT_OK);
                            ActivityCustomizeList.this.finish();
                            ActivityCustomizeList.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                }
            });
        }
    }

    /**
     * Chooses the plural string by product type and formats it with the design's total quantity;
     * any type not listed falls back to the Photos plural.
     */
    private void updateQuantityText() {
        int quantity = this.customizeProduct.getTotalQuantity();

        if (this.productType == ProductType.COASTERS) {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.Coasters, quantity, new Object[]{Integer.valueOf(quantity)}));
        }
        else
        if (this.productType == ProductType.STONE_COASTERS) {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.StoneCoasters, quantity, new Object[]{Integer.valueOf(quantity)}));
        }
        else
        if (this.productType == ProductType.PREMIUM_COASTERS) {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.PremiumCoasters, quantity, new Object[]{Integer.valueOf(quantity)}));
        } else if (this.productType == ProductType.MAGNETGRAM || this.productType == ProductType.METAL_MAGNETS) {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.Magnets, quantity, new Object[]{Integer.valueOf(quantity)}));
        } else if (this.productType == ProductType.THICK_PRINTS) {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.Prints, quantity, new Object[]{Integer.valueOf(quantity)}));
        } else {
            this.quantityText.setText(getResources().getQuantityString(R.plurals.Photos, quantity, new Object[]{Integer.valueOf(quantity)}));
        }
    }

    private void openAddMore() {
        openPhotoSelection(true);
    }

    @Override
    public String getScreenName() {
        return "Customize Product List";
    }

    /**
     * Keeps an existing layout matrix and records only the decoded size and the loader's scale.
     */
    public void applyBitmapInfo(LayerImageContainer imageContainer, LoadedBitmap loadedBitmap) {
        Bitmap orig = loadedBitmap.getBitmap();
        int width = orig.getWidth();
        int height = orig.getHeight();
        imageContainer.photoData.setWidth(width);
        imageContainer.photoData.setHeight(height);
        imageContainer.bitmapManagerScale = loadedBitmap.getScale();
    }

    public void refreshAdapter() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a centre-crop layout that fills the row. Example: a 300x200 row and a 600x300 bitmap
     * need no rotation. The translation is (150-300, 100-150) = (-150, -50), and the scale is
     * max(0.5, 0.667) = 0.667, giving 400x200. That covers the row, with the overflow cut off by
     * cropToFrame.
     */
    public void applyBitmapLayout(LayerImageContainer imageContainer, LoadedBitmap loadedBitmap) {
        Bitmap orig = loadedBitmap.getBitmap();
        int width = orig.getWidth();
        int height = orig.getHeight();
        imageContainer.photoData.setWidth(width);
        imageContainer.photoData.setHeight(height);
        imageContainer.bitmapManagerScale = loadedBitmap.getScale();
        boolean needsRotation = needsRotation(orig, this.itemWidth, this.itemHeight);
        imageContainer.matrix = new Matrix();
        // Moves the bitmap's centre onto the row's centre before scaling, so the later scale and
        // rotation pivot on the same point.
        imageContainer.matrix.postTranslate((float) ((this.itemWidth / 2) - (width / 2)), (float) ((this.itemHeight / 2) - (height / 2)));

        float scale;
        if (needsRotation) {
            // When rotated, the bitmap's height spans the row's width, so width and height swap in
            // the ratios.
            scale = Math.max(((float) this.itemWidth) / ((float) height), ((float) this.itemHeight) / ((float) width));
        } else {
            scale = Math.max(((float) this.itemWidth) / ((float) width), ((float) this.itemHeight) / ((float) height));
        }
        imageContainer.matrix.postScale(scale, scale, ((float) this.itemWidth) / 2.0f, ((float) this.itemHeight) / 2.0f);
        if (needsRotation) {
            imageContainer.matrix.postRotate(90.0f, ((float) this.itemWidth) / 2.0f, ((float) this.itemHeight) / 2.0f);
        }
    }

    /**
     * Every exit through finish clears the shared cache, so the next design is built fresh.
     */
    @Override
    public void finish() {
        productCache.reset();
        super.finish();
    }

    /**
     * Asks before discarding edits. On confirm, it marks pending thumbnail work as cancelled and
     * clears the cache. A new design then returns to photo selection, while an edited cart item
     * takes the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        DialogUtils.showConfirmDialog(this, getString(R.string.confirm_leaving_design), new ConfirmationCallbacks.OnResultListener() {
            @Override
            public void onResult(ConfirmDialog dialog, boolean confirmed) {
                if (confirmed) {
                    ActivityCustomizeList.this.cancelled = true;

                    ViewUtils.runInBackground(new CartUpdateAction(ActivityCustomizeList.this));
                    ActivityCustomizeList.productCache.reset();
                    if (ActivityCustomizeList.this.cartItem == null) {
                        ProductType productType = ProductTypeUtils.findProductType(ActivityCustomizeList.this.getPIOConfig(), ActivityCustomizeList.this.product.getId());
                        if (productType != null) {
                            AnalyticsDispatcher.trackEvent(ActivityCustomizeList.this, productType.name(), "Product customization cancelled", null);
                        }
                        ActivityCustomizeList.this.openPhotoSelection(false);
                        return;
                    }
                    ActivityCustomizeList.super.onBackPressed();
                    ActivityCustomizeList.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickMinus(View view) {
        // The button sits inside the row, so the row is its parent. Subtracting the header count
        // turns the list position into an index into the spaces.
        final int position = this.listView.getPositionForView((View) view.getParent()) - this.listView.getHeaderViewsCount();
        Space space = this.customizeProduct.getSpaces().get(position);
        // Above one copy the quantity just drops; at one copy the user must confirm removing the
        // space.
        if (space.getQuantity() > 1) {
            space.decrementQuantity();
            updateQuantityText();
            this.adapter.notifyDataSetChanged();
            return;
        }

        String dialogText;
        if (this.productType == ProductType.PRINTS || this.productType == ProductType.PROFESSIONAL_PRINTS) {
            dialogText = getString(R.string.remove_print_from_order);
        } else {
            dialogText = getString(R.string.remove_item_question);
        }

        DialogUtils.showConfirmDialog(this, dialogText, new ConfirmationCallbacks.OnResultListener() {
            @Override
            public void onResult(ConfirmDialog dialog, boolean confirmed) {
                if (confirmed) {
                    ActivityCustomizeList.this.removeSpaceAt(position);
                }
            }
        });
    }

    /**
     * A zero total does nothing. Metal magnets, or a design that has reached the limit, go
     * straight to the cart. Without photo sources the shortfall is filled by duplicating photos.
     * Otherwise a dialog offers to duplicate or to add more photos.
     */
    public void onClickOrder(View view) {
        int quantity = this.customizeProduct.getTotalQuantity();

        if (quantity == 0) {
            return;
        }
        if (this.productType == ProductType.METAL_MAGNETS) {
            addToCart();
        } else if (quantity >= maxImageCount()) {
            addToCart();
        } else if (getPIOConfig().isPhotosourcesDisabled()) {
            fillRemainingQuantity();
            addToCart();
        } else {
            DialogUtils.showImageCountDialog(this, this.productType, quantity, maxImageCount(), new ImageCountCallbacks.Listener() {
                @Override
                public void onDuplicate() {
                    ActivityCustomizeList.this.fillRemainingQuantity();
                    ActivityCustomizeList.this.addToCart();
                    ActivityCustomizeList.this.trackEvent("Duplicate Images");
                }

                @Override
                public void onAddMore() {
                    ActivityCustomizeList.this.openAddMore();
                    ActivityCustomizeList.this.trackEvent("Add More Images");
                }
            });
        }
    }

    public void onClickPlus(View view) {
        final int position = this.listView.getPositionForView((View) view.getParent()) - this.listView.getHeaderViewsCount();
        Space space = this.customizeProduct.getSpaces().get(position);
        String message;
        // These three types have no cap on copies; every other type stops at maxImageCount and
        // shows a centred toast with the product name and the limit.
        if (this.productType == ProductType.METAL_MAGNETS || this.productType == ProductType.PRINTS || this.productType == ProductType.PROFESSIONAL_PRINTS) {
            space.incrementQuantity();

            updateQuantityText();
            this.adapter.notifyDataSetChanged();
        } else if (this.customizeProduct.getTotalQuantity() < maxImageCount()) {
            space.incrementQuantity();

            updateQuantityText();
            this.adapter.notifyDataSetChanged();
        } else {
            if (this.productType == ProductType.THICK_PRINTS || this.productType == ProductType.MAGNETGRAM) {
                message = getString(R.string.max_image_count_exceed_thickprints, new Object[]{this.product.getName(), Integer.valueOf(maxImageCount())});
            } else {
                message = getString(R.string.max_image_count_exceed, new Object[]{this.product.getName(), Integer.valueOf(maxImageCount())});
            }

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    @SuppressLint({"HandlerLeak"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_list);
        this.listView = (ListView) findViewById(R.id.listview_customize_list);
        this.quantityText = (TextView) findViewById(R.id.textview_quantity);

        this.headerView = this.layoutInflater.inflate(R.layout.activity_stickerbook_list_headerview, this.listView, false);
        // The header is not selectable, and it shifts every row by getHeaderViewsCount, which the
        // plus and minus handlers subtract.
        this.listView.addHeaderView(this.headerView, null, false);

        this.thumbSize = ViewUtils.getThumbSize(this);

        // The downloader and its listener are created once here; each loadDesign reuses them.
        setUpPhotoDownloader();
    }

    @Override
    protected void onDestroy() {
        if (this.imageDownloader != null) {
            this.imageDownloader.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clears the flag that makes fetchDataIfNeeded skip loading.
        this.intentPending = false;
    }

    /**
     * Stops everything the current load started: the pending task, the downloads, the preparing
     * thread and any thumbnail decodes. A later resume then starts a complete new load.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ViewUtils.cancelTask(this.pendingTask);
        if (this.imageDownloader != null) {
            this.imageDownloader.stop();
        }
        if (this.preparingThread != null) {
            this.preparingThread.interrupt();
            this.preparingThread = null;
        }

        synchronized (this.downloadFutures) {
            for (Future<?> future : this.downloadFutures) {
                future.cancel(true);
            }

            this.downloadFutures.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the cart position on every resume, so an intent from onNewIntent is picked up; -1
        // means a new design.
        this.cartPosition = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
        // The design is edited on the result of clone() rather than on the cart's own entry, and
        // addToCart writes it back at the same position.
        this.cartItem = this.cartPosition == -1 ? null : getShoppingCart().getItems().get(this.cartPosition).clone();

        fetchDataIfNeeded();
    }
}
