package print.io.analytics;

/**
 * Event recorded for a user action: a category, the action, an optional label and an optional
 * value.
 */
public class ActionEvent extends BaseEvent {
	private String category;
	private String action;
	private String label;
	/**
	 * A Double rather than a double, so a missing value stays null instead of becoming 0.
	 */
	private Double value;

	public ActionEvent() {
	}

	/**
	 * Copy constructor. It copies the base fields and all action fields.
	 */
	public ActionEvent(ActionEvent event) {
		// The copied fields are Strings and a Double, which are immutable, so later changes to one
		// event's action fields never affect the other.
		super(event);
		category = event.category;
		action = event.action;
		label = event.label;
		value = event.value;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	public Double getValue() {
		return value;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
