/*
 * Picasa album folder that also carries the album id used to request its photo feed.
 */
package print.io.photosource.impl.picasa;

import print.io.photosource.defaultgenericimpl.items.Album;

class PicasaAlbum extends Album {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
