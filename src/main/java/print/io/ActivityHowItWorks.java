/*
 * Displays the how-it-works layout; the back button and system back both close it with a slide
 * animation, and each resume records a screen view.
 */
package print.io;

import android.os.Bundle;
import android.view.View;

public class ActivityHowItWorks extends ActivitySideMenu {

	@Override
	public String getScreenName() {
		return "How It Works";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_how_it_works);
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}

}
