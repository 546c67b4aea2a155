package print.io;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.piopublic.LayoutStepStrategy;
import print.io.piopublic.ProductType;

import unnamed.ApiCallback;
import unnamed.DialogUtils;
import unnamed.OptionStep;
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
    public void onResponse(ProductBuildInfoResponse result) {
        this.this$1.activity.buildOptions = result.getOptions();
        ProductType productType = ProductTypeUtils.findProductType(this$1.activity.getPIOConfig(), this$1.activity.product.getId());
        if (this$1.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.FILTER_LAYOUTS_UP_TO_PASSED_IMAGES_COUNT) {
            int imageCount = ViewUtils.countItems(this$1.activity.getPIOConfig().getImageUris());
            List<ProductBuildOption> filteredOptions = ProductTypeUtils.filterBuildOptions(this$1.activity.buildOptions, imageCount, productType);
            // The filter result is used only when it is non-empty. Otherwise every option is kept,
            // so filtering can never leave zero layouts.
            if (!ViewUtils.isEmpty(filteredOptions)) {
                this$1.activity.buildOptions = filteredOptions;
            }
        }
        if (this$1.activity.buildOptions.size() == 0) {
            DialogUtils.showErrorDialog(this$1.activity);
            ActivityProductOptions.logger.d("Failed to fetch product layout templates.");
        } else if (this$1.activity.stepsAdvisor.getLevelCount() == 0 || (this$1.activity.buildOptions.size() <= 1 && (this$1.activity.buildOptions.size() != 1 || this$1.activity.stepsAdvisor.getLevelCount() <= 1))) {
            // Only one variant and one layout means the user has nothing to pick.
            if (this$1.activity.variants.size() == 1 && this$1.activity.buildOptions.size() == 1) {
                this$1.activity.singleVariant = true;
            }
            ArrayList<String> choices = new ArrayList(1);
            choices.add(((ProductBuildOption) this$1.activity.buildOptions.get(0)).getName());
            this$1.returnResult(choices);
        } else {
            ProductBuildOption matchingOption;
            if (this$1.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_BEST_FIT_TO_PASSED_IMAGES_COUNT) {
                int imageCount = ViewUtils.countItems(this$1.activity.getPIOConfig().getImageUris());
                matchingOption = ProductTypeUtils.findBestFitOption(this$1.activity.buildOptions, imageCount, productType);
            } else {
                matchingOption = null;
                if (this$1.activity.getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.SKIP_FOR_SINGLE_PASSED_IMAGE) {
                    int imageCount = ViewUtils.countItems(this$1.activity.getPIOConfig().getImageUris());
                    if (imageCount == 1) {
                        matchingOption = ProductTypeUtils.findBestFitOption(this$1.activity.buildOptions, 1, productType);
                    }
                }
            }
            // A best-fit layout found by the strategy skips the layout step just like a single
            // option.
            if (matchingOption != null) {
                if (this$1.activity.variants.size() == 1) {
                    this$1.activity.singleVariant = true;
                }
                ArrayList<String> choices = new ArrayList(1);
                choices.add(matchingOption.getName());
                this$1.returnResult(choices);
                return;
            }
            // Otherwise the layout step becomes the first visible step. It is also recorded in
            // fallbackSteps.
            this$1.removeAllSteps();
            OptionStep firstStep = this$1.activity.stepsAdvisor.getStep(0);
            this$1.activity.fallbackSteps.add(firstStep);
            this$1.activity.addStep(firstStep, true);
        }
    }
}
