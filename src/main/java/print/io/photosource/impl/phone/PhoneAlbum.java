package print.io.photosource.impl.phone;

import print.io.photosource.defaultgenericimpl.items.Album;

/**
 * A gallery bucket; its cover is the file of one of its images.
 */
class PhoneAlbum extends Album {

	private final String id;

	public PhoneAlbum(final String id, final String title, final String thumbnailUrl) {
		super(thumbnailUrl, title);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Adds one to the count shown on the album's cell.
	 */
	public void incPhotosCount() {
		photosCount++;
	}

}
