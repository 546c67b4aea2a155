/*
 * Static about screen: its layout is set once on creation, and each resume reports a screen view
 * under the ABOUT screen name.
 */
package print.io;

import android.os.Bundle;

import print.io.analytics.EventConstants;

public class ActivityAbout extends ActivitySideMenu {

	@Override
	public String getScreenName() {
		return EventConstants.Screens.ABOUT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}
}
