package print.io;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.piopublic.LayoutStepStrategy;
import print.io.piopublic.ProductType;

import unnamed.ApiCallback;
import unnamed.DialogUtils;
import unnamed.ProductStep;
import unnamed.ProductTypeUtils;
import unnamed.ViewUtils;

/**
 * Handles the build options response. Depending on the options and the layout step strategy, it
 * either auto-chooses a layout or shows the first step.
 */
class ActivityProductOptions$1$1 extends ApiCallback<ProductBuildInfoResponse> {

    final ActivityProductOptions$1 this$1;

    ActivityProductOptions$1$1(ActivityProductOptions$1 selection) {
        super();
        this.this$1 = selection;
    }

    @Override
    public void onSuccess(ProductBuildInfoResponse result) {
        this.this$1.this$0.buildOptions = result.getOptions();
        ProductType productType = ProductTypeUtils.getProductType(this$1.this$0.getPIOConfig(), this$1.this$0.product.getId());
        if (this$1.this$0.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.FILTER_LAYOUTS_UP_TO_PASSED_IMAGES_COUNT) {
            int imageCount = ViewUtils.countItems(this$1.this$0.getPIOConfig().getImageUris());
            List<ProductBuildOption> filteredOptions = ProductTypeUtils.filterBuildOptions(this$1.this$0.buildOptions, imageCount, productType);
            // The filter result is used only when it is non-empty. Otherwise every option is kept,
            // so filtering can never leave zero layouts.
            if (!ViewUtils.isEmpty(filteredOptions)) {
                this$1.this$0.buildOptions = filteredOptions;
            }
        }
        if (this$1.this$0.buildOptions.size() == 0) {
            DialogUtils.showLoadError(this$1.this$0);
            logger.d("Failed to fetch product layout templates.");
        } else if (this$1.this$0.stepsAdvisor.getLevelCount() == 0 || (this$1.this$0.buildOptions.size() <= 1 && (this$1.this$0.buildOptions.size() != 1 || this$1.this$0.stepsAdvisor.getLevelCount() <= 1))) {
            // Only one variant and one layout means the user has nothing to pick.
            if (this$1.this$0.variants.size() == 1 && this$1.this$0.buildOptions.size() == 1) {
                this$1.this$0.singleVariant = true;
            }
            List<String> choices = new ArrayList(1);
            choices.add(((ProductBuildOption) this$1.this$0.buildOptions.get(0)).getName());
            ActivityProductOptions$1.access$100(this$1, choices);
        } else {
            ProductBuildOption matchingOption;
            if (this$1.this$0.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_BEST_FIT_TO_PASSED_IMAGES_COUNT) {
                int imageCount = ViewUtils.countItems(this$1.this$0.getPIOConfig().getImageUris());
                matchingOption = ProductTypeUtils.findBestFitOption(this$1.this$0.buildOptions, imageCount, productType);
            } else {
                matchingOption = null;
                if (this$1.this$0.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_FOR_SINGLE_PASSED_IMAGE) {
                    int imageCount = ViewUtils.countItems(this$1.this$0.getPIOConfig().getImageUris());
                    if (imageCount == 1) {
                        matchingOption = ProductTypeUtils.findBestFitOption(this$1.this$0.buildOptions, 1, productType);
                    }
                }
            }
            // A best-fit layout found by the strategy skips the layout step just like a single
            // option.
            if (matchingOption != null) {
                if (this$1.this$0.variants.size() == 1) {
                    this$1.this$0.singleVariant = true;
                }
                List<String> choices = new ArrayList(1);
                choices.add(matchingOption.getName());
                ActivityProductOptions$1.access$100(this$1, choices);
                return;
            }
            // Otherwise the layout step becomes the first visible step. It is also recorded in
            // fallbackSteps.
            this$1.removeAllSteps();
            ProductStep firstStep = this$1.this$0.stepsAdvisor.getStepAt(0);
            this$1.this$0.fallbackSteps.add(firstStep);
            this$1.this$0.addStep(firstStep, true);
        }
    }
}
