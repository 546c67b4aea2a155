/*
 * A folder cell that shows a cover thumbnail, a title and an optional photo count. AlbumViewHolder
 * binds these fields to the album layout, and the adapter keeps the holder as the cell's tag for
 * reuse by later albums.
 */
package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import print.io.R;
import print.io.imageloader.MyImageView;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

import unnamed.ImageLoaderUtils;

public class Album extends Folder {

	/**
	 * Null means there is no cover, and the cell then keeps the folder icon as its placeholder.
	 */
	protected String thumbnailUrl;
	/**
	 * Zero or less hides the count line.
	 */
	protected int photosCount;

	public Album() {
	}

	/**
	 * photosCount stays 0 until setPhotosCount, so the count line is hidden.
	 */
	public Album(String thumbnailUrl, String title) {
		this.thumbnailUrl = thumbnailUrl;
		this.title = title;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.grid_item_photosource_album, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
		return new AlbumViewHolder(view, adapter);
	}

	static class AlbumViewHolder implements DefaultPhotoSourceAdapter.ItemViewHolder {

		private DefaultPhotoSourceAdapter<?> adapter;
		private MyImageView imageViewImage;
		private TextView textViewTitle;
		private TextView textViewCount;

		AlbumViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
			this.adapter = adapter;
			this.imageViewImage = (MyImageView) view.findViewById(R.id.imageview_image);
			this.textViewTitle = (TextView) view.findViewById(R.id.textview_album_title);
			this.textViewCount = (TextView) view.findViewById(R.id.textview_album_count);
		}

		@Override
		public boolean canUpdate(Item item) {
			// Any album or album subclass can reuse this cell; other items need a new view.
			return item instanceof Album;
		}

		@Override
		public void update(Item item) {
			Album album = (Album) item;
			// Albums without a cover, such as a whole photostream, show the folder drawable.
			int placeholderId = album.thumbnailUrl == null ? R.drawable.icon_photosource_folder : R.drawable.placeholder_featured;
			// The cell size is passed as the smallest bitmap side, and the source is passed so
			// that it can open the download.
			ImageLoaderUtils.load(adapter.getPhotoSource(), adapter.getContext(), album.thumbnailUrl, imageViewImage, placeholderId, adapter.getMinBitmapDim(), null);
			textViewTitle.setText(album.title);
			// For example, 0 photos hides the line, and 12 shows the plural string filled with 12.
			textViewCount.setVisibility(album.photosCount > 0 ? View.VISIBLE : View.GONE);
			// The count is passed twice: once to choose the plural form and once to fill it in.
			textViewCount.setText(adapter.getContext().getResources().getQuantityString(R.plurals.images, album.photosCount, album.photosCount));
		}

	}

}
