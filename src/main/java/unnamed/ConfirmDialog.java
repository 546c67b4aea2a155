package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert with a message, an optional title, a positive button and, when negativeText is set, a
 * negative button. The answer goes to the listener once; a cancel counts as the negative answer.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Set by the caller before show. A null title leaves the alert without one, and a null
	 * negativeText leaves out the negative button.
	 */
	CharSequence title;
	CharSequence message;
	CharSequence positiveText;
	CharSequence negativeText;
	ConfirmationCallbacks.OnResultListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveText, this);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one, so the negative button too, gives false.
		onResult(which == DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel, such as the back key, reports false, the same as the negative button.
		onResult(false);
	}

	/**
	 * Does nothing when no listener was set.
	 */
	void onResult(boolean result) {
		if (listener != null) {
			listener.onResult(this, result);
		}
	}
}
