/*
 * An event that carries the name of a viewed screen, with a copy constructor that also copies the
 * base id and timestamp.
 */
package print.io.analytics;

public class ScreenViewEvent extends BaseEvent {
	private String screenName;
	
	public ScreenViewEvent() {
	}

	public ScreenViewEvent(ScreenViewEvent event) {
		super(event);
		screenName = event.screenName;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
}
