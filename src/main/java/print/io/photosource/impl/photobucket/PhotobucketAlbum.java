/*
 * An album from the Photobucket API. It carries the remote album id needed to request the album's
 * photos, and sets its title, thumbnail url and image count into fields inherited from Album.
 */
package print.io.photosource.impl.photobucket;

import print.io.photosource.defaultgenericimpl.items.Album;

class PhotobucketAlbum extends Album {
	
	private String id;
	
	public PhotobucketAlbum(final String id) {
		this.id = id;
	}
	
	public PhotobucketAlbum(final String id, final String title, final String thumbnailUrl, final int imageCount) {
		this.id = id;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.photosCount = imageCount;
	}

	public String getId() {
		return id;
	}
	
}
