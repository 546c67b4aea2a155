/*
 * An option list adapter that inflates one row per build option, reuses recycled rows, and fills
 * each row with a photo-count label and an icon. It marks the row at the selected index as
 * selected. The selected index, padding and space mode are fixed at construction, and the adapter
 * offers no way to change them afterwards.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.imageloader.MyImageView;

/**
 * The layouts a design can take, each with its icon and how many photos it holds: per space when
 * the product has several spaces (a layout is then chosen for the pages), else in all.
 */
public class ProductOptionAdapter extends BaseAdapter {

	private final Context context;

	private final List<ProductBuildOption> options;

	private final int selectedPosition;

	private final int padding;

	private final boolean multipleSpaces;


	public ProductOptionAdapter(Context context, List<ProductBuildOption> options, int selectedPosition, int paddingDp, boolean multipleSpaces) {
		this.context = context;
		this.options = options;
		this.selectedPosition = selectedPosition;
		// Padding arrives in dp and is turned into pixels once; for example, 8 dp at density 2.0
		// becomes 16 px.
		this.padding = ViewUtils.dpToPx(context, paddingDp);
		this.multipleSpaces = multipleSpaces;
	}


	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public ProductBuildOption getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_product_option, parent, false);
			// Padding is set only on newly inflated rows, since a recycled row already carries it.
			view.setPadding(padding, padding, padding, padding);
		}
		ProductBuildOption option = options.get(position);
		// With several spaces, the first space's image-layer count is the one shown.
		int photos = multipleSpaces ? option.getSpaceResponses().get(0).getImageLayersCount() : option.getImageLayersCount();
		((TextView) view.findViewById(R.id.textview_option_name)).setText(context.getResources().getQuantityString(R.plurals.Photos, photos, photos));
		MyImageView icon = (MyImageView) view.findViewById(R.id.imageview_option_icon);
		ImageLoaderUtils.load(context, option.getImageUrl(), icon, R.drawable.placeholder_layout, 0, null);
		// Selection is set on every bind, so a recycled row that showed the selected option is
		// reset.
		view.setSelected(position == selectedPosition);
		return view;
	}
}
