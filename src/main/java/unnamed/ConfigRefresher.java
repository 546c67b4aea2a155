package unnamed;

import android.content.Context;

import print.io.PIOConfig;

/**
 * Stores the config after a screen changed it (country, currency, promo codes), so a restored
 * process gets the changed config back.
 */
public class ConfigRefresher {

	/**
	 * Saves the config object as a whole; call again after each later change.
	 */
	public static void refresh(Context context, PIOConfig config) {
		ConfigStore.saveConfig(context, config);
	}
}
