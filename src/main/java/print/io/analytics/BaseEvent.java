/*
 * Common state for analytics events: an anonymous id and a creation time in epoch milliseconds,
 * which the copy constructor carries over unchanged.
 */
package print.io.analytics;

public abstract class BaseEvent {
	private String anonymousId;
	private long timestamp;

	public BaseEvent() {
		timestamp = System.currentTimeMillis();
	}

	public BaseEvent(BaseEvent event) {
		timestamp = event.timestamp;
		anonymousId = event.anonymousId;
	}
		
	public String getAnonymousId() {
		return anonymousId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setAnonymousId(String anonymousId) {
		this.anonymousId = anonymousId;
	}
}
