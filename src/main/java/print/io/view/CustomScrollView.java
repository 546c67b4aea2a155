/*
 * A ScrollView subclass that forwards every scroll-position change to one optional listener, after
 * the platform's own handling has run.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that reports its scroll changes to a listener.
 */
public class CustomScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedListener scrollViewChangedListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewChangedListener(OnScrollChangedListener listener) {
		scrollViewChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass handles the scroll before the listener sees the new position; with no
		// listener set, nothing more happens.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewChangedListener != null) {
			scrollViewChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
