/*
 * Hides an activity's status bar by setting the fullscreen flag, with that flag as mask.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtils {

	public static void hideStatusBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
