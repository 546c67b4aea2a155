package unnamed;

import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;

/**
 * A step for a product option that has a single value.
 */
public class SingleOptionStep extends SelectableOptionStep {

	public SingleOptionStep(ProductOptionsCallbacks callbacks, ProductOption productOption) {
		super(callbacks, productOption);
	}

	/**
	 * The option's first value. The factory builds this step only for options with exactly one
	 * value.
	 */
	public Option getDefaultOption() {
		return productOption.getOptions().get(0);
	}
}
