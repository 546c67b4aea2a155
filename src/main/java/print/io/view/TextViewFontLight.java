package print.io.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} drawn in the light sans-serif font.
 */
public class TextViewFontLight extends TextView {

	public TextViewFontLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after the XML attributes are applied, so it overrides any typeface given there.
		setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
}
