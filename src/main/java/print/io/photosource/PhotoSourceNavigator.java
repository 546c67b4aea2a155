package print.io.photosource;

import android.view.ViewGroup;

/**
 * Browses one photo source inside the select-photos screen and reports picks to its holder.
 */
public interface PhotoSourceNavigator<T extends PhotoSource> {

	/**
	 * The default navigator creates its adapter here, so updateSelectedPhotos must not run before
	 * this.
	 */
	void showPreview(ViewGroup container);

	/**
	 * The default navigator only sets isPaused.
	 */
	void pause();

	void resume();

	boolean hasPrintableMedia();

	/**
	 * Marks the shown photos as the holder's selection now says.
	 */
	void updateSelectedPhotos();

	/**
	 * @return true when the navigator went up a level, false when it is at its top.
	 */
	boolean onNavigateBack();

	void selectionButtonOnClick();

}
