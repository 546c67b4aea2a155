package unnamed;

import android.os.Bundle;

import print.io.PIOConfig;

/**
 * Signs an e-mail address up with the print service to hear when a coming-soon product can be
 * ordered. Sent in the background; nothing is reported back.
 */
public class EmailSender {

	public static void send(final PIOConfig config, final int productId, final String email) {
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				Bundle form = new Bundle();
				form.putString("email", email);
				// The product id goes into the path and the address into the form's email field.
				// The answer is ignored.
				ApiClient.postForm(UrlBuilder.getServiceUrl(config, "products/" + productId + "/notify"), form);
			}
		});
	}
}
