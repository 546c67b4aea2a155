/*
 * Represents a Dropbox directory as a grid cell that the generic photo-source adapter can draw.
 * createView inflates the Dropbox grid layout and createViewHolder wraps that view in a holder.
 * The adapter then calls the holder's update with the folder. The holder shows the adapter's
 * folder icon and the folder title, and hides the selection overlay and index badge. The stored
 * path is the folder-metadata URL that the navigator builds, and it is requested again when the
 * folder is opened.
 */
package print.io.photosource.impl.dropbox;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import print.io.R;
import print.io.imageloader.MyImageView;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;

public class DropboxFolder extends Folder {
	
	/**
	 * Holds a full metadata URL, not a bare Dropbox path; onLoadMedia passes it to
	 * Dropbox.asyncGetPath.
	 */
	private String path;
	
	public DropboxFolder(String name, String path) {
		this.title = name;
		this.path = path;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		// Photos use the same layout, so both kinds of cell share one view structure.
		return inflater.inflate(R.layout.grid_item_photosource_dropbox, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view,
			DefaultPhotoSourceAdapter<?> adapter) {
		return new DropboxFolderViewHolder(view, adapter);
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	static class DropboxFolderViewHolder implements DefaultPhotoSourceAdapter.ItemViewHolder {
		
		private MyImageView imageViewImage;
		private TextView textViewDropboxFolderName;
		private View viewOverlay;
		private TextView textViewImageIndex;
		private Drawable folderDrawable;

		public DropboxFolderViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
			// Read once per holder and reused on every update.
			this.folderDrawable = adapter.getFolderDrawable();
			this.imageViewImage = (MyImageView) view.findViewById(R.id.imageview_image);
			this.textViewDropboxFolderName = (TextView) view.findViewById(R.id.textview_dropbox_folder_name);
			this.viewOverlay = view.findViewById(R.id.overlay_translucent);
			this.textViewImageIndex = (TextView) view.findViewById(R.id.textview_image_index);
		}
		
		@Override
		public boolean canUpdate(Item item) {
			return item instanceof DropboxFolder;
		}

		@Override
		public void update(Item item) {
			DropboxFolder dropboxFolder = (DropboxFolder) item;
			// CENTER draws the folder icon at its own size instead of scaling it to the cell.
			imageViewImage.setScaleType(ScaleType.CENTER);
			imageViewImage.setImageDrawable(folderDrawable);
			textViewDropboxFolderName.setText(dropboxFolder.title);
			// The overlay and badge exist in the shared layout for selected photos, so they are
			// hidden here.
			viewOverlay.setVisibility(View.INVISIBLE);
			textViewImageIndex.setVisibility(View.INVISIBLE);
		}
	
	}
	
}
