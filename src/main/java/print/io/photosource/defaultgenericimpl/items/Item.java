package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

/**
 * One cell of a navigator's grid; it makes its own view and the holder that binds it.
 */
public abstract class Item {

	public abstract View createView(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Gets a view made by createView. The holder binds this item and any later item its canUpdate
	 * accepts.
	 */
	public abstract DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter);

}
