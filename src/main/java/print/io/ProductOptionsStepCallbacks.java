/*
 * Runs a step-by-step picker for product options and layouts, keeping all state in maps and lists
 * on the owning activity. Each step's allowed options and chosen value are stored per step.
 * Changing any step first discards every later step, then the steps advisor supplies the next one.
 * Choosing a SKU fetches build info, forwards product id, SKU and build option names to photo
 * selection, and finishes the activity. BuildOptionsCallback either returns one layout straight
 * away or falls back to showing the advisor's first step.
 */
package print.io;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.piopublic.LayoutStepStrategy;
import print.io.piopublic.ProductType;
import print.io.piopublic.SingleOptionStepStrategy;

import unnamed.ActivityLauncher;
import unnamed.AnalyticsDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;
import unnamed.OptionStep;
import unnamed.ProductOptionsCallbacks;
import unnamed.ProductTypeUtils;
import unnamed.SelectableOptionStep;
import unnamed.StringUtils;
import unnamed.ViewUtils;

class ProductOptionsStepCallbacks implements ProductOptionsCallbacks {
	
	final ActivityProductOptions activity;
	
	/**
	 * Scratch list reused by canResolveRemaining: it is cleared at the start of each check, then
	 * filled with chosen, selectable and resolved options.
	 */
	List<Option> options;

