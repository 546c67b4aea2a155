/*
 * A two-item list dialog for choosing the coasters layout, which reports the choice to the
 * callback set through setCallback.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import print.io.PublicConstants.CoastersTypes;
import print.io.R;

/**
 * Asks whether the coasters repeat one design or show four different ones.
 */
public class CoastersDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public interface Callback {
		/**
		 * @param productCoastersType one of PublicConstants.CoastersTypes
		 */
		void onSelected(int productCoastersType);
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.coasters_dialog_title)
				.setItems(new CharSequence[] { getString(R.string.coasters_1_duplicated), getString(R.string.coasters_4_different) }, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Index 0 is the first list entry (one design duplicated), and every other index means
		// four different designs. The callback must be set before the user can click, because it
		// is called without a null check.
		callback.onSelected(which == 0 ? CoastersTypes.COASTERS_1_DUPLICATED : CoastersTypes.COASTERS_4_DIFFERENT);
	}
}
