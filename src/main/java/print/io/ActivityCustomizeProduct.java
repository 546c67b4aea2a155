/*
 * Runs the product-customization screen on top of SuperActivityCustomize. onCreate wires the tab
 * bar, edit tools, photo strip and add-photos button from config flags, and base-class callbacks
 * (data loaded, space changed, photo added or removed, first show) then keep the photo strip and
 * the next/cart controls in step with the design. Ordering chains callbacks: a completeness check,
 * then a default-text check, then onProceed or onOrderClick, and both of those run prepareDesign
 * first when the first space is selected. Between onResume and onStop the activity is the static
 * layer-modification listener, so layer edits rebuild the photo strip, and every onClick handler
 * starts by deselecting the tabs.
 */
package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.pio.widget.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.piopublic.ProductType;
import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;

import unnamed.Logger;
import unnamed.ConfirmDialog;
import unnamed.ConfirmationCallbacks;
import unnamed.CustomizeProductViewListener;
import unnamed.DefaultProductViewFactory;
import unnamed.DialogUtils;
import unnamed.LayoutDialog;
import unnamed.AnalyticsDispatcher;
import unnamed.OnConfirmListener;
import unnamed.PhotoAdapter;
import unnamed.ProductOptionAdapter;
import unnamed.ProductTypeUtils;
import unnamed.ResultCallback;
import unnamed.SpaceTitleAdapter;
import unnamed.StringUtils;
import unnamed.TouchListener;
import unnamed.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class ActivityCustomizeProduct extends SuperActivityCustomize implements Layer.OnLayersModifiedListener {

	protected static final Logger logger = new Logger(new Class[] { ActivityCustomizeProduct.class });

	/**
	 * Only one of these two is visible at a time; updateNextOrCart picks which one.
	 */
	private View nextButtonLayout;
	private View shoppingCartLayout;
	private TextView infoText;

	private HListView photoList;
	/**
	 * Stays null when the config hides photos in customize, so every use checks for null first.
	 */
	private PhotoAdapter<GenericPhoto> photoAdapter;

	private View addMorePhotosButton;

	private View tabBar;
	private TextView textTab;
	private TextView effectsTab;
	private TextView layoutTab;
	private TextView optionsTab;
	private View editTools;

	/**
	 * Set while the populate-layout dialog exists and cleared only in onCancelled, so after a
	 * manual or auto choice populateLayout stays a no-op.
	 */
	private LayoutDialog layoutDialog;

	/**
	 * Looks for a text layer whose text still equals its non-empty default text. On the first
	 * match it shows one confirm dialog and hands the user's answer to the callback; if nothing
	 * matches, the callback gets true at once. With one space only the current space is scanned;
	 * otherwise every space is scanned in order. For example, with an unchanged default in space 1
	 * of 3, declining selects space 1 and reports false.
	 */
	private void checkDefaultTexts(final ResultCallback callback) {
		if (hasSingleSpace()) {
			for (Layer textLayer : getProductDesign().getSpace().getLayers(Layer.LayerType.TEXT)) {
				if (StringUtils.isNotEmpty(textLayer.getDefaultText()) && textLayer.getDefaultText().equals(textLayer.getText())) {
					DialogUtils.showConfirmDialog(this, getString(R.string.default_text_not_changed), new ConfirmationCallbacks.OnResultListener() {
						@Override
						public void onResult(ConfirmDialog dialog, boolean confirmed) {
							callback.onResult(confirmed);
						}
					});
					// Returning here keeps it to a single dialog and stops the callback from also
					// receiving true below.
					return;
				}
			}
		} else {
			for (int i = 0; i < getProductDesign().getSpaces().size(); i++) {
				Space space = getProductDesign().getSpaces().get(i);
				for (Layer textLayer : space.getLayers(Layer.LayerType.TEXT)) {
					if (StringUtils.isNotEmpty(textLayer.getDefaultText()) && textLayer.getDefaultText().equals(textLayer.getText())) {
						// Copied into a final local so the anonymous listener can capture the loop
						// index.
						final int spaceIndex = i;
						DialogUtils.showConfirmDialog(this, getString(R.string.default_text_not_changed), new ConfirmationCallbacks.OnResultListener() {
							@Override
							public void onResult(ConfirmDialog dialog, boolean confirmed) {
								if (!confirmed) {
									selectSpace(spaceIndex);
								}
								callback.onResult(confirmed);
							}
						});
						return;
					}
				}
			}
		}
		callback.onResult(true);
	}

	@Override
	protected BaseAdapter createOptionAdapter(List<ProductBuildOption> options) {
		// The last argument is true only for products with more than one space.
		return new ProductOptionAdapter(this, options, 0, 4, getSpaceCount() > 1);
	}

	@Override
	public String getScreenName() {
		return "Customize Product";
	}

	@Override
	protected void onPhotoRemoved(GenericPhoto photo) {
		if (photoAdapter != null) {
			photoAdapter.getItems().remove(photo);
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPhotoAdded(GenericPhoto photo, boolean userAction) {
		if (photoAdapter != null) {
			photoAdapter.getItems().add(photo);
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPhotosDownloaded(boolean hasFailures) {
		if (hasFailures) {
			DialogUtils.showMessage(this, getString(R.string.problem_downloading_some_photos));
		}
	}

	@Override
	protected boolean canSelectLayer(Layer layer) {
		return isEditingEnabled();
	}

	/**
	 * Clears the adapter and refills it with the photo of each image layer in the current space;
	 * layers without a container or photo are skipped.
	 */
	private void updatePhotoList() {
		if (photoAdapter != null) {
			photoAdapter.clear();
			for (Layer layer : getProductDesign().getSpace().getLayers()) {
				if (layer.getType() == Layer.LayerType.IMAGE) {
					LayerImageContainer container = layer.getContainer();
					if (container != null) {
						GenericPhoto photo = container.photoData;
						if (photo != null) {
							photoAdapter.addPhoto(photo);
						}
					}
				}
			}
			// The refresh is posted through runOnUiThread, so the adapter is redrawn on the UI
			// thread whichever thread triggered the rebuild.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					photoAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * A single space shows the next button, and several spaces show the cart with a refreshed
	 * badge.
	 */
	private void updateNextOrCart() {
		if (hasSingleSpace()) {
			showNextButton();
		} else {
			showShoppingCart();
		}
	}

	private void showShoppingCart() {
		updateCartBadge();
		nextButtonLayout.setVisibility(View.GONE);
		shoppingCartLayout.setVisibility(View.VISIBLE);
	}

	private void showNextButton() {
		nextButtonLayout.setVisibility(View.VISIBLE);
		shoppingCartLayout.setVisibility(View.GONE);
	}

	private void deselectTabs() {
		textTab.setSelected(false);
		effectsTab.setSelected(false);
		layoutTab.setSelected(false);
		optionsTab.setSelected(false);
	}

	/**
	 * Does nothing while a layout dialog is set or when there are no photos, and also does nothing
	 * for a space with zero image layers. One image layer is always auto-arranged. With more than
	 * one, it auto-arranges if the config asks for it; otherwise it shows the layout dialog, but
	 * only while the activity is active.
	 */
	private void populateLayout() {
		if (this.layoutDialog != null || getPhotos().size() == 0) return;
		int imageCount = getProductDesign().getSpace().getImageLayersCount();
		if (imageCount == 1) {
			autoArrangeLayers();
			refreshPreview(true);
		} else if (imageCount > 1) {
			if (getPIOConfig().isAutoArrange()) {
				autoArrangeLayers();
				refreshPreview(true);
			} else if (isActive()) {
				this.layoutDialog = DialogUtils.showLayoutDialog(this, new LayoutDialog.Listener() {
					@Override
					public void onManualSelected() {
						trackEvent("Populate Layout Manual");
					}

					@Override
					public void onAutoSelected() {
						autoArrangeLayers();
						trackEvent("Populate Layout Auto");
					}

					@Override
					public void onCancelled() {
						layoutDialog = null;
						refreshPreview(true);
					}
				});
			} else {
				// Clearing the flag lets onFirstShow run this again later, when the dialog can be
				// shown.
				firstShowDone = false;
			}
		}
	}

	private void hideLayoutPanel() {
		if (getLayoutPanel().isShown()) {
			ViewUtils.setVisible(false, getLayoutPanel());
		}
	}

	private void hideEditTools() {
		if (editTools.isShown()) {
			ViewUtils.setVisible(false, editTools);
		}
	}

	@Override
	protected CustomizeProductView.PreviewProvider createPreviewView() {
		return null;
	}

	@Override
	protected CustomizeProductView.ProductViewFactory createProductView() {
		return new DefaultProductViewFactory();
	}

	@Override
	protected CustomizeProductView.ViewListener createViewListener() {
		return new CustomizeProductViewListener(this);
	}

	@Override
	protected OnTouchListener createTouchListener() {
		return new TouchListener(this);
	}

	/**
	 * Invokes the callback synchronously with true only when a current space exists and is full;
	 * otherwise it reports false, and shows the complete-design message only while the activity is
	 * active.
	 */
	private void checkSpaceComplete(ResultCallback callback) {
		if (getProductDesign().getSpace() != null && getProductDesign().getSpace().isFull()) {
			callback.onResult(true);
		} else {
			if (isActive()) {
				DialogUtils.showMessage(this, getString(R.string.complete_design));
			}
			callback.onResult(false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_customize_product;
	}

	/**
	 * The toolbar and tab bar swap visibility. The photo strip and add button follow the tab bar
	 * only when photos are shown in customize, and hiding the toolbar also dismisses the keyboard.
	 */
	@Override
	protected void setToolbarVisibility(boolean isVisible) {
		ViewUtils.setVisible(isVisible, getToolbar());
		ViewUtils.setVisible(!isVisible, tabBar);
		if (getPIOConfig().isShowPhotosInCustomize()) {
			ViewUtils.setVisible(!isVisible, photoList, addMorePhotosButton);
		}
		if (!isVisible) {
			ViewUtils.hideKeyboard(this, getToolbar());
		}
	}

	/**
	 * Wall calendars take page titles from a string array. Other products with more than one space
	 * that are not grouped use each space's description. In every other case no adapter is built
	 * and the spinner is left hidden and unwired.
	 */
	@Override
	protected void setupSpinner() {
		SpaceTitleAdapter adapter = null;
		if (productType == ProductType.WALL_CALENDARS) {
			adapter = new SpaceTitleAdapter(this, Arrays.asList(getResources().getStringArray(R.array.wall_calendars_page_titles)));
		} else if (getSpaceCount() > 1 && !ProductTypeUtils.isGrouped(productType)) {
			List<String> spaceNames = new ArrayList<String>(getSpaceCount());
			for (int i = 0; i < getSpaceCount(); i++) {
				spaceNames.add(getProductDesign().getSpaces().get(i).getDescription());
			}
			adapter = new SpaceTitleAdapter(this, spaceNames);
		}
		if (adapter != null) {
			getSpaceSpinner().setAdapter(adapter);
			getSpaceSpinner().setSelection(getSelectedSpaceIndex());
			getSpaceSpinner().setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectSpace(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			ViewUtils.setVisible(true, getSpaceSpinner());
		}
	}

	@Override
	protected void onSpaceChanged() {
		updatePhotoList();
	}

	@Override
	protected void onDataLoaded() {
		updateNextOrCart();
		updatePhotoList();
		String infoTextString = null;
		if (productType == ProductType.PHONE_CASES || productType == ProductType.TABLET_CASES) {
			infoTextString = getString(R.string.phone_tablet_customize_info_text);
		}
		if (infoTextString != null) {
			infoText.setText(infoTextString);
			ViewUtils.setVisible(true, infoText);
			// The extra margin view is shown only when neither photos nor options appear on this
			// screen.
			boolean hideExtraSpace = (!getPIOConfig().isShowPhotosInCustomize()) && (!getPIOConfig().isShowOptionsInCustomize()); 
			ViewUtils.setVisible(hideExtraSpace, findViewById(R.id.view_info_text_margin));
		}
		if (getSpaceSpinner().getAdapter() != null) {
			getSpaceSpinner().setSelection(getSelectedSpaceIndex());
		}
		// The change-background tool stays only for fixed-background products, and even then it is
		// hidden for throw pillows with exactly two spaces.
		if (ProductTypeUtils.hasFixedBackground(productType)) {
			if (productType == ProductType.THROW_PILLOWS && getSpaceCount() == 2) {
				ViewUtils.setVisible(false, findViewById(R.id.edit_tools_change_background));
			}
		} else {
			ViewUtils.setVisible(false, findViewById(R.id.edit_tools_change_background));
		}
	}

	/**
	 * Runs once until firstShowDone is cleared again. A space that already has content is just
	 * redrawn, while an empty one goes through populateLayout.
	 */
	@Override
	protected void onFirstShow() {
		if (!firstShowDone) {
			firstShowDone = true;
			if (!getProductDesign().getSpace().isEmpty()) {
				refreshPreview(true);
			} else {
				populateLayout();
			}
		}
	}

	@Override
	protected void onHideTools() {
		deselectTabs();
	}

	/**
	 * On the first space the design is prepared first, and the order step continues from the
	 * completion callback whatever its success flag.
	 */
	@Override
	public void onOrderClick() {
		if (getSelectedSpaceIndex() == 0) {
			prepareDesign(new OnConfirmListener() {
				@Override
				public void onComplete(boolean success) {
					ActivityCustomizeProduct.super.onOrderClick();
				}
			});
		} else {
			super.onOrderClick();
		}
	}

	public void hideAllPanels() {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
	}

	/**
	 * Back closes the edit tools first, then the layout panel, and only leaves the screen when
	 * neither is shown.
	 */
	@Override
	public void onBackPressed() {
		if (editTools.isShown()) {
			deselectTabs();
			hideEditTools();
		} else if (getLayoutPanel().isShown()) {
			deselectTabs();
			hideLayoutPanel();
			onHideTools();
		} else {
			super.onBackPressed();
		}
	}

	public void onClickAddMorePhotos(View view) {
		hideAllPanels();
		openPhotoPicker();
		trackEvent("Add More Images");
	}

	/**
	 * When the product id maps to a known product type, an extra analytics event is sent under
	 * that type's name.
	 */
	public void onClickChangeBackground(View view) {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
		openBackgroundPicker();
		ProductType type = ProductTypeUtils.findProductType(getPIOConfig(), getProduct().getId());
		if (type != null) {
			AnalyticsDispatcher.trackEvent(this, type.name(), "Change background", null);
		}
		trackEvent("Tools - Change Background");
	}

	public void onClickEffects(View view) {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toggles the tab: it is marked selected only when a layout is available, and a second tap
	 * while the panel is shown clears the selection and hides the panel.
	 */
	public void onClickLayout(View view) {
		deselectTabs();
		hideEditTools();
		if (getLayoutPanel().isShown()) {
			view.setSelected(false);
			hideLayoutPanel();
			onHideTools();
		} else {
			view.setSelected(isLayoutAvailable());
		}
		trackEvent("Tools - Change Layout");
	}

	/**
	 * Toggles the edit tools directly and marks the tab selected to match.
	 */
	public void onClickOptions(View view) {
		deselectTabs();
		hideLayoutPanel();
		if (editTools.isShown()) {
			view.setSelected(false);
			editTools.setVisibility(View.GONE);
		} else {
			view.setSelected(true);
			editTools.setVisibility(View.VISIBLE);
		}
		trackEvent("Tools - Options");
	}

	/**
	 * The order flow is a chain that stops at the first false result: space complete, then default
	 * texts accepted, then onProceed for multi-space products or onOrderClick for single-space
	 * ones.
	 */
	public void onClickOrder(View view) {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
		checkSpaceComplete(new ResultCallback() {

			@Override
			public void onResult(boolean success) {
				if (success) {
					checkDefaultTexts(new ResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								if (!hasSingleSpace()) {
									onProceed();
								} else {
									onOrderClick();
								}
							}
						}
					});
				}
			}
		});
	}

	public void onClickRandomize(View view) {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
		autoArrangeLayers();
		trackEvent("Tools - Randomize");
	}

	/**
	 * Focuses and selects the first text layer of the whole design and opens the text toolbar; a
	 * product without text layers gets a toast instead.
	 */
	public void onClickText(View view) {
		deselectTabs();
		hideLayoutPanel();
		hideEditTools();
		List<Layer> textLayers = getProductDesign().getTextLayers();
		if (!textLayers.isEmpty()) {
			Layer textLayer = textLayers.get(0);
			getProductDesign().setFocusedTextLayer(textLayer);
			getProductDesign().setSelectedLayer(textLayer);
			selectLayer(textLayer);
			setToolbarVisibility(true);
			trackEvent("Tools - Add Text");
		} else {
			Toast.makeText(getApplicationContext(), R.string.product_does_not_support_text, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nextButtonLayout = findViewById(R.id.layout_next_button);
		shoppingCartLayout = findViewById(R.id.relativelayout_shopping_cart);
		infoText = (TextView) findViewById(R.id.textview_info_text);

		tabBar = findViewById(R.id.tab_bar);
		textTab = (TextView) tabBar.findViewById(R.id.textview_text);
		effectsTab = (TextView) tabBar.findViewById(R.id.textview_effects);
		layoutTab = (TextView) tabBar.findViewById(R.id.textview_layout);
		optionsTab = (TextView) tabBar.findViewById(R.id.textview_options);
		editTools = findViewById(R.id.edit_tools);

		addMorePhotosButton = findViewById(R.id.imageview_add_more_photos);

		// When options are hidden, the tab bar is collapsed to a height of 1 pixel rather than
		// removed from the layout.
		if (!getPIOConfig().isShowOptionsInCustomize()) {
			LayoutParams lp = (LayoutParams) tabBar.getLayoutParams();
			lp.height = 1;
			tabBar.setLayoutParams(lp);
		}

		photoList = (HListView) findViewById(R.id.hlistview_photos);

		if (getPIOConfig().isShowPhotosInCustomize()) {
			photoAdapter = new PhotoAdapter<GenericPhoto>(this, getProductDesign());
			photoList.setAdapter(photoAdapter);
		} else {
			photoList.setVisibility(View.GONE);
		}

		// Because && binds tighter than ||, the button shows when photos are shown and photo
		// sources are not disabled, or whenever the customize-product photo-sources flag is set.
		boolean show = getPIOConfig().isShowPhotosInCustomize() && !getPIOConfig().isPhotosourcesDisabled() || getPIOConfig().isPhotoSourcesEnabledInCustomizeProduct();

		ViewUtils.setVisible(show, addMorePhotosButton);

	}

	@Override
	public void onLayersModified() {
		updatePhotoList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is static on Layer, so it is registered here and cleared in onStop to stop
		// layer edits from reaching a stopped activity.
		Layer.setOnLayersModifiedListener(this);
	}

	@Override
	protected void onStop() {
		Layer.setOnLayersModifiedListener(null);
		super.onStop();
	}

	@Override
	protected void onProceed() {
		// Same first-space rule as onOrderClick: prepareDesign runs before the base proceed step.
		if (getSelectedSpaceIndex() == 0) {
			prepareDesign(new OnConfirmListener() {
				@Override
				public void onComplete(boolean success) {
					ActivityCustomizeProduct.super.onProceed();
				}
			});
		} else {
			super.onProceed();
		}
	}

}
