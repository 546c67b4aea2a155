/*
 * Album item that also carries a string id, set and read through a plain setter and getter.
 */
package print.io.photosource.impl.flickr;

import print.io.photosource.defaultgenericimpl.items.Album;

/**
 * Model class for Flickr album.
 * 
 */
@SuppressWarnings("serial")
class FlickrAlbum extends Album {

    protected String id;

    public FlickrAlbum() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
