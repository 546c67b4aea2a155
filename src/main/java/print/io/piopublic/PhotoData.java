/*
 * Describes one photo by its image and thumbnail URLs, its width and height, and whether the image
 * URL is publicly accessible. The size and that flag can be changed after construction.
 */
package print.io.piopublic;

import java.util.List;

public class PhotoData {
	private String imageUrl;
	private String thumbnailUrl;
	private int width;
	private int height;
	private boolean imageUrlPubliclyAccessible;

	public PhotoData(String imageUrl, String thumbnailUrl, int width, int height, boolean imageUrlPubliclyAccessible) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
		this.imageUrlPubliclyAccessible = imageUrlPubliclyAccessible;
	}

	/**
	 * Searches in list order and returns the first photo whose image URL equals the given one, or
	 * null if none does. T keeps the caller's subclass type. Each photo must have a non-null image
	 * URL, because equals is called on it.
	 */
	public static <T extends PhotoData> T findByImageUrl(List<T> photos, String imageUrl) {
		for (T photo : photos) {
			if (photo.getImageUrl().equals(imageUrl)) {
				return photo;
			}
		}
		return null;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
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

	public boolean isImageUrlPubliclyAccessible() {
		return imageUrlPubliclyAccessible;
	}

	public void setImageUrlPubliclyAccessible(boolean imageUrlPubliclyAccessible) {
		this.imageUrlPubliclyAccessible = imageUrlPubliclyAccessible;
	}
}
