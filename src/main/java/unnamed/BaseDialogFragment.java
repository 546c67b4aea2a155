package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment whose layout draws its own title, so the window has none.
 */
public class BaseDialogFragment extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme; only the title is removed.
		setStyle(STYLE_NO_TITLE, 0);
	}
}
