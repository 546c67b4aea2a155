/*
 * Represents a Dropbox image file as a grid cell holding its full-size URL, thumbnail URL and file
 * name. The view holder takes the photo source, context and minimum bitmap size from the adapter
 * when it is built. On each update it passes the thumbnail URL and these values to
 * ImageLoaderUtils.load and shows the file name. It marks selection with a translucent overlay and
 * a one-based position badge.
 */
package print.io.photosource.impl.dropbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import print.io.R;
import print.io.imageloader.MyImageView;
import print.io.photosource.PhotoSource;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.ImageLoaderUtils;

public class DropboxPhoto extends Photo {
	
	/**
	 * Only the last segment of the Dropbox path, shown as the cell caption.
	 */
	private String fileName;
	
	public DropboxPhoto(String imageUrl, String thumbnailUrl, String fileName) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.fileName = fileName;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.grid_item_photosource_dropbox, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view,
			DefaultPhotoSourceAdapter<?> adapter) {
		return new DropboxPhotoViewHolder(view, adapter);
	}
	
	static class DropboxPhotoViewHolder implements DefaultPhotoSourceAdapter.ItemViewHolder {
		
		private PhotoSource photoSource;
		private Context context;
		private int minBitmapDim;
		private MyImageView imageViewImage;
		private TextView textViewDropboxFolderName;
		private View viewOverlay;
		private TextView textViewImageIndex;

		public DropboxPhotoViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
			// Kept so that each update can hand them to ImageLoaderUtils.load without asking the
			// adapter again.
			this.photoSource = adapter.getPhotoSource();
			this.context = adapter.getContext();
			this.minBitmapDim = adapter.getMinBitmapDim();
			this.imageViewImage = (MyImageView) view.findViewById(R.id.imageview_image);
			this.textViewDropboxFolderName = (TextView) view.findViewById(R.id.textview_dropbox_folder_name);
			this.viewOverlay = view.findViewById(R.id.overlay_translucent);
			this.textViewImageIndex = (TextView) view.findViewById(R.id.textview_image_index);
		}
		
		@Override
		public boolean canUpdate(Item item) {
			return item instanceof DropboxPhoto;
		}

		@Override
		public void update(Item item) {
			DropboxPhoto dropboxPhoto = (DropboxPhoto) item;
			// Loads thumbnailUrl rather than imageUrl, so the grid fetches the size=m thumbnail
			// rendition instead of the full file.
			ImageLoaderUtils.load(photoSource, context, dropboxPhoto.thumbnailUrl, imageViewImage, R.drawable.placeholder_featured, minBitmapDim, null);
			textViewDropboxFolderName.setText(dropboxPhoto.fileName);
			if (dropboxPhoto.isSelected()) {
				viewOverlay.setVisibility(View.VISIBLE);
				textViewImageIndex.setVisibility(View.VISIBLE);
				// getIndexOfPhoto is shifted by one for display, so index 0 shows as "1" and index
				// 2 as "3".
				textViewImageIndex.setText(String.valueOf(dropboxPhoto.getIndexOfPhoto() + 1));
			} else {
				// Both branches set the overlay and badge visibility, so no state is left over
				// from an earlier update of this holder.
				viewOverlay.setVisibility(View.INVISIBLE);
				textViewImageIndex.setVisibility(View.INVISIBLE);
			}
		}
	
	}
	
}
