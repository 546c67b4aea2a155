package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import print.io.beans.GenericPhoto;

/**
 * Local files of the photos in a design: the downloaded originals and the thumbnails cut from them.
 */
public class ImageFiles {

	public static final String ORIGINALS_DIR = "PIO_LayoutImagesOriginal";


	public static String getFileName(GenericPhoto photo) {
		// Hash of the image URL in hex; URLs with equal hashes share one file.
		return Integer.toHexString(photo.getImageUrl().hashCode());
	}

	public static String getOriginalPath(Context context, GenericPhoto photo) {
		// Under the app's external files directory, which is removed with the app.
		return new File(context.getExternalFilesDir(ORIGINALS_DIR), getFileName(photo)).getPath();
	}

	/**
	 * A null path counts as missing.
	 */
	public static boolean thumbnailExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Writes the bitmap as a new PNG file and returns its path.
	 */
	public static String saveThumbnail(Context context, Bitmap bitmap) throws IOException {
		// A random name, so every call writes a new file; older thumbnails are not removed here.
		File file = new File(context.getExternalFilesDir("PIO_Thumbnails"), UUID.randomUUID() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG, so quality 100 is ignored and the thumbnail keeps every pixel.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file.getPath();
	}
}
