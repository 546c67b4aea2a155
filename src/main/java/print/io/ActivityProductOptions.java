/*
 * Lets the user choose a product's options step by step until a SKU is selected. On resume,
 * ProductDataLoader loads country and currency, then queues the product and variant requests on
 * one BatchTask. When that batch succeeds with a product, variants and options, rebuildSteps
 * resets all step state and asks the StepsAdvisor for the first step. addStep registers each later
 * step and moves to a new level when the advisor places the next index on one; goToStep swaps the
 * container's views between levels, saving scroll offsets going forward and restoring them going
 * back. stepsLoading blocks reloading until a new intent or a country or currency change clears
 * it.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import print.io.piopublic.SingleOptionStepStrategy;

import unnamed.CartUpdateAction;
import unnamed.Logger;
import unnamed.OptionStep;
import unnamed.ProductOptionsCallbacks;
import unnamed.BatchTask;
import unnamed.BatchApiListener;
import unnamed.ProductTypeUtils;
import unnamed.SingleOptionStep;
import unnamed.StepsAdvisor;
import unnamed.StepsAdvisorFactory;
import unnamed.StringUtils;
import unnamed.ViewUtils;
import unnamed.ApiRequests;
import unnamed.ApiCallback;
import unnamed.DialogUtils;

/**
 * Multi-step product option picker. Steps are grouped into levels and only the current level's
 * views sit in the container. steps, stepsByLevel, stepViews, stepOptions and stepValues must stay
 * in sync. removeLevel and rebuildSteps clear them together.
 */
public class ActivityProductOptions extends ActivitySideMenu {

	static final Logger logger = new Logger(ActivityProductOptions.class);

	private LinearLayout countryDropDown;

	private TextView countryDropDownText;

	Product product;

	List<ProductVariant> variants;

	List<ProductOption> productOptions;

	List<ProductBuildOption> buildOptions;

	BatchTask session;

	StepsAdvisor stepsAdvisor;

	/**
	 * Every registered step, in order; its size is the index passed to stepsAdvisor.getLevel for
	 * the next step.
	 */
	List<OptionStep> steps;

	List<OptionStep> fallbackSteps;

	/**
	 * Steps shown on each level, keyed by level number; removeLevel empties a level's list but
	 * leaves its key in place.
	 */
	AbstractMap<Integer, List<OptionStep>> stepsByLevel;

	/**
	 * View added to the container for each attached step, possibly wrapped with a separator; a
	 * step registered without layout has no entry, so countVisibleSteps skips it.
	 */
	AbstractMap<OptionStep, View> stepViews;

	AbstractMap<OptionStep, List<Option>> stepOptions;

	AbstractMap<OptionStep, String> stepValues;

	/**
	 * Scroll offset of a level, saved when moving forward from it, then applied and dropped when
	 * coming back to it.
	 */
	private AbstractMap<Integer, Integer> scrollPositions;

	String selectedSku;

	LinearLayout stepsContainer;

	private ScrollView stepsScroll;

	private View cancelButton;

	/**
	 * Set once the batch succeeds so onResume does not reload; onNewIntent and
	 * onCountryOrCurrencyChanged clear it.
	 */
	boolean stepsLoading;

	/**
	 * Level currently shown in stepsContainer, starting at 0.
	 */
	private int currentStep;

	private Animation slideOutLeft, slideInLeft, slideOutRight, slideInRight;

	private Runnable scrollToLastStep;

	private Runnable scrollToTop;

	boolean singleVariant;

	/**
	 * Selection callbacks handed to the StepsAdvisor; rebuildSteps also uses them to set step
	 * options and the SKU.
	 */
	ProductOptionsCallbacks selection = new ProductOptionsStepCallbacks(this);

	// wraps a step view with a leading separator
	private View wrapWithSeparator(View step) {
		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		wrapper.addView(layoutInflater.inflate(R.layout.item_custom_step_separator, stepsContainer, false));
		wrapper.addView(step);
		return wrapper;
	}

