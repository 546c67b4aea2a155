package print.io.superactivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityCustomizeList;
import print.io.ActivityOptionBackground;
import print.io.ActivitySelectPhotos;
import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ProductType;
import print.io.view.CustomizeProductView;
import print.io.view.TouchImageView;

import unnamed.AnalyticsDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.BatchTask;
import unnamed.CartUpdateAction;
import unnamed.DialogUtils;
import unnamed.DownloadListener;
import unnamed.ImageFiles;
import unnamed.ImageLoader;
import unnamed.ImageTaskExecutor;
import unnamed.LoadedBitmap;
import unnamed.OnConfirmListener;
import unnamed.PhotoDownloader;
import unnamed.ProductTypeUtils;
import unnamed.ViewUtils;

/**
 * Base of the screens that customize a product: it holds the product, variant and design being
 * customized, keeps the design's photos in step with the photo selection, places photos in the
 * design's spaces, opens the photo and background pickers and puts the finished design in the cart.
 * Photos are drawn cut to their layer's frame, at getLayerScale view pixels per template unit.
 */
public abstract class SuperActivityCustomize extends SuperActivity {

	/**
	 * The photo picker uses 49153. Only this request's result is handled in onActivityResult.
	 */
	private static final int REQUEST_BACKGROUND = 49154;

	protected ProductType productType;

	/**
	 * Set by onFirstShow once the design has been shown the first time.
	 */
	protected boolean firstShowDone;

	private Product product;

	private ProductVariant productVariant;

	private List<ProductBuildOption> buildOptions = new ArrayList<ProductBuildOption>();

	private CustomizeProduct design;

	private CartItem cartItem;

	/**
	 * -1 for a new design. Otherwise it is the index of the cart item being edited, which ordering
	 * replaces.
	 */
	private int cartPosition;

	/**
	 * The selected photos the design draws from, in selection order.
	 */
	private final List<GenericPhoto> photos = new ArrayList<GenericPhoto>();

	/**
	 * Set only in the fetch's onSuccess. photosReady is set only when the downloader finishes.
	 */
	private boolean dataLoaded;

	private boolean photosReady;

	private BatchTask fetchTask;

	private PhotoDownloader downloader;

	/**
	 * The decoded photo behind each container, kept for editing.
	 */
	private final Map<LayerImageContainer, Bitmap> originals = new HashMap<LayerImageContainer, Bitmap>();

	/**
	 * Containers whose picture is loading, so refreshPreview never starts a second load for the
	 * same container.
	 */
	private final Set<LayerImageContainer> loading = new HashSet<LayerImageContainer>();

	/**
	 * Set only by selectLayer when the photo editor opens.
	 */
	private Layer editedLayer;

	private CustomizeProductView productView;

	private View toolbar;

	private EditText textEdit;

	private Spinner spaceSpinner;

	private View layoutPanel;

	private GridView layoutGrid;

	private View photoEditor;

	private TouchImageView photoEditorView;


	protected abstract BaseAdapter createOptionAdapter(List<ProductBuildOption> options);

	protected abstract CustomizeProductView.PreviewProvider createPreviewView();

	protected abstract CustomizeProductView.ProductViewFactory createProductView();

	protected abstract CustomizeProductView.ViewListener createViewListener();

	protected abstract OnTouchListener createTouchListener();

	protected abstract int getLayoutId();

	protected abstract boolean canSelectLayer(Layer layer);

	protected abstract void onPhotoAdded(GenericPhoto photo, boolean userAction);

	protected abstract void onPhotoRemoved(GenericPhoto photo);

	protected abstract void onPhotosDownloaded(boolean hasFailures);

	protected abstract void onDataLoaded();

	protected abstract void onFirstShow();

	protected abstract void onSpaceChanged();

	protected abstract void onHideTools();

	protected abstract void setToolbarVisibility(boolean isVisible);

	protected abstract void setupSpinner();


	protected CustomizeProduct getProductDesign() {
		return design;
	}

	protected Product getProduct() {
		return product;
	}

	protected List<GenericPhoto> getPhotos() {
		return photos;
	}

