package print.io.photosource.defaultgenericimpl.items;

/**
 * An item that opens to a list of its own items.
 */
public abstract class Folder extends Item {

	/**
	 * Set by subclasses or setTitle. Album shows it as the cell caption.
	 */
	protected String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
