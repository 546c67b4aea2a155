package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import print.io.beans.GenericPhoto;
import print.io.photosource.PhotoSource;

/**
 * Copies the originals of photos into a folder, one file per photo (see ImageFiles), fetching web
 * photos through the source they came from.
 */
public class PhotoDownloader {

	private final Context context;

	private final File folder;

	private final List<PhotoSource> sources;

	private DownloadListener listener;

	private volatile boolean stopped;


	public PhotoDownloader(Context context, File folder, List<PhotoSource> sources) {
		this.context = context;
		this.folder = folder;
		this.sources = sources;
	}


	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches the photos in the background, in order; a photo already in the folder is not
	 * fetched again. The listener hears about each photo until stop is called.
	 */
	public void download(List<GenericPhoto> photos) {
		// Resetting the flag lets a stopped downloader run again. A stop called before this has no
		// effect on the new run.
		stopped = false;
		// The list is copied, so changes the caller makes later do not affect the run.
		final List<GenericPhoto> toFetch = new ArrayList<GenericPhoto>(photos);
		// The listener must be set first. start is called on the caller's thread, and the
		// per-photo and finish calls come from the worker thread.
		listener.start();
		ImageTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean failed = false;
				for(GenericPhoto photo : toFetch) {
					if(stopped) {
						break;
					}
					File file = new File(folder, ImageFiles.getFileName(photo));
					boolean success = file.exists() || ImageDownloadTask.download(context, findSource(sources, photo), photo.getImageUrl(), file);
					failed |= !success;
					// After stop, photos are no longer reported, but finish still follows with the
					// failures so far.
					if(!stopped) {
						listener.onDownloaded(photo, success);
					}
				}
				listener.finish(failed);
			}
		});
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * The source among the given ones (may be null) that the photo came from, null for none.
	 */
	static PhotoSource findSource(List<PhotoSource> sources, GenericPhoto photo) {
		if(sources != null) {
			for(PhotoSource source : sources) {
				// The first source whose service id matches wins.
				if(source.getServiceId() == photo.getPhotoSourceId()) {
					return source;
				}
			}
		}
		return null;
	}
}
