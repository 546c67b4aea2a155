package print.io.photosource.defaultgenericimpl;

import java.util.List;

import print.io.photosource.defaultgenericimpl.items.Item;

/**
 * A page of items loaded at once; more media follows only where a subclass says so.
 */
public class DefaultLoadMediaResult implements DefaultPhotoSourceNavigator.LoadMediaResult {

	protected List<? extends Item> items;
	protected boolean hasMoreMedia;
	protected String message;

	/**
	 * hasMoreMedia stays false and the message null unless a subclass sets them. Null items are
	 * allowed.
	 */
	public DefaultLoadMediaResult(List<? extends Item> items) {
		this.items = items;
	}

	@Override
	public List<? extends Item> getItems() {
		return items;
	}

	@Override
	public boolean hasMoreMedia() {
		return hasMoreMedia;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
