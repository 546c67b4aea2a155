package print.io.imageloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that the image loader fills; the base of the library's image views.
 */
public class MyImageView extends ImageView {
	/**
	 * Only the XML-inflation constructors exist, so this view cannot be made from a Context alone.
	 */
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
