/*
 * A photo cell holding the image and thumbnail URLs, the pixel size and the photo's place in the
 * holder's selection, which the navigator sets through setIndexOfPhoto. PhotoViewHolder loads the
 * thumbnail and, from that state, shows the selection overlay, a 1-based number and the resolution
 * warning.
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

public class Photo extends Item {

	protected String imageUrl;
	protected String thumbnailUrl;
	/**
	 * Pixel size, 0 unless given; passed to the holder's resolution check.
	 */
	protected int width;
	protected int height;
	/**
	 * -1 means not selected; isSelected reads only this field.
	 */
	private int indexOfPhoto = -1;

	public Photo() {
	}

	/**
	 * Width and height stay 0 with this constructor.
	 */
	public Photo(String imageUrl, String thumbnailUrl) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public Photo(String imageUrl, String thumbnailUrl, int width, int height) {
		this(imageUrl, thumbnailUrl);
		this.width = width;
		this.height = height;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isSelected() {
		return indexOfPhoto != -1;
	}

	/**
	 * @return the 0-based position in the selection, or -1 when not selected.
	 */
	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.grid_item_photosource_photo, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
		return new PhotoViewHolder(view, adapter);
	}

	static class PhotoViewHolder implements DefaultPhotoSourceAdapter.ItemViewHolder {

		private DefaultPhotoSourceAdapter<?> adapter;
		private MyImageView imageViewImage;
		private View viewOverlay;
		private TextView textViewImageIndex;
		private View viewResolutionWarning;

		PhotoViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter) {
			this.adapter = adapter;
			this.imageViewImage = (MyImageView) view.findViewById(R.id.imageview_image);
			this.viewOverlay = view.findViewById(R.id.overlay_translucent);
			this.textViewImageIndex = (TextView) view.findViewById(R.id.textview_image_index);
			this.viewResolutionWarning = view.findViewById(R.id.imageview_resolution_warning);
		}

		@Override
		public boolean canUpdate(Item item) {
			// Any photo can reuse a photo cell.
			return item instanceof Photo;
		}

		@Override
		public void update(Item item) {
			Photo photo = (Photo) item;
			// The thumbnail, not the full image, is loaded, with the cell size as the smallest
			// bitmap side.
			ImageLoaderUtils.load(adapter.getPhotoSource(), adapter.getContext(), photo.thumbnailUrl, imageViewImage, R.drawable.placeholder_featured, adapter.getMinBitmapDim(), null);
			// INVISIBLE keeps the overlay and number in the layout, so the cell does not shift
			// when selection toggles.
			int visibility = photo.isSelected() ? View.VISIBLE : View.INVISIBLE;
			viewOverlay.setVisibility(visibility);
			textViewImageIndex.setVisibility(visibility);
			// The 0-based index is shown 1-based, so index 0 shows 1; an unselected photo reads 0
			// but stays hidden.
			textViewImageIndex.setText(String.valueOf(photo.indexOfPhoto + 1));
			// Shown when the holder flags the photo's width and height, which are 0 if never set.
			viewResolutionWarning.setVisibility(adapter.hasResolutionWarning(photo) ? View.VISIBLE : View.GONE);
		}

	}

}
