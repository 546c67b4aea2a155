/*
 * Static quality guarantee screen: its layout is set once on creation, and each resume reports a
 * screen view under the QUALITY_GUARANTEE name.
 */
package print.io;

import android.os.Bundle;

import print.io.analytics.EventConstants;

public class ActivityQualityGuarantee extends ActivitySideMenu {

	@Override
	public String getScreenName() {
		return EventConstants.Screens.QUALITY_GUARANTEE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quality_guarantee);
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}
}
