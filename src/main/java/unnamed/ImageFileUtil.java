package unnamed;

import android.content.Context;

import java.io.File;

import print.io.piopublic.ProductType;

/**
 * Local file paths of downloaded images and of their copies resized for a product.
 */
public class ImageFileUtil {

	public static String getFilePath(Context context, String url) {
		// The name is the URL's hash in hex, so two URLs with equal hashes share one file.
		return new File(context.getCacheDir(), Integer.toHexString(url.hashCode())).getPath();
	}

	public static String getResizedFilePath(String path, int width, int height, ProductType productType) {
		// Size and product type in the suffix give each product size its own copy next to the
		// original.
		return path + "_" + width + "x" + height + "_" + productType;
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}
}
