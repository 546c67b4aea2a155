/*
 * The interface option steps use to read the screen's product data and picked values, and to
 * report picks, the resulting SKU and completion back to the screen.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import java.util.List;

import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

/**
 * What the option steps of the product options screen read from and report to the screen.
 */
public interface ProductOptionsCallbacks {

	int indexOfStep(OptionStep step);

	List<Option> getAllOptions();

	List<Option> getOptionsAt(int index);

	void setStepValue(OptionStep step, String value);

	/**
	 * SelectableOptionStep.select calls this with the chosen value and then rereads getAllOptions.
	 */
	void setStepOptions(OptionStep step, Option... options);

	void setSku(String sku);

	int countStepsUpTo(OptionStep step);

	List<String> getStepValues();

	boolean canResolveRemaining(OptionStep step, Option[] selectableOptions);

	/**
	 * Once getAllOptions reaches this count, select treats the variant as complete and looks up
	 * its SKU.
	 */
	int getStepCount();

	FragmentActivity getActivity();

	Country getCountry();

	void submitResult();

	int getMinStepCount();

	Product getProduct();

	List<ProductVariant> getVariants();

	List<ProductOption> getProductOptions();

	List<ProductBuildOption> getBuildOptions();

	boolean isCouchHintOverlayShown();
}
