/*
 * Builds the grid cell for going back up a level while browsing Dropbox. It reuses the folder
 * cell's layout and puts a back icon and label in it.
 */
package print.io.photosource.impl.dropbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import print.io.R;
import print.io.photosource.defaultgenericimpl.items.BackItem;

/**
 * The back cell in the layout of the Dropbox folder and photo cells.
 */
class DropboxBackItem extends BackItem {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		// Passing false leaves attaching the view to the caller, so the parent only supplies the
		// layout params.
		View view = inflater.inflate(R.layout.grid_item_photosource_dropbox, parent, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview_image);
		// With CENTER the icon is drawn unscaled in the middle of the cell.
		imageView.setScaleType(ScaleType.CENTER);
		imageView.setImageResource(R.drawable.icon_photosource_back);
		((TextView) view.findViewById(R.id.textview_dropbox_folder_name)).setText(R.string.back);
		return view;
	}

}
