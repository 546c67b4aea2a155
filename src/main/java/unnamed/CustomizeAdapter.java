package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;
import print.io.piopublic.ProductType;

/**
 * Rows of a list product: one per space, with the photo cut to its frame over the layout's art, the
 * space's quantity with minus and plus (their clicks go to the screen's onClickMinus and
 * onClickPlus) and a remove button.
 */
public class CustomizeAdapter extends BaseAdapter {

	/**
	 * Hears which row's remove button was pressed; the adapter does not drop the space itself.
	 */
	public interface PositionListener {
		public void onRemove(int position);
	}

	/**
	 * The views of one row and the space they show.
	 */
	public static class ViewPair {
		/**
		 * The photo, sized as every photo thumbnail is cut.
		 */
		public final View measureView;

		/**
		 * The frame holding the photo and the layout's art.
		 */
		public final View contentView;

		private final View view;

		private final Layer photoLayer;

		private final Layer designLayer;

		private final Space space;

		public ViewPair(View view, Layer photoLayer, Layer designLayer, Space space) {
			this.view = view;
			this.photoLayer = photoLayer;
			this.designLayer = designLayer;
			this.space = space;
			measureView = view.findViewById(R.id.imageview_item_photo);
			contentView = view.findViewById(R.id.layout_item_frame);
		}

		/**
		 * @param scale view pixels per template unit, for the size the art is loaded at
		 */
		void bind(float scale) {
			// Background art is preferred; the overlay is used only when the background address is
			// empty.
			String art = StringUtils.isNotEmpty(designLayer.getBackgroundImageUrl()) ? designLayer.getBackgroundImageUrl() : designLayer.getOverlayImageUrl();
			// An empty address goes to the loader as null. The art is loaded at the layer's
			// shorter side in view pixels, e.g. 400 units at scale 0.5 gives 200.
			ImageLoaderUtils.load(view.getContext(), StringUtils.isEmpty(art) ? null : art, (ImageView) view.findViewById(R.id.imageview_item_design), 0, Math.round(Math.min(designLayer.getWidth(), designLayer.getHeight()) * scale), null);
			// When a photo has no thumbnail file, the image view is left empty.
			String thumbnail = photoLayer.hasPhoto() ? photoLayer.getContainer().photoData.getLocalThumbnailUrl() : null;
			((ImageView) measureView).setImageBitmap(ImageFiles.thumbnailExists(thumbnail) ? BitmapFactory.decodeFile(thumbnail) : null);
			((TextView) view.findViewById(R.id.textview_item_quantity)).setText(String.valueOf(space.getQuantity()));
		}
	}


	private final Context context;

	private final PositionListener listener;

	private final CustomizeProduct customizeProduct;

	/**
	 * Pixel sizes of the photo and of its frame, the same for every row.
	 */
	private final int itemWidth, itemHeight, frameWidth, frameHeight;

	private final float scale;


	public CustomizeAdapter(Context context, PositionListener listener, ProductType productType, CustomizeProduct customizeProduct, int itemWidth, int itemHeight, int frameWidth, int frameHeight, float scale) {
		this.context = context;
		this.listener = listener;
		this.customizeProduct = customizeProduct;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.scale = scale;
	}


	/**
	 * Number of different photos in the list.
	 */
	public int getItemCount() {
		// Same as getCount: one row per space.
		return getCount();
	}

	@Override
	public int getCount() {
		return customizeProduct.getSpaces().size();
	}

	@Override
	public Space getItem(int position) {
		return customizeProduct.getSpaces().get(position);
	}

	/**
	 * Positions double as ids, so the ids of later rows shift when a space is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Sizes are set only on a freshly inflated view. Recycled views keep the sizes they got
		// then, so every row shares one size.
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_customize_list, parent, false);
			view.findViewById(R.id.layout_item_frame).getLayoutParams().width = frameWidth;
			view.findViewById(R.id.layout_item_frame).getLayoutParams().height = frameHeight;
			view.findViewById(R.id.imageview_item_photo).getLayoutParams().width = itemWidth;
			view.findViewById(R.id.imageview_item_photo).getLayoutParams().height = itemHeight;
		}
		Space space = getItem(position);
		// Layer 0 is the design and layer 1 the photo; a space with fewer than two layers throws
		// here.
		new ViewPair(view, space.getLayers().get(1), space.getLayers().get(0), space).bind(scale);
		// A new listener is set on every bind, so a recycled row reports the position it shows
		// now.
		view.findViewById(R.id.imageview_item_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRemove(position);
			}
		});
		return view;
	}
}
