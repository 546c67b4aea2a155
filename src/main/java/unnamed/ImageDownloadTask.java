/*
 * Runs as a cancellable task that makes sure an image file exists at path, downloading it only
 * when absent, then writes a PNG copy fitting width by height to the path
 * ImageFileUtil.getResizedFilePath builds. The listener first receives the task so its owner can
 * cancel it. Afterwards it hears success or failure with the product type, unless the task was
 * cancelled meanwhile. download can also be used on its own.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import print.io.photosource.PhotoSource;
import print.io.piopublic.ProductType;

/**
 * Downloads an image to a file and writes a copy that fits in width by height next to it (see
 * ImageFileUtil.getResizedFilePath), then tells the listener.
 */
public class ImageDownloadTask extends PendingTask {

	public interface Listener {
		public PendingTask getPendingTask();

		public void setPendingTask(PendingTask task);

		public void onDownloadFailed(ProductType productType);

		public void onDownloaded(ProductType productType);
	}


	private final Context context;

	private final Listener listener;

	private final ProductType productType;

	private final int width;

	private final String path;

	private final int height;

	private final String url;


	public ImageDownloadTask(Context context, Listener listener, PhotoLoader photoLoader, ProductType productType, int width, String path, int height, String url) {
		this.context = context;
		this.listener = listener;
		this.productType = productType;
		this.width = width;
		this.path = path;
		this.height = height;
		this.url = url;
	}


	/**
	 * Copies the image at url (web address, content:// or file:// URI, or file path) to target.
	 * Web images of a photo source are fetched over its connection.
	 *
	 * @return false when it could not be read or written
	 */
	public static boolean download(Context context, PhotoSource source, String url, File target) {
		try {
			InputStream in = ImageLoader.open(source, context, url);
			// Writing to a .part file and renaming it at the end means target only appears once
			// fully written, so the existence check in run never takes a half-written file for a
			// finished one.
			File temp = new File(target.getPath() + ".part");
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for(int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			return temp.renameTo(target);
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void run() {
		listener.setPendingTask(this);
		File file = new File(path);
		// An existing file skips the download, and resizing runs only when the file is there.
		boolean success = (file.exists() || download(context, null, url, file)) && resize(file);
		if(!isCancelled()) {
			if(success) {
				listener.onDownloaded(productType);
			} else {
				listener.onDownloadFailed(productType);
			}
		}
	}

	private boolean resize(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		// Doubles the sample size while the halved image would still cover both width and height:
		// a 4000x3000 image for 800x600 stops at 4 and decodes to 1000x750.
		while(options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if(bitmap == null) {
			return false;
		}
		// Scale is capped at 1, so small images are never enlarged; continuing the example, 0.8
		// gives 800x600, and each side keeps at least one pixel.
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		try {
			OutputStream out = new FileOutputStream(ImageFileUtil.getResizedFilePath(path, width, height, productType));
			try {
				resized.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
