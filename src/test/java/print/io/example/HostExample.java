/*
 * Runs the SDK end to end under Robolectric against a local StubServer. The host activity gets a
 * config with six photo sources and starts the SDK. Each activity the SDK launches is then built
 * from its recorded intent, and the second screen's product list is polled until it fills and is
 * printed. The print.io.hosts system property points the SDK at the server during the run.
 */
package print.io.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import print.io.PIO;
import print.io.PIOActivity;
import print.io.PIOConfig;
import print.io.R;
import print.io.beans.Product;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.dropbox.DropboxPhotoSource;
import print.io.photosource.impl.flickr.FlickrPhotoSource;
import print.io.photosource.impl.instagram.InstagramPhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.photobucket.PhotobucketPhotoSource;
import print.io.photosource.impl.picasa.PicasaPhotoSource;
import stubserver.StubServer;

/**
 * The host app's part, under Robolectric: configure the SDK against the stand-in services on this
 * machine, start it, and print the screen that opened and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        // setProperty returns the previous value, or null if there was none, and the finally block
        // uses it to put the property back.
        String hosts = System.setProperty("print.io.hosts", server.baseUrl());
        try {
            Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

            PIOConfig config = new PIOConfig();
            config.setRecipeID("example-recipe");
            config.setHostAppActivity(host.getClass().getName());
            PhotobucketPhotoSource photobucket = new PhotobucketPhotoSource();
            photobucket.setClientId("example-client");
            photobucket.setClientSecret("example-secret");
            InstagramPhotoSource instagram = new InstagramPhotoSource();
            instagram.setClientId("example-client");
            instagram.setCallbackUri("http://x-oauthflow-instagram");
            DropboxPhotoSource dropbox = new DropboxPhotoSource();
            dropbox.setConsumerKey("example-key");
            dropbox.setConsumerSecret("example-secret");
            FlickrPhotoSource flickr = new FlickrPhotoSource();
            flickr.setConsumerKey("example-key");
            flickr.setConsumerSecret("example-secret");
            config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.asList(new PhonePhotoSource(),
                    new PicasaPhotoSource(), photobucket, instagram, dropbox, flickr)));
            PIO.setConfig(host, config);
            PIO.start(host);

            // Follow the screens the SDK opens, as Android would.
            Intent intent = shadowOf(host).getNextStartedActivity();
            // Under Robolectric, PIO.start only records the intent; building PIOActivity from it
            // runs its lifecycle through resume, and that screen in turn starts a second one for a
            // result.
            Activity screen = Robolectric.buildActivity(PIOActivity.class, intent).setup().get();
            intent = shadowOf(screen).getNextStartedActivityForResult().intent;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(screenClass, intent).setup().get();

            ListView products = (ListView) screen.findViewById(R.id.listview_products);
            // The idle-and-sleep loop lets results posted to the main looper be delivered, for at
            // most 100 rounds of 50 ms (about 5 seconds), and stops as soon as the adapter has an
            // item; if the list is still empty, only the screen name is printed.
            for (int i = 0; i < 100 && products.getAdapter().getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Screen: " + screenClass.getSimpleName());
            for (int i = 0; i < products.getAdapter().getCount(); i++) {
                // Each adapter item is cast to Product, so an item of any other type would throw
                // ClassCastException.
                System.out.println("  " + ((Product) products.getAdapter().getItem(i)).getName());
            }
        } finally {
            server.stop();
            // The property is restored only when it had a value before the run.
            if (hosts != null) {
                System.setProperty("print.io.hosts", hosts);
            }
        }
    }
}
