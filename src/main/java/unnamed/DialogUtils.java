/*
 * Most alerts go through show, which fills a ConfirmDialog or one of its subclasses on the calling
 * thread and then posts the display to the UI thread. The coasters and layout dialogs skip show
 * and are displayed at once on the caller's thread.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import print.io.R;
import print.io.piopublic.ProductType;

/**
 * Shows the library's alerts. They may be asked for from any thread; they open on the UI thread.
 */
public class DialogUtils {

	/**
	 * The dialog's fields are set before the display is posted, so onCreateDialog reads them once
	 * they are complete. A negativeTextId of 0 gives a dialog with no negative button.
	 */
	private static void show(final FragmentActivity activity, final ConfirmDialog dialog, CharSequence title, CharSequence message, CharSequence positiveText, int negativeTextId) {
		dialog.title = title;
		dialog.message = message;
		dialog.positiveText = positiveText;
		dialog.negativeText = negativeTextId != 0 ? activity.getString(negativeTextId) : null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment tag is the runtime class name, so a retry alert is tagged with the
				// RetryDialog class name.
				dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getName());
			}
		});
	}

	public static void showMessage(FragmentActivity activity, String message) {
		showMessage(activity, message, null);
	}

	public static void showMessage(FragmentActivity activity, String message, MessageDialog.DialogListener listener) {
		showMessageDialog(activity, null, message, listener);
	}

	public static void showMessageWithTitle(FragmentActivity activity, String message, String title) {
		showMessageDialog(activity, title, message, null);
	}

	/**
	 * Message alert with an OK button; the listener hears when it is closed.
	 */
	public static void showMessageDialog(FragmentActivity activity, String title, String message, MessageDialog.DialogListener listener) {
		MessageDialog dialog = new MessageDialog();
		dialog.dialogListener = listener;
		// Passing 0 as the negative id leaves the message alert with only an OK button.
		show(activity, dialog, title, message, activity.getString(R.string.dialog_ok), 0);
	}

	/**
	 * Tells the user that the screen's data could not be loaded.
	 */
	public static void showErrorDialog(FragmentActivity activity) {
		showErrorDialog(activity, null);
	}

	public static void showErrorDialog(FragmentActivity activity, MessageDialog.DialogListener listener) {
		showMessage(activity, activity.getString(R.string.dialog_error_loading), listener);
	}

	/**
	 * Yes/No question.
	 */
	public static void showConfirmDialog(FragmentActivity activity, CharSequence message, ConfirmationCallbacks.OnResultListener listener) {
		showConfirmDialog(activity, message, activity.getString(R.string.dialog_yes), listener);
	}

	public static void showConfirmDialog(FragmentActivity activity, CharSequence message, String positiveText, ConfirmationCallbacks.OnResultListener listener) {
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.listener = listener;
		// No title is set, and the negative button reads no.
		show(activity, dialog, null, message, positiveText, R.string.dialog_no);
	}

	public static void showRetryDialog(FragmentActivity activity, String message, RetryDialog.Listener listener) {
		RetryDialog dialog = new RetryDialog();
		dialog.retryListener = listener;
		show(activity, dialog, null, message, activity.getString(R.string.dialog_retry), R.string.dialog_cancel);
	}

	/**
	 * Asks whether to fill an order that has fewer photos than it takes by duplicating them, or to
	 * add more photos. The user must pick one.
	 */
	public static void showImageCountDialog(FragmentActivity activity, ProductType productType, int quantity, int maxCount, final ImageCountCallbacks.Listener listener) {
		ConfirmDialog dialog = new ConfirmDialog();
		// The dialog cannot be cancelled, so only the two buttons can close it. Otherwise a cancel
		// would arrive as a false result and be treated as add more.
		dialog.setCancelable(false);
		dialog.listener = new ConfirmationCallbacks.OnResultListener() {
			@Override
			public void onResult(ConfirmDialog dialog, boolean duplicate) {
				// The positive button (duplicate) gives true, and the negative button (add more)
				// gives false.
				if (duplicate) {
					listener.onDuplicate();
				}
				else {
					listener.onAddMore();
				}
			}
		};
		// The message string is formatted with quantity and then maxCount as its two arguments.
		show(activity, dialog, null, activity.getString(R.string.dialog_image_count, quantity, maxCount), activity.getString(R.string.dialog_duplicate), R.string.dialog_add_more);
	}

	public static void showCoastersDialog(FragmentActivity activity, CoastersDialog.Callback callback) {
		CoastersDialog dialog = new CoastersDialog();
		dialog.setCallback(callback);
		// Unlike show, this is not posted to the UI thread, so it runs on the caller's thread.
		dialog.show(activity.getSupportFragmentManager(), CoastersDialog.class.getName());
	}

	public static LayoutDialog showLayoutDialog(FragmentActivity activity, LayoutDialog.Listener listener) {
		LayoutDialog dialog = new LayoutDialog();
		dialog.setListener(listener);
		dialog.show(activity.getSupportFragmentManager(), LayoutDialog.class.getName());
		// The dialog is returned so the caller keeps a handle on it.
		return dialog;
	}
}
