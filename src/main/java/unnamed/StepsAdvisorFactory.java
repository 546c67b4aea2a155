package unnamed;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.ProductOption;
import print.io.piopublic.ProductType;

/**
 * Builds the option steps of a product: one step per product option, in the order the service
 * lists them.
 */
public class StepsAdvisorFactory {

	/**
	 * @return null for the product types that go to photo selection without the options screen.
	 */
	public static StepsAdvisor create(ProductType productType, ProductOptionsCallbacks callbacks) {
		// Photo-source product types get no steps, so callers must handle the null.
		if (ProductTypeUtils.requiresPhotoSources(productType)) {
			return null;
		}
		List<OptionStep> steps = new ArrayList<OptionStep>();
		for (ProductOption productOption : callbacks.getProductOptions()) {
			// An option with exactly one value gets a SingleOptionStep; an option with zero or
			// several values gets a selectable step.
			steps.add(productOption.getOptions().size() == 1
					? new SingleOptionStep(callbacks, productOption)
					: new SelectableOptionStep(callbacks, productOption));
		}
		return new StepsAdvisor(steps);
	}
}