	/**
	 * Forwards the result, then tracks analytics only when a product type matches the config and
	 * product id; it relies on selectedSku already being set.
	 */
	void returnResult(ArrayList<String> buildOptionNames) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("PRODUCT_ID", activity.product.getId());
		returnIntent.putExtra("PRODUCT_VARIANT_SKU", activity.selectedSku);
		returnIntent.putExtra("PRODUCT_BUILD_OPTION_NAMES", buildOptionNames);
		ActivityLauncher.forwardToPhotoSelection(activity, returnIntent);
		ProductType productType = ProductTypeUtils.findProductType(activity.getPIOConfig(), activity.product.getId());
		if (productType != null) {
			AnalyticsDispatcher.trackEvent(activity, productType.name(), "SKU Selected", activity.selectedSku);
		}
	}

	/**
	 * Walks backward from the last index down to just after the given step, so lower indices stay
	 * valid while removing. Example: five steps with the step at index 1 removes indices 4, 3 and
	 * 2. If the step is absent, indexOf gives -1 and every step is removed.
	 */
	private void removeStepsAfter(OptionStep step) {
		int count = activity.steps.size() - 1;
		int index = activity.steps.indexOf(step);
		for (int i = count; i > index; i--) {
			OptionStep removedStep = activity.steps.get(i);
			removedStep.release();
			activity.stepOptions.remove(removedStep);
			activity.stepValues.remove(removedStep);
			activity.steps.remove(removedStep);
			activity.stepsContainer.removeView(activity.stepViews.remove(removedStep));
			// Stops at the first level bucket that held the step, so a step is taken out of one
			// level only.
			for (Integer key : activity.stepsByLevel.keySet()) {
				if (activity.stepsByLevel.get(key).remove(removedStep)) {
					break;
				}
			}
		}
	}

	/**
	 * Removes only steps recorded in fallbackSteps, with the same per-step cleanup as
	 * removeStepsAfter, then empties that list.
	 */
	final void removeAllSteps() {
		for (OptionStep removedStep : activity.fallbackSteps) {
			removedStep.release();
			activity.stepOptions.remove(removedStep);
			activity.stepValues.remove(removedStep);
			activity.steps.remove(removedStep);
			activity.stepsContainer.removeView(activity.stepViews.remove(removedStep));
			for (Integer key : activity.stepsByLevel.keySet()) {
				if (activity.stepsByLevel.get(key).remove(removedStep)) {
					break;
				}
			}
		}
		activity.fallbackSteps.clear();
	}

	ProductOptionsStepCallbacks(ActivityProductOptions activity) {
		this.activity = activity;
		options = new ArrayList<>(10);
	}

	@Override
	public int indexOfStep(OptionStep step) {
		return activity.steps.indexOf(step);
	}

	@Override
	public List<Option> getAllOptions() {
		// The capacity assumes about two options per step; the result order follows the
		// stepOptions map's iteration order.
		List<Option> allOptions = new ArrayList<>(2 * activity.stepOptions.size());
		for (List<Option> stepOptions : activity.stepOptions.values()) {
			allOptions.addAll(stepOptions);
		}
		return allOptions;
	}

	@Override
	public List<Option> getOptionsAt(int index) {
		// Returns null when the step at this index has no stored options yet; an index outside the
		// steps list makes List.get throw.
		return activity.stepOptions.get(activity.steps.get(index));
	}

	@Override
	public void setStepValue(OptionStep step, String value) {
		// Later steps depended on the old value, so they are dropped before the new value is
		// stored.
		removeStepsAfter(step);
		activity.stepValues.put(step, value);
		// A product with one variant gets no further steps from here.
		if (activity.variants.size() == 1) {
			return;
		}

		// The next step's index equals the number of stored values. Example: values for two steps
		// give getStep(2). Steps stop growing once build plus option step counts are reached.
		if (activity.steps.size() < activity.stepsAdvisor.getBuildOptionStepCount() + activity.stepsAdvisor.getOptionStepCount()) {
			OptionStep targetStep = activity.stepsAdvisor.getStep(activity.stepValues.size());
			activity.addStep(targetStep, true);
		}
	}

	@Override
	public void setStepOptions(OptionStep step, Option... options) {
		// As in setStepValue, later steps are discarded before the new allowed options are stored.
		removeStepsAfter(step);
		List<Option> allowedOptions = Arrays.asList(options);
		activity.stepOptions.put(step, allowedOptions);
		// Unlike setStepValue, the bound here is the option step count alone.
		if (activity.steps.size() < activity.stepsAdvisor.getOptionStepCount()) {
			OptionStep nextStep = activity.stepsAdvisor.getStep(activity.steps.size());
			// Under SKIP, a selectable next step with a preselected option is added with false
			// instead of true. The method then recurses with that option as its only choice, so
			// consecutive preselected steps are skipped in a chain.
			if (SingleOptionStepStrategy.SKIP.equals(activity.getPIOConfig().getSingleOptionStepStrategy()) && (nextStep instanceof SelectableOptionStep)) {
				Option preselectedOption = ((SelectableOptionStep) nextStep).getPreselectedOption();
				if (preselectedOption != null) {
					activity.addStep(nextStep, false);
					setStepOptions(nextStep, preselectedOption);
					return;
				}
			}
			activity.addStep(nextStep, true);
		}
	}

	@Override
	public void setSku(final String sku) {
		// Stored before the request because returnResult reads selectedSku in the callback.
		activity.selectedSku = sku;
		ApiRequests.fetchProductBuildInfo(sku, null, activity, new ApiCallback<ProductBuildInfoResponse>() {
			@Override
			public void onResponse(ProductBuildInfoResponse response) {
				activity.buildOptions = response.getOptions();

				// Names keep the response's order.
				ArrayList<String> buildOptionNames = new ArrayList<>(response.getOptions().size());
				for (ProductBuildOption buildOption : response.getOptions()) {
					buildOptionNames.add(buildOption.getName());
				}

				returnResult(buildOptionNames);
				activity.finish();
			}
		});
	}

	@Override
	public int countStepsUpTo(OptionStep step) {
		// Counts steps from index 0 through this step that have a view. An absent step gives index
		// -1 and a count of 0.
		int index = activity.steps.indexOf(step);
		int count = 0;
		for (int i = 0; i <= index; i++) {
			if (activity.stepViews.get(activity.steps.get(i)) != null) {
				count += 1;
			}
		}
		return count;
	}

	@Override
	public List<String> getStepValues() {
		// Returns a copy, so callers cannot change the map through it; the order is the map's
		// iteration order.
		return new ArrayList<>(activity.stepValues.values());
	}

	@Override
	public boolean canResolveRemaining(OptionStep step, Option[] selectableOptions) {
		// Example: a step at index 3 of 4 gives 1 + 3 == 4, so the last step resolves trivially.
		boolean isLastStep = 1 + activity.selection.indexOfStep(step) == activity.selection.getStepCount();
		if (isLastStep) {
			return true;
		}

		// With PRESELECT no look-ahead is attempted.
		if (activity.getPIOConfig().getSingleOptionStepStrategy().equals(SingleOptionStepStrategy.PRESELECT)) {
			return false;
		}

		// collect all chosen options and all optional options (e.g., current step options)
		options.clear();
		options.addAll(activity.selection.getAllOptions());
		if (selectableOptions != null) {
			options.addAll(Arrays.asList(selectableOptions));
		}

		// pre-validate all the incoming steps to see if their options can be resolved
		int i = 1 + activity.selection.indexOfStep(step);
		int size = activity.selection.getStepCount() - 1;
		for (; i <= size; i++) {
			OptionStep remainingStep = activity.stepsAdvisor.getStep(i);
			if (!(remainingStep instanceof SelectableOptionStep)) {
				// cannot resolve remaining steps, a step does not have predefined options
				return false;
			}
			Option resolvedOption = ((SelectableOptionStep) remainingStep).resolveOption(options);
			if (resolvedOption == null) {
				// cannot reach a decision, not enough data on the path to solution
				return false;
			}
			// add the proposed remaining option
			options.add(resolvedOption);
		}
		return true;
	}

	@Override
	public int getStepCount() {
		return activity.stepsAdvisor.getOptionStepCount();
	}

	@Override
	public FragmentActivity getActivity() {
		return activity;
	}

	@Override
	public Country getCountry() {
		return activity.getSelectedCountry();
	}

	@Override
	public void submitResult() {
		// Blank values are skipped. Unlike setSku, this path neither tracks analytics nor finishes
		// the activity.
		Iterator<Map.Entry<OptionStep, String>> entrySet = activity.stepValues.entrySet().iterator();
		ArrayList<String> buildOptionNames = new ArrayList<>(activity.stepValues.size());
		while (entrySet.hasNext()) {
			Map.Entry<OptionStep, String> stepValue = entrySet.next();
			if (StringUtils.isNotBlank(stepValue.getValue())) {
				buildOptionNames.add(stepValue.getValue());
			}
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("PRODUCT_ID", activity.product.getId());
		returnIntent.putExtra("PRODUCT_VARIANT_SKU", activity.selectedSku);
		returnIntent.putExtra("PRODUCT_BUILD_OPTION_NAMES", buildOptionNames);
		ActivityLauncher.forwardToPhotoSelection(activity, returnIntent);
	}

	@Override
	public int getMinStepCount() {
		return activity.stepsAdvisor.getBuildOptionStepCount();
	}

	@Override
	public Product getProduct() {
		return activity.product;
	}

	@Override
	public List<ProductVariant> getVariants() {
		return activity.variants;
	}

	@Override
	public List<ProductOption> getProductOptions() {
		return activity.productOptions;
	}

	@Override
	public List<ProductBuildOption> getBuildOptions() {
		return activity.buildOptions;
	}

	@Override
	public boolean isCouchHintOverlayShown() {
		return activity.getPIOConfig().isShownCouchHintOverlay();
	}

	/**
	 * Handles the build-info response that decides whether the layout step is shown or skipped.
	 */
	static class BuildOptionsCallback extends ApiCallback<ProductBuildInfoResponse> {

		final ProductOptionsStepCallbacks selection;

		BuildOptionsCallback(ProductOptionsStepCallbacks selection) {
			super();
			this.selection = selection;
		}

		@Override
		public void onResponse(ProductBuildInfoResponse result) {
			this.selection.activity.buildOptions = result.getOptions();
			ProductType productType = ProductTypeUtils.findProductType(selection.activity.getPIOConfig(), selection.activity.product.getId());
			// The filtered list replaces the fetched one only when non-empty, so filtering alone
			// never empties the options.
			if (selection.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.FILTER_LAYOUTS_UP_TO_PASSED_IMAGES_COUNT) {
				int imageCount = ViewUtils.countItems(selection.activity.getPIOConfig().getImageUris());
				List<ProductBuildOption> filteredOptions = ProductTypeUtils.filterBuildOptions(selection.activity.buildOptions, imageCount, productType);
				if (!ViewUtils.isEmpty(filteredOptions)) {
					selection.activity.buildOptions = filteredOptions;
				}
			}
			// No build options means nothing can be offered, so an error dialog is shown.
			if (selection.activity.buildOptions.size() == 0) {
				DialogUtils.showErrorDialog(selection.activity);
				ActivityProductOptions.logger.d("Failed to fetch product layout templates.");
			} else if (selection.activity.stepsAdvisor.getLevelCount() == 0 || (selection.activity.buildOptions.size() <= 1 && (selection.activity.buildOptions.size() != 1 || selection.activity.stepsAdvisor.getLevelCount() <= 1))) {
				// Only set when there is one variant and one build option.
				if (selection.activity.variants.size() == 1 && selection.activity.buildOptions.size() == 1) {
					selection.activity.singleVariant = true;
				}
				ArrayList<String> choices = new ArrayList<>(1);
				// With zero levels and several options, the first option is returned.
				choices.add(selection.activity.buildOptions.get(0).getName());
				selection.returnResult(choices);
			} else {
				ProductBuildOption matchingOption;
				// Best fit uses the passed image count. SKIP_FOR_SINGLE_PASSED_IMAGE looks for a
				// match only when exactly one image was passed, and other strategies leave the
				// match null.
				if (selection.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_BEST_FIT_TO_PASSED_IMAGES_COUNT) {
					int imageCount = ViewUtils.countItems(selection.activity.getPIOConfig().getImageUris());
					matchingOption = ProductTypeUtils.findBestFitOption(selection.activity.buildOptions, imageCount, productType);
				} else {
					matchingOption = null;
					if (selection.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_FOR_SINGLE_PASSED_IMAGE) {
						int imageCount = ViewUtils.countItems(selection.activity.getPIOConfig().getImageUris());
						if (imageCount == 1) {
							matchingOption = ProductTypeUtils.findBestFitOption(selection.activity.buildOptions, 1, productType);
						}
					}
				}
				if (matchingOption != null) {
					// Here singleVariant depends only on the variant count.
					if (selection.activity.variants.size() == 1) {
						selection.activity.singleVariant = true;
					}
					ArrayList<String> choices = new ArrayList<>(1);
					choices.add(matchingOption.getName());
					selection.returnResult(choices);
					return;
				}
				// With no automatic match, earlier fallback steps are cleared. Step 0 is then
				// recorded as a fallback so a later response can remove it again.
				selection.removeAllSteps();
				OptionStep firstStep = selection.activity.stepsAdvisor.getStep(0);
				selection.activity.fallbackSteps.add(firstStep);
				selection.activity.addStep(firstStep, true);
			}
		}
	}
}
