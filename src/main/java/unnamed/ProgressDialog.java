/*
 * A bare progress dialog whose only visible part is a default spinner, because the title is
 * dropped and the window background is transparent.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * Untitled dialog holding only a spinning progress bar on a transparent window.
 */
public class ProgressDialog extends Dialog {
	public ProgressDialog(Context context, boolean fullscreen) {
		super(context);
		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (fullscreen) {
			// Hides the status bar while the dialog shows.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