	/**
	 * Releases each step of the level and drops it from steps, stepOptions, stepValues and
	 * stepViews, then empties the level's list. The key stays in stepsByLevel, which lets goToStep
	 * call this while iterating that map's key set.
	 */
	private void removeLevel(int level) {

		if (stepsByLevel.containsKey(level)) {

			for (OptionStep step : stepsByLevel.get(level)) {
				step.release();

				// remove from step registry
				steps.remove(step);

				// remove from step options
				stepOptions.remove(step);

				// remove from step values
				stepValues.remove(step);

				// remove from step views
				stepViews.remove(step);
			}

			stepsByLevel.get(level).clear();
		}

		// remove from saved scroll positions
		scrollPositions.remove(level);
	}

	/**
	 * A null step is ignored. The level comes from the advisor for index steps.size(): with two
	 * steps registered, getLevel(2) decides. If it differs from currentStep, the container
	 * switches level first and a pending bottom scroll is replaced by a scroll to top. With
	 * attachToLayout false the step is only registered, with no view and no level entry.
	 */
	final void addStep(OptionStep step, boolean attachToLayout) {

		if (step == null) {
			return;
		}

		int stepLevel = stepsAdvisor.getLevel(steps.size());

		// if this is a new level?
		if (currentStep != stepLevel) {

			// switch to the new level
			goToStep(stepLevel);

			// scroll to top
			stepsScroll.removeCallbacks(scrollToLastStep);
			stepsScroll.post(scrollToTop);
		}

		// add the step to registry
		steps.add(step);

		if (attachToLayout) {
			List<OptionStep> stepList = stepsByLevel.get(stepLevel);
			if (stepList == null) {
				stepList = new ArrayList<OptionStep>(5);
				stepsByLevel.put(stepLevel, stepList);
			}
			stepList.add(step);

			// The step is already in stepList but has no stepViews entry yet, so countVisibleSteps
			// counts only earlier steps: the first step of a level gets no separator, the second
			// gets one.
			View stepView = step.createView(stepsContainer);

			// add a separator for steps from second onwards
			if (countVisibleSteps(stepLevel) >= 1) {
				stepView = wrapWithSeparator(stepView);
			}

			stepViews.put(step, stepView);

			stepsContainer.addView(stepView);

			// update shown status
			step.setShown(true);

			// Any pending bottom scroll is replaced, so several steps added quickly cause one
			// scroll, 100 ms after the last.
			stepsScroll.removeCallbacks(scrollToLastStep);
			stepsScroll.postDelayed(scrollToLastStep, 100);
		}
	}

	/**
	 * Counts the level's steps that have a view; steps registered without layout are not counted.
	 */
	private int countVisibleSteps(int stepLevel) {
		int visibleCount = 0;
		List<OptionStep> steps = stepsByLevel.get(stepLevel);
		if (steps != null) {
			for (OptionStep step : steps) {
				if (stepViews.get(step) != null) {
					++visibleCount;
				}
			}
		}
		return visibleCount;
	}

