/*
 * The back cell reuses the album layout with a fixed back icon, a label and a hidden count, all
 * set once when the view is made, so its holder has nothing to bind.
 */
package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import print.io.R;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

/**
 * First cell inside a folder; picking it goes up one level.
 */
public class BackItem extends Item {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.grid_item_photosource_album, parent, false);
		((ImageView) view.findViewById(R.id.imageview_image)).setImageResource(R.drawable.icon_photosource_back);
		((TextView) view.findViewById(R.id.textview_album_title)).setText(R.string.back);
		view.findViewById(R.id.textview_album_count).setVisibility(View.GONE);
		return view;
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
		// Any back item may reuse this view since all look alike; update does nothing because the
		// content never changes.
		return new DefaultPhotoSourceAdapter.ItemViewHolder() {
			@Override
			public boolean canUpdate(Item item) {
				return item instanceof BackItem;
			}

			@Override
			public void update(Item item) {
			}
		};
	}

}
