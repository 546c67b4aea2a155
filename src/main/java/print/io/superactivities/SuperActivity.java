package print.io.superactivities;

import print.io.ActivitySideMenu;

/**
 * Base of the library's plain screens (photo source logins among them) and of the customize
 * screens.
 */
public abstract class SuperActivity extends ActivitySideMenu {

	@Override
	public String getScreenName() {
		// Each screen reports its own simple class name, e.g. "Dropbox".
		return getClass().getSimpleName();
	}
}
