/*
 * Shows the source's title, user name and password fields, and login and cancel buttons. The login
 * button passes the typed values to attemptLogin via ViewUtils.runInBackground, then posts back to
 * the button's view to dismiss and report. Cancelling by the button or by the dialog itself
 * reaches onCancel.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import print.io.R;

import unnamed.ViewUtils;

/**
 * User name and password login for a photo source. The attempt runs off the UI thread; its result
 * closes the dialog.
 */
public class DialogPhotoSourceLogin extends DialogFragment {

	public interface DialogPhotoSourceLoginCallback {
		/**
		 * May block; true means the login worked.
		 */
		boolean attemptLogin(String username, String password);

		void onLoginComplete(boolean result, String message);

		void onCancel();
	}

	private String title;
	private DialogPhotoSourceLoginCallback callback;

	public DialogPhotoSourceLogin(String title, DialogPhotoSourceLoginCallback callback) {
		this.title = title;
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_photosource_login, container, false);
		((TextView) root.findViewById(R.id.dialog_title)).setText(title);
		final EditText username = (EditText) root.findViewById(R.id.edittext_username);
		final EditText password = (EditText) root.findViewById(R.id.edittext_password);
		root.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				// Disabled so that a second tap cannot start another attempt; the dialog is
				// dismissed afterwards, so the button is never enabled again.
				button.setEnabled(false);
				// The text is read here, before the work leaves this thread.
				final String user = username.getText().toString();
				final String pass = password.getText().toString();
				ViewUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						final boolean result = callback.attemptLogin(user, pass);
						// Posting through the button brings the result back to the view's thread
						// for dismiss and the callback.
						button.post(new Runnable() {
							@Override
							public void run() {
								// Only a failure gets a message, and it names the source by its
								// title.
								String message = result ? null : getString(R.string.failed_to_login_to_photo_source, title);
								dismiss();
								callback.onLoginComplete(result, message);
							}
						});
					}
				});
			}
		});
		root.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				dismiss();
				callback.onCancel();
			}
		});
		return root;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog itself, for example by a back press, also reaches the callback.
		super.onCancel(dialog);
		callback.onCancel();
	}

}
