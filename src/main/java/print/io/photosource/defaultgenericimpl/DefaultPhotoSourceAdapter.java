/*
 * Gives item view holders the shared pieces they bind with: the context, the source used for image
 * loading, the minimum bitmap side, the resolution check and the folder drawable. It reads the
 * navigator's list directly, so after changing that list the navigator only needs
 * notifyDataSetChanged.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;

/**
 * Grid adapter over a navigator's items; each item makes its own view and view holder, and a
 * recycled view is reused only when its holder can show the item.
 */
public class DefaultPhotoSourceAdapter<T extends PhotoSource> extends BaseAdapter {

	/**
	 * canUpdate tells getView whether a recycled cell made for one item kind can show another.
	 */
	public interface ItemViewHolder {
		boolean canUpdate(Item item);

		void update(Item item);
	}

	private Context context;
	private T photoSource;
	private PhotoSourceNavigatorHolder holder;
	/**
	 * The navigator's own list, not a copy.
	 */
	private List<Item> items;
	/**
	 * The smallest bitmap side handed to the image loader; the navigator passes the grid cell
	 * size.
	 */
	private int minBitmapDim;
	private LayoutInflater inflater;
	/**
	 * Loaded once per adapter and handed out by getFolderDrawable.
	 */
	private Drawable folderDrawable;

	public DefaultPhotoSourceAdapter(Context context, T photoSource, PhotoSourceNavigatorHolder holder, List<Item> items, int minBitmapDim) {
		this.context = context;
		this.photoSource = photoSource;
		this.holder = holder;
		this.items = items;
		this.minBitmapDim = minBitmapDim;
		this.inflater = LayoutInflater.from(context);
		this.folderDrawable = context.getResources().getDrawable(R.drawable.icon_photosource_folder);
	}

	public Context getContext() {
		return context;
	}

	public T getPhotoSource() {
		return photoSource;
	}

	public int getMinBitmapDim() {
		return minBitmapDim;
	}

	public boolean hasResolutionWarning(Photo photo) {
		return holder.hasResolutionWarning(photo.getWidth(), photo.getHeight());
	}

	public Drawable getFolderDrawable() {
		return folderDrawable;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a different item after a reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);
		View view = convertView;
		// A recycled view is rebuilt when its holder is of another kind, for example a Photo
		// holder offered a Folder. The new holder is stored as the tag so that the next recycle
		// can test it.
		if (view == null || !((ItemViewHolder) view.getTag()).canUpdate(item)) {
			view = item.createView(inflater, parent);
			view.setTag(item.createViewHolder(view, this));
		}
		((ItemViewHolder) view.getTag()).update(item);
		return view;
	}

}
