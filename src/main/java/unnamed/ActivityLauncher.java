package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import print.io.ActivitySelectPhotos;
import print.io.PIO;
import print.io.PIOConfig;
import print.io.R;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;

/**
 * Opens the SDK's screens: the first one from PIOActivity, the create and options flows, and the
 * way back to the host app.
 */
public class ActivityLauncher {

	/**
	 * The first screen opens for a result with request code 49153: the jump-to screen (flagged
	 * DIRECT_JUMP), else the details screen of the host's product, else the start screen.
	 */
	public static void launch(Activity activity) {
		PIOConfig config = PIO.getRestoredPIOConfig(activity);
		ScreenVersion screenVersion = config.getScreenVersion();
		Intent intent = new Intent(activity, getStartScreenClass(screenVersion));
		// The jump-to screen wins over the host's product; -1 means no product was given.
		if (config.getJumpToScreen() != null) {
			intent.setClass(activity, config.getJumpToScreen().getScreenClass(screenVersion));
			intent.putExtra("DIRECT_JUMP", true);
		} else if (config.getProductIdFromApp() != -1) {
			intent.setClass(activity, Screen.PRODUCT_DETAILS.getScreenClass(screenVersion));
			intent.putExtra("PRODUCT_ID", config.getProductIdFromApp());
		}
		activity.startActivityForResult(intent, 49153);
	}

	public static Class<? extends Activity> getStartScreenClass(ScreenVersion screenVersion) {
		return Screen.PRODUCTS.getScreenClass(screenVersion);
	}

	/**
	 * Opens photo selection for the product and SKU in the intent's extras.
	 */
	public static void launchCreate(Activity activity, Intent intent) {
		// Goes through launchOptions, so it also opens for result with request code 49153 and the
		// same slide transition.
		intent.setClass(activity, ActivitySelectPhotos.class);
		launchOptions(activity, intent);
	}

	/**
	 * Goes on from the options screen to photo selection with the chosen product and SKU. The
	 * options screen closes, so the result of the flow goes to the screen that opened it.
	 */
	public static void forwardToPhotoSelection(Activity activity, Intent intent) {
		intent.setClass(activity, ActivitySelectPhotos.class);
		// The result of photo selection goes to whoever opened this activity. Android refuses this
		// flag with startActivityForResult, so plain startActivity is used.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void launchOptions(Activity activity, Intent intent) {
		activity.startActivityForResult(intent, 49153);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Brings the host activity back to the top, closing every SDK screen above it.
	 */
	public static void returnToHostApp(Context context) {
		String hostAppActivity = PIO.getRestoredPIOConfig(context).getHostAppActivity();
		// Null or empty host activity fails at once instead of starting an unnamed component.
		if (StringUtils.isEmpty(hostAppActivity)) {
			throw new RuntimeException("HostAppActivity not set. Set host app activity using PIOConfig.setHostAppActivity().");
		}
		Intent intent = new Intent();
		intent.setClassName(context, hostAppActivity);
		// When the host activity is already in the task, the screens above it are finished and the
		// existing instance gets the intent through onNewIntent instead of being created again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
}
