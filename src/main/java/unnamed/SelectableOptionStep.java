package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.piopublic.SingleOptionStepStrategy;

/**
 * Lets the user pick one value of a product option (size, colour, ...) among those that some
 * variant has together with the values picked in the earlier steps. Each value shows the price of
 * the variants it leads to. The pick that completes a variant passes its SKU on.
 */
public class SelectableOptionStep extends OptionStep {

	protected final ProductOption productOption;

	private View view;

	private Option selectedOption;

	public SelectableOptionStep(ProductOptionsCallbacks callbacks, ProductOption productOption) {
		super(callbacks);
		this.productOption = productOption;
	}

	/**
	 * Variants that have every given option plus this one. The given list is copied, so the
	 * caller's list stays unchanged.
	 */
	private List<ProductVariant> findVariants(List<Option> options, Option option) {
		List<Option> wanted = new ArrayList<Option>(options);
		wanted.add(option);
		return ProductVariant.filterProductVariants(callbacks.getVariants(), wanted);
	}

	/**
	 * The values of this step that some variant has together with the given options.
	 */
	private List<Option> getAvailableOptions(List<Option> options) {
		List<Option> available = new ArrayList<Option>();
		for (Option option : productOption.getOptions()) {
			if (!findVariants(options, option).isEmpty()) {
				available.add(option);
			}
		}
		return available;
	}

	/**
	 * @return the only value of this step that fits the given options, or null when there is none
	 *         or more than one.
	 */
	public Option resolveOption(List<Option> options) {
		List<Option> available = getAvailableOptions(options);
		return available.size() == 1 ? available.get(0) : null;
	}

	/**
	 * @return the only value left for this step by the values picked so far, or null.
	 */
	public Option getPreselectedOption() {
		return resolveOption(callbacks.getAllOptions());
	}

	void select(Option option) {
		selectedOption = option;
		ViewGroup optionsLayout = (ViewGroup) view.findViewById(R.id.layout_step_options);
		for (int i = 0; i < optionsLayout.getChildCount(); i++) {
			// Tags hold the Option objects, so this matches by identity. Only the picked value's
			// row shows as selected.
			optionsLayout.getChildAt(i).setSelected(optionsLayout.getChildAt(i).getTag() == option);
		}
		// Store the pick first so that getAllOptions below includes it.
		callbacks.setStepOptions(this, option);
		List<Option> options = callbacks.getAllOptions();
		// The variant is complete only when every step has a value; then the first matching
		// variant's SKU is passed on. Fewer values, or no matching variant, leave the SKU as it
		// was.
		if (options.size() == callbacks.getStepCount()) {
			List<ProductVariant> variants = ProductVariant.filterProductVariants(callbacks.getVariants(), options);
			if (!variants.isEmpty()) {
				callbacks.setSku(variants.get(0).getSku());
			}
		}
	}

	@Override
	public View createView(ViewGroup parent) {
		LayoutInflater inflater = callbacks.getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.item_option_step, parent, false);
		((TextView) view.findViewById(R.id.textview_step_title)).setText(productOption.getName());
		ViewGroup optionsLayout = (ViewGroup) view.findViewById(R.id.layout_step_options);
		List<Option> picked = callbacks.getAllOptions();
		for (final Option option : getAvailableOptions(picked)) {
			// getAvailableOptions kept only values with at least one variant, so get(0) below
			// always exists.
			List<ProductVariant> variants = findVariants(picked, option);
			ProductVariant cheapest = variants.get(0);
			// The cheapest variant gives the shown price: the plain price when all variants cost
			// the same, else "starting at" the lowest.
			for (ProductVariant variant : variants) {
				// Strictly lower, so among equal prices the first variant listed stays.
				if (variant.getPriceInfo().getPrice() < cheapest.getPriceInfo().getPrice()) {
					cheapest = variant;
				}
			}
			View optionView = inflater.inflate(R.layout.item_step_option, optionsLayout, false);
			// The tag lets select() find this row again.
			optionView.setTag(option);
			((TextView) optionView.findViewById(R.id.textview_option_name)).setText(option.getName());
			((TextView) optionView.findViewById(R.id.textview_option_price)).setText(parent.getContext().getString(
					ProductVariant.haveSamePrice(variants) ? R.string.price_ : R.string.starting_at_,
					cheapest.getPriceInfo().getFormattedPrice()));
			optionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(option);
				}
			});
			optionsLayout.addView(optionView);
		}
		return view;
	}

	/**
	 * With the PRESELECT strategy a newly shown step that has one value left picks it at once; the
	 * user still sees the step and can come back to it.
	 */
	@Override
	public void setShown(boolean shown) {
		final Option option = getPreselectedOption();
		// Preselect only when the step is shown, exactly one value is left, nothing is picked yet
		// and the strategy is PRESELECT.
		if (shown && option != null && selectedOption == null
				&& SingleOptionStepStrategy.PRESELECT == PIO.getRestoredPIOConfig(callbacks.getActivity()).getSingleOptionStepStrategy()) {
			// The pick runs later on the main thread. release() may null the view meanwhile, hence
			// the check.
			view.post(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						select(option);
					}
				}
			});
		}
	}

	@Override
	public void release() {
		view = null;
		// With selectedOption cleared, a later setShown can preselect again.
		selectedOption = null;
	}
}
