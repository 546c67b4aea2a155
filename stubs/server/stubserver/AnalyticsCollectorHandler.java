package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the analytics collector that GoogleAnalyticsTracker sends its Measurement Protocol
 * hits to. Each hit posted to /collect is kept, as its fields, in arrival order.
 */
public class AnalyticsCollectorHandler implements StubServer.Service {

	public final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

	@Override
	public StubServer.Reply handle(StubServer.Request request) {
		if(!request.path.equals("/collect"))
			return new StubServer.Reply(404, "text/plain", new byte[0]);
		hits.add(request.params);
		// The body is empty here, while Google's collector answers with a one-pixel GIF.
		return new StubServer.Reply(200, "image/gif", new byte[0]);
	}
}