	/**
	 * Going back, empty levels are removed one by one until a level with views, or level 0, is
	 * reached. For example, going back from 2 to 1 with level 1 empty removes level 1 and shows
	 * level 0. Going forward, the old level's scroll offset is saved first.
	 */
	private void goToStep(int level) {

		boolean forward = level > currentStep;

		if (!forward) {
			// remove empty levels on the way back
			int visibleCount = 0;
			while (level > 0) {

				visibleCount = countVisibleSteps(level);
				if (visibleCount == 0) {
					removeLevel(level);
				} else {
					break;
				}
				--level;
			}
		} else {
			scrollPositions.put(currentStep, stepsScroll.getScrollY());
		}

		currentStep = level;

		// animate container
		stepsContainer.startAnimation(forward ? slideOutLeft : slideOutRight);

		// remove all child views
		stepsContainer.removeAllViews();
		// Levels above the target are cleared, so moving forward again needs addStep to build
		// their steps afresh.
		for (Integer curLevel : stepsByLevel.keySet()) {
			if (curLevel > level) {
				removeLevel(curLevel);
			}
		}

		List<OptionStep> steps = stepsByLevel.get(currentStep);

		if (steps != null) {

			for (OptionStep step : steps) {

				View stepView = stepViews.get(step);

				if (stepView != null) {
					stepsContainer.addView(stepView);

					// update shown status
					step.setShown(false);
				}
			}
		}

		// After the scroll view's next layout, the saved offset for the target level is applied
		// once and discarded; the listener removes itself so later layouts don't reset the scroll.
		if (!forward) {
			final int targetLevel = level;

			ViewTreeObserver observer = stepsScroll.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					ViewUtils.removeOnGlobalLayoutListener(stepsScroll, this);

					stepsScroll.scrollTo(0, scrollPositions.get(targetLevel));
					// remove from scroll positions
					scrollPositions.remove(targetLevel);
				}
			});
		}

		// animate container
		stepsContainer.startAnimation(forward ? slideInRight : slideInLeft);
	}

	/**
	 * Skips loading once steps have been built; otherwise hands a new ProductDataLoader to
	 * ViewUtils.runInBackground.
	 */
	private void fetchDataIfNeeded() {
		if (stepsLoading) {
			return;
		}

		ViewUtils.runInBackground(new ProductDataLoader(this));
	}

	/**
	 * Needs product and variants already set by the batch callbacks. Finishes the activity if no
	 * StepsAdvisor exists for the product type. All step state is cleared and the level reset to 0
	 * before the first step is chosen.
	 */
	final void rebuildSteps() {

		ProductType productType = ProductTypeUtils.findProductType(this, product.getId());
		stepsAdvisor = StepsAdvisorFactory.create(productType, selection);

		if (stepsAdvisor == null) {
			logger.d("StepsAdvisor is not defined for product: " + productType.name());
			finish();
			return;
		}

		// set the country view
		updateCountryDropDown();

		// clear the steps list
		steps.clear();

		// clear the step views
		stepViews.clear();

		// clear the step options
		stepOptions.clear();

		// clear the step values
		stepValues.clear();

		// clear the steps by level list
		stepsByLevel.clear();

		// clear the fallback step list
		fallbackSteps.clear();

		// clear the saved scroll positions
		scrollPositions.clear();

		// clear step views
		stepsContainer.removeAllViews();

		// reset current step
		currentStep = 0;

		// With one variant its SKU is selected directly and no step is added.
		if (variants.size() == 1) {
			selection.setSku(variants.get(0).getSku());
		} else {
			OptionStep firstStep = stepsAdvisor.getStep(0);

			// Under the SKIP strategy, a single option first step that has a default option is
			// registered without a view and its default applied, so the user starts at the
			// following step.
			if (SingleOptionStepStrategy.SKIP.equals(getPIOConfig().getSingleOptionStepStrategy())
					&& firstStep instanceof SingleOptionStep) {

				// preselect the default option of a single option step
				Option first = ((SingleOptionStep) firstStep).getDefaultOption();

				if (first != null) {

					addStep(firstStep, false);
					selection.setStepOptions(firstStep, first);

					// If that step is the last one the selection counts, its options already
					// define a variant, so the first variant matching all selected options
					// supplies the SKU.
					if (1 + selection.indexOfStep(firstStep) == selection.getStepCount()) {

						// we have enough options to complete a variant - lets
						// find the matching variant

						List<ProductVariant> filteredVariants = ProductVariant
								.filterProductVariants(variants, selection.getAllOptions());

						if (ViewUtils.isNotEmpty(filteredVariants)) {
							selection.setSku(filteredVariants.get(0).getSku());
						}
					}

				} else {
					addStep(firstStep, true);
				}
			} else {
				addStep(firstStep, true);
			}
		}

		// CartUpdateAction is handed to ViewUtils.runInBackground after every rebuild.
		ViewUtils.runInBackground(new CartUpdateAction(this));
	}

	/**
	 * Does nothing until a country is selected; the down arrow shows only when the config lets the
	 * country be changed.
	 */
	private void updateCountryDropDown() {

		if (getSelectedCountry() != null) {
			countryDropDownText.setText(getResources().getString(R.string.shipping_to_drop_down) + " "
					+ getSelectedCountry().getName().toUpperCase(Locale.getDefault()));

			countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down
					: 0, 0);
		}
	}

	@Override
	public String getScreenName() {
		return "Product Options";
	}

	@Override
	protected void onCountryOrCurrencyChanged() {
		super.onCountryOrCurrencyChanged();

		// Lets onResume load and rebuild the steps for the new country or currency.
		stepsLoading = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// When the screen started with this request code reports success, this screen also returns
		// RESULT_OK and closes.
		if (requestCode == 49153
				&& resultCode == Activity.RESULT_OK) {

			setResult(Activity.RESULT_OK);

			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// At level 0, back leaves the screen with a slide transition; otherwise it returns to the
		// previous level.
		if (currentStep == 0) {
			super.onBackPressed();

			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}

		goToStep(currentStep - 1);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickCancel(View view) {

		// Returns to the configured host activity with FLAG_ACTIVITY_CLEAR_TOP; an empty setting
		// throws instead.
		String hostAppActivity = getPIOConfig().getHostAppActivity();

		if (StringUtils.isNotEmpty(hostAppActivity)) {

			Intent hostAppActivityIntent = new Intent();

			// The host activity belongs to this app, so the component takes this app's package,
			// whatever package the class is declared in.
			hostAppActivityIntent.setComponent(new ComponentName(this, hostAppActivity));

			hostAppActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(hostAppActivityIntent);

		} else {
			throw new RuntimeException(
					"HostAppActivity not set. Set host app activity using PIOConfig.setHostAppActivity().");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_options);

		countryDropDown = (LinearLayout) findViewById(R.id.layout_country_drop_down);
		countryDropDownText = (TextView) findViewById(R.id.textview_country_drop_down);
		stepsContainer = (LinearLayout) findViewById(R.id.linerlayout_steps_container);
		stepsScroll = (ScrollView) findViewById(R.id.scrollview_steps_container);

		slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		// The country row is shown only when the config lists this screen, and it is clickable
		// only when the country can be changed.
		boolean screensWithCountrySelection = ViewUtils.contains(getPIOConfig()
				.getScreensWithCountrySelection(), Screen.PRODUCT_OPTIONS);

		if (screensWithCountrySelection) {
			updateCountryDropDown();
			countryDropDown.setVisibility(View.VISIBLE);
			findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
		} else {
			countryDropDown.setVisibility(View.GONE);
		}
		countryDropDown.setClickable(getPIOConfig().isChangeableCountry());

		cancelButton = findViewById(R.id.view_cancel);
		ViewUtils.setVisible(getPIOConfig().isCancelOptionsButtonVisibile(), cancelButton);

		steps = new ArrayList<OptionStep>(10);
		fallbackSteps = new ArrayList<OptionStep>(2);
		// LinkedHashMap keeps insertion order, so stepsByLevel iterates levels in the order they
		// were first filled.
		stepsByLevel = new LinkedHashMap<Integer, List<OptionStep>>(5);
		stepOptions = new LinkedHashMap<OptionStep, List<Option>>(10);
		stepValues = new LinkedHashMap<OptionStep, String>(5);
		stepViews = new LinkedHashMap<OptionStep, View>(10);
		scrollPositions = new LinkedHashMap<Integer, Integer>(5);

		// on each layout pass - scroll to bottom step
		ViewTreeObserver observer = stepsScroll.getViewTreeObserver();
		// The listener reads scrollToLastStep when it runs, so assigning the runnable below still
		// works, since layout passes happen after onCreate returns.
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				stepsScroll.postDelayed(scrollToLastStep, 100);
			}
		});

		// Scrolls fully down only when the current level's last step is not wholly inside the
		// visible rect and the scroll view is taller than that step, so a step larger than the
		// viewport is not pushed past its top.
		scrollToLastStep = new Runnable() {

			// Reused on each run instead of allocating a new rect.
			Rect r = new Rect();

			@SuppressLint("NewApi")
			@Override
			public void run() {

				List<OptionStep> steps = stepsByLevel.get(currentStep);

				if (ViewUtils.isNotEmpty(steps)) {

					stepsScroll.getDrawingRect(r);

					View view = stepViews.get(steps.get(steps.size() - 1));

					float viewTop = view.getY();
					float viewBottom = viewTop + view.getHeight();

					if ((r.top > viewTop || r.bottom < viewBottom) && stepsScroll.getHeight() > view.getHeight()) {
						stepsScroll.fullScroll(View.FOCUS_DOWN);
					}
				}
			}
		};

		scrollToTop = new Runnable() {
			@Override
			public void run() {
				stepsScroll.scrollTo(0, 0);
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the next load reads its PRODUCT_ID, and clears stepsLoading so
		// onResume reloads.
		setIntent(intent);

		stepsLoading = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hands the current batch to ViewUtils.cancelTask when the screen pauses; onResume may
		// start a new one.
		ViewUtils.cancelTask(session);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (singleVariant) {
			finish();
		} else {
			fetchDataIfNeeded();

			trackScreenView();
		}
	}

	/**
	 * Handed to ViewUtils.runInBackground by fetchDataIfNeeded. Any earlier batch is passed to
	 * cancelTask first. If country and currency fail to load, an error dialog appears only while
	 * the activity is resumed. A missing PRODUCT_ID extra, which defaults to -1, or an unknown
	 * product type finishes the activity. Otherwise both requests are queued on a new batch before
	 * it starts, and productId is kept for the callbacks.
	 */
	static class ProductDataLoader implements Runnable {

		final ActivityProductOptions activity;

		int productId;

		ProductDataLoader(ActivityProductOptions activity){
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.showProgress();
			ViewUtils.cancelTask(activity.session);

			if (!activity.loadCountryAndCurrency()) {
				activity.hideProgress();
				if (activity.isResumed()) {
					DialogUtils.showErrorDialog(activity);
				}
				return;
			}

			productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
			if (productId == -1 || ProductTypeUtils.findProductType(activity, productId) == null) {
				ActivityProductOptions.logger.error("Product ID must be defined for this activity.");
				activity.finish();
				return;
			}
			activity.session = new ProductDataBatch(this, activity);
			ApiRequests.fetchProducts(activity.session, activity, new ProductsCallback(this));
			ApiRequests.fetchProductVariants(productId, activity.session, activity, new VariantsCallback(this));
			activity.session.start();
			activity.hideProgress();
		}

	}

	/**
	 * onSuccess builds steps only when the product was found and variants and options are
	 * non-empty; otherwise it shows an error dialog and stepsLoading stays false. A failed batch
	 * finishes the activity.
	 */
	static class ProductDataBatch extends BatchTask {

		final ProductDataLoader parent;

		ProductDataBatch(ProductDataLoader caller, BatchApiListener listener) {
			super(listener);
			parent = caller;
		}

		@Override
		public void onSuccess() {
			if (parent.activity.product == null ||
					ViewUtils.isEmpty(parent.activity.variants) ||
					ViewUtils.isEmpty(parent.activity.productOptions)) {
				DialogUtils.showErrorDialog(parent.activity);
				ActivityProductOptions.logger.error("Something was not fetched by batch API call.");
				return;
			}

			ActivityProductOptions.logger.info("Data fetched successfully.");
			parent.activity.stepsLoading = true;
			parent.activity.rebuildSteps();
		}

		@Override
		public void onFailure() {
			parent.activity.finish();
		}

	}

	static class ProductsCallback extends ApiCallback <ProductsResponse> {

		final ProductDataLoader parent;

		ProductsCallback(ProductDataLoader caller){
			super();
			parent = caller;
		}

		@Override
		public void onResponse(ProductsResponse response) {
			// Product.findById may not find the product; the title is then left as it is, and the
			// batch's completion handles the missing product.
			parent.activity.product = Product.findById(response.getProducts(), parent.productId);
			if (parent.activity.product != null && parent.activity.getPIOConfig().getScreenVersion() == ScreenVersion.V_2) {
				TextView title = (TextView) parent.activity.findViewById(R.id.textview_screen_title);
				title.setText(parent.activity.product.getName());
			}
		}

	}

	/**
	 * Stores variants and options as received; when exactly one variant exists, it queues a build
	 * info request for that SKU on the same batch.
	 */
	static class VariantsCallback extends ApiCallback<ProductVariantsResponse> {
		final ProductDataLoader parent;

		@Override
		public void onResponse(ProductVariantsResponse response) {

			parent.activity.variants = response.getProductVariants();
			parent.activity.productOptions = response.getProductOptions();

			if (parent.activity.variants == null) {
				return;
			}

			if (parent.activity.variants.size() == 1) {
				ApiRequests.fetchProductBuildInfo(parent.activity.variants.get(0).getSku(), parent.activity.session, parent.activity, new SingleVariantBuildInfoCallback(this));
			}
		}

		VariantsCallback(ProductDataLoader caller) {
			parent = caller;
		}
	}

	static class SingleVariantBuildInfoCallback extends ApiCallback<ProductBuildInfoResponse> {
		final VariantsCallback parent;

		@Override
		public void onResponse(ProductBuildInfoResponse response) {

		}

		SingleVariantBuildInfoCallback(VariantsCallback caller) {
			parent = caller;
		}
	}
}
