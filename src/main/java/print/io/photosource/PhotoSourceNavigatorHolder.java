package print.io.photosource;

import android.support.v4.app.FragmentActivity;

import java.util.List;

import print.io.piopublic.PhotoData;

/**
 * The screen a navigator runs in: it keeps the selection and shows dialogs and the select-all
 * button.
 */
public interface PhotoSourceNavigatorHolder {

	/**
	 * The default navigator picks NONE when no photos are shown, DESELECT_ALL when all shown
	 * photos are selected, and SELECT_ALL otherwise.
	 */
	enum SelectionButtonMode {
		SELECT_ALL, DESELECT_ALL, NONE
	}

	FragmentActivity getActivity();

	void showInformationDialog(String message);

	void showProgressDialog();

	void dismissProgressDialog();

	/**
	 * @return the 0-based position of the photo in the selection, or -1 when it was not taken.
	 */
	int onPhotoSelected(PhotoData photoData);

	/**
	 * The image URL identifies the photo in the selection.
	 */
	void onPhotoUnselected(String imageUrl);

	void setSelectionButtonMode(SelectionButtonMode mode);

	boolean isMaxPhotosSelected();

	void onPreviewChanged();

	/**
	 * Called with the photo's pixel width and height.
	 */
	boolean hasResolutionWarning(int width, int height);

	List<PhotoData> getSelectedPhotos();

}
