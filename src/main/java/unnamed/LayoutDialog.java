/*
 * Shows a two-button alert and passes the choice to the listener: the positive button means
 * automatic placement, the negative manual, and cancelling calls onCancelled.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import print.io.R;

/**
 * Asks whether the photos should be placed in the layout automatically or by hand.
 */
public class LayoutDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public interface Listener {
		public void onManualSelected();

		public void onAutoSelected();

		public void onCancelled();
	}


	/**
	 * Must be set before the dialog is answered or cancelled, since both callbacks call it without
	 * a null check.
	 */
	private Listener listener;


	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.layout_dialog_message)
				.setPositiveButton(R.string.layout_dialog_auto, this)
				.setNegativeButton(R.string.layout_dialog_manual, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one counts as manual.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			listener.onAutoSelected();
		} else {
			listener.onManualSelected();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		listener.onCancelled();
	}
}
