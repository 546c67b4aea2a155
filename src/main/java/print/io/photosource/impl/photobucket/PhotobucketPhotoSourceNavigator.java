/*
 * Lists Photobucket albums at the navigator's root and shows the photos of one album inside it,
 * paging by offset. The constructor can open the navigator inside the source's default album by
 * pushing that album onto folderPath. Each load creates an AsyncLoadMediaResult and hands
 * Photobucket a listener. It then returns what waitOnResult yields once that listener has called
 * ready(). A 401 or -1 response code logs the user out and reloads the navigator, a failed call
 * that still reports 200 shows a server error message, and any other code shows a short toast.
 */
package print.io.photosource.impl.photobucket;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.List;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;

import unnamed.StringUtils;

class PhotobucketPhotoSourceNavigator extends DefaultPhotoSourceNavigator<PhotobucketPhotoSource> {

    public PhotobucketPhotoSourceNavigator(PhotobucketPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
        super(photoSource, holder);

        // With no default album id the path stays empty, so the first load lists the albums.
        String defaultAlbumId = photoSource.getDefaultAlbumId();
        if (StringUtils.isNotEmpty(defaultAlbumId)) {
            folderPath.add(new PhotobucketAlbum(defaultAlbumId));
        }
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int pageNumber, final int itemsPerPage) {
        if (folder == null) {
            return getAlbums();
        } else {
            // Folders below the root are PhotobucketAlbum objects, made either by the constructor
            // or by getAlbums, which is why the cast holds.
            String albumId = ((PhotobucketAlbum)folder).getId();
            // Example with itemsPerPage 20: page 0 gives offset 0, page 1 gives 20 + 1 = 21 and
            // page 2 gives 40 + 1 = 41.
            int offset = pageNumber * itemsPerPage;
            // pages after the first start one item further
            return getAlbumPhotos(albumId, offset + (pageNumber == 0 ? 0 : 1), itemsPerPage);
        }
    }

    private LoadMediaResult getAlbums() {
        // The listener fills this result and the method returns it only after ready() is called.
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        Photobucket.loadAlbums(activity, new Photobucket.PhotobucketAlbumsLoadCompleteListener() {
            @Override
            public void onComplete(boolean success, int responseCode, List<PhotobucketAlbum> list) {
                if (success) {
                    result.setItems(list);
                } else {
                    switch (responseCode) {
                    // An unauthorized response and the -1 code are both treated as a lost session:
                    // the stored login is dropped and the navigator starts over.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case -1:
                        Photobucket.logout(activity);
                        reloadNavigator();
                        break;
                    // A 200 code arriving with success false means the server answered but the
                    // answer was not usable.
                    case HttpURLConnection.HTTP_OK:
                        result.setMessage(activity.getString(R.string.photobucket_server_error));
                        break;
                    default:
                        // A toast has to be shown on the UI thread, so it is posted through
                        // runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.photobucket_error_loading_albums), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
                // Reached on every branch, success or not, so the wait in waitOnResult ends on
                // every outcome.
                result.ready();
            }
        }, photoSource);
        return result.waitOnResult();
    }

    private LoadMediaResult getAlbumPhotos(String id, int offset, final int itemsPerPage) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();
        Photobucket.loadPhotosForAlbum(activity, id, itemsPerPage, offset, new Photobucket.PhotobucketPhotosLoadCompleteListener() {
            @Override
            public void onComplete(boolean success, int responseCode, List<Photo> list) {
                if (success) {
                    result.setItems(list);
                    // A full page means more may follow. With itemsPerPage 20, 20 photos sets
                    // hasMoreMedia and 13 clears it. A last page of exactly 20 still sets it, and
                    // the next load then comes back empty.
                    result.setHasMoreMedia(list.size() == itemsPerPage);
                } else {
                    switch (responseCode) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case -1:
                        Photobucket.logout(activity);
                        reloadNavigator();
                        break;
                    case HttpURLConnection.HTTP_OK:
                        result.setMessage(activity.getString(R.string.photobucket_server_error));
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.photobucket_error_loading_albums), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
                result.ready();
            }
        }, photoSource);
        return result.waitOnResult();
    }

}