	protected int getSpaceCount() {
		return design.getSpaces().size();
	}

	protected boolean hasSingleSpace() {
		return getSpaceCount() == 1;
	}

	protected int getSelectedSpaceIndex() {
		return design.getSelectedSpaceIndex();
	}

	protected View getLayoutPanel() {
		return layoutPanel;
	}

	protected Spinner getSpaceSpinner() {
		return spaceSpinner;
	}

	protected View getToolbar() {
		return toolbar;
	}

	/**
	 * Layers can be edited once the design and its photos are there.
	 */
	protected boolean isEditingEnabled() {
		return dataLoaded && photosReady;
	}

	/**
	 * Shows the layout panel when the product has more than one layout to choose from.
	 *
	 * @return whether it is shown
	 */
	protected boolean isLayoutAvailable() {
		// Shows or hides the panel as a side effect, not just a query.
		boolean available = buildOptions.size() > 1;
		ViewUtils.setVisible(available, layoutPanel);
		return available;
	}

	/**
	 * Puts the selected photos in the image layers of all spaces, in random order. Layers left
	 * over stay empty.
	 */
	protected void autoArrangeLayers() {
		List<GenericPhoto> shuffled = new ArrayList<GenericPhoto>(photos);
		// Random on each call, so two calls can give different arrangements.
		Collections.shuffle(shuffled);
		Iterator<GenericPhoto> iterator = shuffled.iterator();
		for(Space space : design.getSpaces()) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				if(iterator.hasNext()) {
					// Each photo fills at most one layer. With more layers than photos the rest
					// are emptied. With more photos than layers the extra photos are left out.
					placePhoto(layer, iterator.next());
				} else {
					// Clears layers from the last arrangement so none of it remains.
					layer.setContainer(null);
				}
			}
		}
		refreshPreview(true);
	}

	/**
	 * Shows the current space.
	 *
	 * @param loadImages also loads the pictures of its photo layers that are not loaded yet
	 */
	protected void refreshPreview(boolean loadImages) {
		Space space = design.getSpace();
		productView.setSpace(space, design.getBackgroundColor());
		// Pictures load only after the downloads, because loadPicture reads the downloaded
		// original file. The space may be null and is passed on anyway.
		if(loadImages && space != null && photosReady) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				// A container without a bitmap has not been cut yet. loadPicture skips containers
				// already loading.
				if(layer.hasPhoto() && layer.getContainer().bitmap == null) {
					loadPicture(space, layer);
				}
			}
		}
	}

	protected void selectSpace(int index) {
		if(index != design.getSelectedSpaceIndex()) {
			// The layer selection belonged to the old space, so it is dropped.
			design.setSelectedSpaceIndex(index);
			design.setSelectedLayer(null);
			// Without an adapter the spinner has nothing to select.
			if(spaceSpinner.getAdapter() != null) {
				spaceSpinner.setSelection(index);
			}
			refreshPreview(true);
			onSpaceChanged();
		}
	}

	/**
	 * A tap on a text layer opens the text toolbar and on a photo the photo editor. A tap on an
	 * empty photo layer puts the first selected photo the design does not use yet in it, or opens
	 * the photo picker when all are used.
	 */
	public void selectLayer(Layer layer) {
		if(layer == null || !canSelectLayer(layer)) {
			return;
		}
		design.setSelectedLayer(layer);
		if(layer.getType() == Layer.LayerType.TEXT) {
			design.setFocusedTextLayer(layer);
			textEdit.setText(layer.getText());
			setToolbarVisibility(true);
		} else if(!layer.hasPhoto()) {
			GenericPhoto unused = findUnusedPhoto();
			if(unused != null) {
				placePhoto(layer, unused);
				refreshPreview(true);
			} else {
				openPhotoPicker();
			}
		} else if(originals.containsKey(layer.getContainer())) {
			// Only photos whose picture has loaded open the editor. Before that, a tap does
			// nothing.
			editedLayer = layer;
			ViewUtils.setVisible(true, photoEditor);
			// The editor gets the full decoded photo, the sample scale it was decoded at, and the
			// view pixels per template unit.
			photoEditorView.setLayer(layer, originals.get(layer.getContainer()), layer.getContainer().bitmapManagerScale, getLayerScale(design.getSpace()), false);
		}
	}

	public void onProductViewReady() {
		showFirstTime();
	}

	/**
	 * Moves on to the next space; from the last one the design is ordered.
	 */
	protected void onProceed() {
		// With 3 spaces, indexes 0 and 1 move on and index 2 orders.
		if(getSelectedSpaceIndex() < getSpaceCount() - 1) {
			selectSpace(getSelectedSpaceIndex() + 1);
		} else {
			onOrderClick();
		}
	}

	/**
	 * Puts the design in the cart, in place of the item being edited if there is one, and closes
	 * the customize screens. A space with an empty photo layer is shown instead, with a message.
	 */
	public void onOrderClick() {
		// Spaces are checked in order. The first one that is not full is shown and the order stops
		// there.
		for(int i = 0; i < getSpaceCount(); i++) {
			if(!design.getSpaces().get(i).isFull()) {
				selectSpace(i);
				DialogUtils.showMessage(this, getString(R.string.complete_design));
				return;
			}
		}
		CartItem item = new CartItem(product, productVariant, design, -1, design.getTotalImageLayersCount(), 1, productVariant.getPriceInfo().getPrice(), 1);
		// names and json run in parallel, so index i of each is the same photo. loadData relies on
		// this to rebuild the selection.
		ArrayList<String> names = new ArrayList<String>(photos.size());
		ArrayList<String> json = new ArrayList<String>(photos.size());
		for(GenericPhoto photo : photos) {
			names.add(photo.getImageUrl());
			json.add(photo.toJson().toString());
		}
		item.setSelectedPhotosNames(names);
		item.setSelectedPhotosJson(json);
		// Removing then adding at the same position keeps the edited item's place in the cart.
		if(cartPosition != -1) {
			getShoppingCart().removeItem(cartPosition);
			getShoppingCart().addItem(item, cartPosition);
		} else {
			getShoppingCart().addItem(item);
		}
		notifyCartChangedIfNeeded();
		// The cart in memory has already changed. CartUpdateAction runs off the UI thread.
		ViewUtils.runInBackground(new CartUpdateAction(this));
		if(productType != null) {
			AnalyticsDispatcher.trackEvent(this, productType.name(), "Product saved to cart", null);
		}
		// Tells the starting activity that the design was ordered.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Saves the picture of every photo layer, as placed, as its photo's thumbnail.
	 */
	protected void prepareDesign(final OnConfirmListener listener) {
		showProgress();
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = true;
				for(Space space : design.getSpaces()) {
					for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
						// Layers whose picture never loaded keep their thumbnail unchanged.
						if(layer.hasPhoto() && layer.getContainer().bitmap != null) {
							try {
								layer.getContainer().photoData.setLocalThumbnailUrl(ImageFiles.saveThumbnail(SuperActivityCustomize.this, layer.getContainer().bitmap));
							} catch(IOException e) {
								e.printStackTrace();
								success = false;
							}
						}
					}
				}
				final boolean result = success;
				// The listener always runs on the UI thread, after the progress indicator is
				// hidden.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						listener.onComplete(result);
					}
				});
			}
		});
	}

	/**
	 * Opens photo selection on top of this screen; its Next brings the selection back here.
	 */
	protected void openPhotoPicker() {
		Intent intent = new Intent(this, ActivitySelectPhotos.class);
		// Passes on this screen's extras. Request 49153 is not handled here: the new selection is
		// picked up by syncPhotos when this screen resumes.
		intent.putExtras(getIntent());
		intent.putExtra("ADD_MORE_PHOTOS", true);
		intent.putExtra("PRODUCT_ID", product.getId());
		intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
		startActivityForResult(intent, 49153);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void openBackgroundPicker() {
		Intent intent = new Intent(this, ActivityOptionBackground.class);
		intent.putExtra("PRODUCT_ID", product.getId());
		intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
		intent.putExtra("PRODUCT_COLOR", design.getBackgroundColor());
		startActivityForResult(intent, REQUEST_BACKGROUND);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickTextDone(View view) {
		design.setFocusedTextLayer(null);
		setToolbarVisibility(false);
		onHideTools();
	}

	/**
	 * Turns the photo being edited, as moved and zoomed so far, a quarter turn, centred on its
	 * frame and still covering it.
	 */
	public void onClickRotate(View view) {
		LayerImageContainer container = photoEditorView.getCroppedContainer();
		Bitmap original = originals.get(container);
		float scale = getLayerScale(design.getSpace());
		float frameWidth = editedLayer.getWidth() * scale;
		float frameHeight = editedLayer.getHeight() * scale;
		// Rotates about the view origin. Mapping the photo's bounds through the matrix then shows
		// where the photo ended up.
		container.matrix.postRotate(90);
		RectF bounds = new RectF(0, 0, original.getWidth(), original.getHeight());
		container.matrix.mapRect(bounds);
		// Grows only when the rotated photo no longer covers the frame, and never shrinks. For a
		// 300×200 frame and 150×400 bounds, grow = max(1, 2, 0.5) = 2.
		float grow = Math.max(1, Math.max(frameWidth / bounds.width(), frameHeight / bounds.height()));
		// Scales about the photo's own centre, so the centre stays where the next step expects it.
		container.matrix.postScale(grow, grow, bounds.centerX(), bounds.centerY());
		// Moves the photo's centre onto the frame's centre.
		container.matrix.postTranslate(frameWidth / 2 - bounds.centerX(), frameHeight / 2 - bounds.centerY());
		// The layer's picture is cut again from the full photo with the new matrix.
		container.bitmap = ActivityCustomizeList.cropToFrame(original, Math.round(frameWidth), Math.round(frameHeight), container);
		photoEditorView.setLayer(editedLayer, original, container.bitmapManagerScale, scale, false);
		productView.refresh();
	}

	/**
	 * Keeps the photo as moved and zoomed in the editor.
	 */
	public void onClickEditDone(View view) {
		// Called for its effect. The returned container is not needed.
		photoEditorView.getCroppedContainer();
		ViewUtils.setVisible(false, photoEditor);
		productView.refresh();
	}

	@Override
	public void onBackPressed() {
		// Back closes the photo editor first, then the text toolbar, and only then leaves the
		// screen.
		if(photoEditor.isShown()) {
			ViewUtils.setVisible(false, photoEditor);
		} else if(toolbar.isShown()) {
			onClickTextDone(toolbar);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_BACKGROUND && resultCode == RESULT_OK) {
			// If the extra is missing, -2 is stored as the colour.
			design.setBackgroundColor(data.getIntExtra("PRODUCT_COLOR", -2));
			refreshPreview(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		productView = (CustomizeProductView) findViewById(R.id.customize_product_view);
		productView.setup(createProductView(), createViewListener(), createPreviewView());
		productView.setOnTouchListener(createTouchListener());
		toolbar = findViewById(R.id.layout_toolbar);
		textEdit = (EditText) findViewById(R.id.edittext_text);
		textEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing changes a text layer only while one has focus. onClickTextDone clears the
				// focus.
				if(design.getFocusedTextLayer() != null) {
					design.getFocusedTextLayer().setText(s.toString());
					productView.refresh();
				}
			}
		});
		spaceSpinner = (Spinner) findViewById(R.id.spinner_spaces);
		layoutPanel = findViewById(R.id.layout_layouts);
		layoutGrid = (GridView) findViewById(R.id.gridview_layouts);
		layoutGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks only the tapped cell as selected among the visible cells.
				for(int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setSelected(parent.getChildAt(i) == view);
				}
				applyBuildOption(buildOptions.get(position));
			}
		});
		photoEditor = findViewById(R.id.layout_photo_editor);
		photoEditorView = (TouchImageView) findViewById(R.id.touchimageview_photo);
		photoEditorView.setEnabledForEditing(true);

		// -1 when no cart item is being edited.
		cartPosition = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
		// A copy is edited, so the cart keeps the item as it was until the design is ordered
		cartItem = cartPosition == -1 ? null : getShoppingCart().getItems().get(cartPosition).clone();
		// A new design stays empty until loadData copies the chosen layout into this same object.
		design = cartItem != null ? cartItem.getCustomizeProduct() : new CustomizeProduct();

		downloader = new PhotoDownloader(this, getExternalFilesDir(ImageFiles.ORIGINALS_DIR), getPIOConfig().getPhotoSources());
		downloader.setListener(new DownloadListener(this, this) {
			@Override
			public void onFinished(boolean hasFailures) {
				// Set even when some downloads failed. onPhotosDownloaded is told about the
				// failures.
				photosReady = true;
				onPhotosDownloaded(hasFailures);
				refreshPreview(true);
				// showFirstTime is reached from here, from onProductViewReady and from onResume,
				// in any order. It has no guard of its own, so onFirstShow can run more than once
				// and can check firstShowDone.
				showFirstTime();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls, as in loadData and openPhotoPicker, see the newest intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!dataLoaded) {
			loadData();
		} else {
			// Later resumes, e.g. back from the photo picker, take in selection changes as user
			// actions.
			syncPhotos(true);
			showFirstTime();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(fetchTask != null) {
			// dataLoaded is set only in onSuccess, so onResume calls loadData again until a fetch
			// succeeds.
			fetchTask.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		downloader.stop();
		super.onDestroy();
	}

	/**
	 * Fetches the product, its variant and layouts. A new design starts on the layout chosen in the
	 * options step; an edited cart item keeps its design and brings its photos back to the
	 * selection.
	 */
	private void loadData() {
		// An edited cart item supplies the product and variant. Otherwise the intent's extras do,
		// giving -1 and null when they are missing.
		final int productId = cartItem != null ? cartItem.getProductId() : getIntent().getIntExtra("PRODUCT_ID", -1);
		final String sku = cartItem != null ? cartItem.getProductVariant().getSku() : getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
		// onSuccess checks that each of the three requests below filled its field.
		fetchTask = new BatchTask(this) {
			@Override
			public void onSuccess() {
				// A missing product, no matching variant or no layouts shows an error and leaves
				// dataLoaded false.
				if(product == null || productVariant == null || ViewUtils.isEmpty(buildOptions)) {
					DialogUtils.showErrorDialog(SuperActivityCustomize.this);
					return;
				}
				productType = ProductTypeUtils.findProductType(getPIOConfig(), productId);
				if(cartItem == null) {
					design.copyFrom(ProductTypeUtils.buildCustomizeProduct(productType, productVariant, buildOptions, getIntent().getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"), getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1)));
				} else if(ViewUtils.loadSelectedPhotos(SuperActivityCustomize.this) == null) {
					// Only when no selection is saved: the cart item's photos become the
					// selection, keyed by image URL. A photo whose JSON does not parse is left
					// out.
					Bundle bundle = new Bundle();
					for(int i = 0; i < cartItem.getSelectedPhotosNames().size(); i++) {
						try {
							bundle.putParcelable(cartItem.getSelectedPhotosNames().get(i), new GenericPhoto(new JSONObject(cartItem.getSelectedPhotosJson().get(i))));
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
					ViewUtils.saveSelectedPhotos(SuperActivityCustomize.this, bundle);
				}
				dataLoaded = true;
				// false: photos of a loaded design or selection are not put into empty layers
				// automatically.
				syncPhotos(false);
				setupSpinner();
				layoutGrid.setAdapter(createOptionAdapter(buildOptions));
				onDataLoaded();
				refreshPreview(false);
				// Downloads every photo of the design. When it finishes, photosReady is set and
				// the pictures load.
				downloader.download(photos);
				trackScreenView();
			}

			@Override
			public void onFailure() {
				DialogUtils.showErrorDialog(SuperActivityCustomize.this);
			}
		};
		ApiRequests.fetchProducts(fetchTask, this, new ApiCallback<ProductsResponse>() {
			@Override
			public void onResponse(ProductsResponse response) {
				product = Product.findById(response.getProducts(), productId);
			}
		});
		ApiRequests.fetchProductVariants(productId, fetchTask, this, new ApiCallback<ProductVariantsResponse>() {
			@Override
			public void onResponse(ProductVariantsResponse response) {
				for(ProductVariant variant : response.getProductVariants()) {
					// SKUs are compared ignoring case. If several match, the last one is kept.
					if(variant.getSku().equalsIgnoreCase(sku)) {
						productVariant = variant;
					}
				}
			}
		});
		ApiRequests.fetchProductBuildInfo(sku, fetchTask, this, new ApiCallback<ProductBuildInfoResponse>() {
			@Override
			public void onResponse(ProductBuildInfoResponse response) {
				buildOptions = response.getOptions();
			}
		});
		fetchTask.start();
	}

	/**
	 * Brings the design's photos in line with the photo selection: photos no longer selected leave
	 * the design, newly selected ones are downloaded and, when the user added them, put in empty
	 * photo layers. Without a saved selection the design stays as it is.
	 */
	private void syncPhotos(boolean userAction) {
		Bundle bundle = ViewUtils.loadSelectedPhotos(this);
		// With no saved selection, photos and the design stay untouched.
		if(bundle == null) {
			return;
		}
		List<GenericPhoto> selected = new ArrayList<GenericPhoto>();
		for(String key : bundle.keySet()) {
			selected.add((GenericPhoto) bundle.getParcelable(key));
		}
		// Sorted by selection index, so indexes 2, 0, 1 become 0, 1, 2.
		Collections.sort(selected, new Comparator<GenericPhoto>() {
			@Override
			public int compare(GenericPhoto photo1, GenericPhoto photo2) {
				return photo1.getIndexOfPhoto() - photo2.getIndexOfPhoto();
			}
		});
		// Iterator.remove allows removal during the loop. Layers showing a removed photo are
		// emptied, matched by image URL.
		for(Iterator<GenericPhoto> iterator = photos.iterator(); iterator.hasNext(); ) {
			GenericPhoto photo = iterator.next();
			if(GenericPhoto.findByImageUrl(selected, photo.getImageUrl()) == null) {
				iterator.remove();
				for(Space space : design.getSpaces()) {
					for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
						if(layer.hasPhoto() && layer.getContainer().photoData.getImageUrl().equals(photo.getImageUrl())) {
							layer.setContainer(null);
						}
					}
				}
				onPhotoRemoved(photo);
			}
		}
		List<GenericPhoto> added = new ArrayList<GenericPhoto>();
		for(GenericPhoto photo : selected) {
			// Photos are matched by image URL, so a photo already in the design is not added
			// twice.
			if(GenericPhoto.findByImageUrl(photos, photo.getImageUrl()) == null) {
				photos.add(photo);
				added.add(photo);
				onPhotoAdded(photo, userAction);
			}
		}
		if(userAction && !added.isEmpty()) {
			Iterator<GenericPhoto> iterator = added.iterator();
			// Copied so the swap does not reorder the design. With spaces A, B, C and C shown, the
			// filling order is C, B, A.
			List<Space> spaces = new ArrayList<Space>(design.getSpaces());
			// The space shown is filled first
			Collections.swap(spaces, 0, getSelectedSpaceIndex());
			for(Space space : spaces) {
				for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
					// Only empty layers are filled. Added photos beyond the empty layers stay in
					// photos without a layer.
					if(!layer.hasPhoto() && iterator.hasNext()) {
						placePhoto(layer, iterator.next());
					}
				}
			}
			// Only the new photos are downloaded. With userAction false, loadData downloads all
			// photos right after this call.
			downloader.download(added);
		}
		refreshPreview(false);
	}

	private GenericPhoto findUnusedPhoto() {
		for(GenericPhoto photo : photos) {
			// A photo counts as used when any space has a layer with its URL.
			if(Space.findSpaceByPhotoUrl(design.getSpaces(), photo.getImageUrl()) == null) {
				return photo;
			}
		}
		return null;
	}

	private void placePhoto(Layer layer, GenericPhoto photo) {
		// Every placement gets a new container, so earlier moves, zoom and picture are not carried
		// over.
		LayerImageContainer container = new LayerImageContainer();
		container.photoData = photo;
		layer.setContainer(container);
	}

	/**
	 * Loads the downloaded photo of the layer and cuts the layer's picture from it. A photo placed
	 * for the first time is centred and scaled to cover the frame.
	 */
	private void loadPicture(Space space, final Layer layer) {
		final LayerImageContainer container = layer.getContainer();
		// add returns false when a load for this container is already running.
		if(!loading.add(container)) {
			return;
		}
		float scale = getLayerScale(space);
		final int frameWidth = Math.round(layer.getWidth() * scale);
		final int frameHeight = Math.round(layer.getHeight() * scale);
		// Requested at the frame's longer side, e.g. 600 for a 600×400 frame.
		ImageLoader.load(this, ImageFiles.getOriginalPath(this, container.photoData), Math.max(frameWidth, frameHeight), new ImageLoader.LoadListener() {
			@Override
			public void onImageLoadComplete(final boolean success, final LoadedBitmap loadedBitmap) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading.remove(container);
						// The layer may have been emptied or given another photo while loading.
						// Then the result is dropped.
						if(!success || layer.getContainer() != container) {
							return;
						}
						Bitmap bitmap = loadedBitmap.getBitmap();
						if(container.matrix.isIdentity()) {
							// The larger ratio covers the frame. A 2000×1000 photo in a 600×400
							// frame gets max(0.3, 0.4) = 0.4, making it 800×400, then moves by
							// (600 − 800) / 2 = −100 across.
							float fit = Math.max((float) frameWidth / bitmap.getWidth(), (float) frameHeight / bitmap.getHeight());
							container.matrix.postScale(fit, fit);
							container.matrix.postTranslate((frameWidth - bitmap.getWidth() * fit) / 2, (frameHeight - bitmap.getHeight() * fit) / 2);
						} else {
							// The placement was made on the photo decoded at another sample size
							float change = (float) loadedBitmap.getScale() / container.bitmapManagerScale;
							// For example, placed at 4 and now decoded at 2: the matrix is
							// pre-scaled by 0.5.
							container.matrix.preScale(change, change);
						}
						container.bitmapManagerScale = loadedBitmap.getScale();
						container.bitmap = ActivityCustomizeList.cropToFrame(bitmap, frameWidth, frameHeight, container);
						// The full decoded photo is kept so editing and rotating can cut again
						// from it.
						originals.put(container, bitmap);
						productView.refresh();
					}
				});
			}
		});
	}

	/**
	 * Photos of a space are drawn at this many pixels per template unit: the space's longer side
	 * as large as the screen's longer side.
	 */
	private float getLayerScale(Space space) {
		// A maximum image size of 2048 and a 1024×512 space give 2.0 pixels per unit.
		return (float) ImageTaskExecutor.getMaxImageSize(this) / Math.max(space.getWidth(), space.getHeight());
	}

	/**
	 * Gives the design another layout and puts its photos, in the order they were placed, in the
	 * new layout's photo layers.
	 */
	private void applyBuildOption(ProductBuildOption option) {
		// Photos are collected space by space and layer by layer, and that order is kept. Photos
		// beyond the new layout's photo layers leave the design but stay in photos.
		List<GenericPhoto> placed = new ArrayList<GenericPhoto>();
		for(Space space : design.getSpaces()) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				if(layer.hasPhoto()) {
					placed.add(layer.getContainer().photoData);
				}
			}
		}
		design.setBuildOption(option);
		Iterator<GenericPhoto> iterator = placed.iterator();
		for(Space space : design.getSpaces()) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				if(iterator.hasNext()) {
					// Each photo gets a new container, so moves and zoom from the old layout are
					// not carried over.
					placePhoto(layer, iterator.next());
				}
			}
		}
		ViewUtils.setVisible(false, layoutPanel);
		onHideTools();
		// Rebuilt because the new layout may have other spaces.
		setupSpinner();
		refreshPreview(true);
		onSpaceChanged();
	}

	private void showFirstTime() {
		// Waits for the data, the photo downloads and a positive view scale, any of which may come
		// last.
		if(dataLoaded && photosReady && productView.getScale() > 0) {
			onFirstShow();
		}
	}
}
