package unnamed;

import android.graphics.Bitmap;

/**
 * A decoded bitmap and the sample size it was decoded with: a scale of 2 means every side is half
 * the original.
 */
public class LoadedBitmap {
	private final Bitmap bitmap;
	/**
	 * For example, a 4000x3000 photo decoded at scale 4 is 1000x750.
	 */
	private final int scale;

	public LoadedBitmap(Bitmap bitmap, int scale) {
		this.bitmap = bitmap;
		this.scale = scale;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getScale() {
		return scale;
	}
}
