package print.io;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * What the screen tests share: the stand-in services on this machine, a valid config, waiting for
 * background work, and following the screens the SDK opens.
 */
public class TestSupport {

    private static StubServer server;

    /** Starts the stand-in services once and points the SDK's hosts at them. */
    public static synchronized StubServer server() throws Exception {
        // Started once per JVM. The property then points every later test in the run at this
        // server.
        if (server == null) {
            server = StubServer.start();
            System.setProperty("print.io.hosts", server.baseUrl());
        }
        return server;
    }

    public static PIOConfig config() throws Exception {
        server();
        PIOConfig config = new PIOConfig();
        config.setRecipeID("recipe-1");
        config.setHostAppActivity(FragmentActivity.class.getName());
        return config;
    }

    /** Sets the config as a host does and returns the host activity. */
    public static Activity host(PIOConfig config) throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PIO.setConfig(host, config);
        return host;
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 30 ms, about 9 seconds. On timeout it returns without failing, so
        // callers assert the condition afterwards.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        // Idles once more, even when the condition held at once, so work queued by the last answer
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // Every start is recorded in one list for the whole app, so older starts are passed over;
        // a start from background work may come a little later.
        ShadowActivity shadow = shadowOf(from);
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            // Each getNext call takes a start off the list. A start of another class is dropped,
            // not kept for a later call. Starts for a result are searched first.
            for (ShadowActivity.IntentForResult forResult; intent[0] == null && (forResult = shadow.getNextStartedActivityForResult()) != null;) {
                intent[0] = expected.getName().equals(forResult.intent.getComponent().getClassName()) ? forResult.intent : null;
            }
            for (Intent started; intent[0] == null && (started = shadow.getNextStartedActivity()) != null;) {
                intent[0] = expected.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return intent[0] != null;
        });
        assertNotNull(expected.getSimpleName() + " was not started", intent[0]);
        // The cast holds because the intent's component class equals expected.
        return (T) Robolectric.buildActivity(expected, intent[0]).setup().get();
    }
}
