/*
 * Backs a list or grid of square thumbnails with the photos the caller adds, loading each through
 * ImageLoaderUtils. It marks as selected the thumbnail whose image URL equals that of the photo in
 * the design's selected layer.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.imageloader.MyImageView;

/**
 * Thumbnails of photos for the strip under a design. The photo in the design's selected layer is
 * shown selected.
 */
public class PhotoAdapter<T extends GenericPhoto> extends BaseAdapter {

	private final Context context;

	private final CustomizeProduct design;

	/**
	 * getItems returns this list as is. addPhoto and clear do not notify the adapter, so the
	 * caller must call notifyDataSetChanged.
	 */
	private final List<T> items = new ArrayList<T>();

	private final int size;


	public PhotoAdapter(Context context, CustomizeProduct design) {
		this.context = context;
		this.design = design;
		this.size = context.getResources().getDimensionPixelSize(R.dimen.customize_photo_size);
	}


	public void addPhoto(T photo) {
		items.add(photo);
	}

	public void clear() {
		items.clear();
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyImageView view = (MyImageView) convertView;
		// Recycled views keep their setup; only a new view gets its size, crop and padding of one
		// sixteenth of the side, e.g. 6 px for a 96 px thumbnail.
		if(view == null) {
			view = new MyImageView(context, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setBackgroundResource(R.drawable.selector_customize_photo);
			int padding = size / 16;
			view.setPadding(padding, padding, padding, padding);
		}
		T photo = items.get(position);
		Layer selected = design.getSelectedLayer();
		view.setSelected(selected != null && selected.hasPhoto() && selected.getContainer().photoData.getImageUrl().equals(photo.getImageUrl()));
		// The thumbnail URL is used when it is not empty, else the full image. A recycled view
		// that is given a new address ignores the result of its earlier load.
		ImageLoaderUtils.load(context, StringUtils.isNotEmpty(photo.getThumbnailUrl()) ? photo.getThumbnailUrl() : photo.getImageUrl(), view, R.drawable.placeholder_photo, size, null);
		return view;
	}
}
