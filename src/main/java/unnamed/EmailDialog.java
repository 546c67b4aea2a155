package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import print.io.R;

/**
 * Asks for an e-mail address. It stays open after the address is sent to the callback; the
 * caller dismisses it.
 */
public class EmailDialog extends BaseDialogFragment {

	public interface Callback {
		void onEmailEntered(String email);
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_email, container, false);
		final EditText emailText = (EditText) view.findViewById(R.id.edittext_email);
		view.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is trimmed but not checked, so an empty entry arrives as an empty
				// string. The callback must be set before Send is pressed.
				callback.onEmailEntered(emailText.getText().toString().trim());
			}
		});
		return view;
	}
}
