package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import print.io.R;

/**
 * Full screen pages of the product images, opened at a given image. A tap on an image closes it;
 * on closing the callback gets the image shown last.
 */
public class ImageGalleryDialog extends DialogFragment {

	public interface Callback {
		void onSelected(int position);
	}

	private final List<String> urls;

	private final int position;

	private Callback callback;

	private ViewPager pager;

	public ImageGalleryDialog(List<String> urls, int position) {
		this.urls = urls;
		this.position = position;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Loads the images again, for those downloaded since the dialog opened.
	 */
	public void refresh() {
		// Before the view exists there is nothing to refresh; onCreateView loads the images
		// anyway.
		if (pager != null) {
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen black theme without a title bar.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_image_gallery, container, false);
		pager = (ViewPager) view.findViewById(R.id.viewpager_gallery);
		pager.setAdapter(new ProductImageAdapter(getActivity(), urls, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any tap on a page closes the dialog, and onDismiss then reports that page.
				dismiss();
			}
		}));
		// Set after the adapter, because the pager can only move to a page it has.
		pager.setCurrentItem(position);
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			// The pager is read after dismissal; it is set once the view has been created.
			callback.onSelected(pager.getCurrentItem());
		}
	}
}
