package print.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SelectPhotosTest.*;
import static print.io.TestSupport.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.photosource.PhotoSource;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.dropbox.Dropbox;
import print.io.photosource.impl.dropbox.DropboxPhotoSource;
import print.io.photosource.impl.flickr.Flickr;
import print.io.photosource.impl.flickr.FlickrPhotoSource;
import print.io.photosource.impl.instagram.Instagram;
import print.io.photosource.impl.instagram.InstagramPhotoSource;
import print.io.photosource.impl.photobucket.PhotobucketPhotoSource;
import print.io.photosource.impl.picasa.PicasaPhotoSource;
import print.io.piopublic.ProductType;
import unnamed.UrlBuilder;
import unnamed.ViewUtils;

/**
 * The web photo sources against the stand-in services: each one's login, browsing and paging, and
 * what it does when its token is refused, its login fails or an answer is not JSON; logging in and
 * out from the side menu and going on with picked photos once, with Dropbox.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPhotoSourcesTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passing or failing, so picks and process state from one test
        // don't reach the next.
        ViewUtils.clearSelectedPhotos(null);
        PIOTest.loseProcessState();
    }

    /** The five sources as a host sets them up: Picasa, Photobucket, Instagram, Dropbox, Flickr. */
    static PIOConfig webConfig() throws Exception {
        PhotobucketPhotoSource photobucket = new PhotobucketPhotoSource();
        photobucket.setClientId("pb-client");
        photobucket.setClientSecret("pb-secret");
        InstagramPhotoSource instagram = new InstagramPhotoSource();
        instagram.setClientId("ig-client");
        instagram.setCallbackUri("http://x-oauthflow-instagram");
        DropboxPhotoSource dropbox = new DropboxPhotoSource();
        dropbox.setConsumerKey("db-key");
        dropbox.setConsumerSecret("db-secret");
        FlickrPhotoSource flickr = new FlickrPhotoSource();
        flickr.setConsumerKey("fl-key");
        flickr.setConsumerSecret("fl-secret");
        PIOConfig config = config();
        // Tests reach the sources by index in this order: 1 Photobucket, 2 Instagram, 3 Dropbox, 4
        // Flickr.
        config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.asList(new PicasaPhotoSource(), photobucket, instagram, dropbox, flickr)));
        return config;
    }

    static ActivitySelectPhotos select() throws Exception {
        return selectPhotos(webConfig(), ProductType.PRINTS, "4x6", "Glossy");
    }

    static void open(Activity select, String source) {
        find(select.getWindow().getDecorView(), source).performClick();
    }

    static <T extends View> T view(View root, Class<T> type) {
        // Depth first, children in order. A matching root is returned without searching its
        // children. Null when nothing matches.
        for (int i = 0; !type.isInstance(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = view(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(root) ? type.cast(root) : null;
    }

    /** The login screen's WebView once it has loaded the sign-in page. */
    static WebView page(Activity login) throws Exception {
        // The WebView may not exist yet, so it is looked up again on each round until it has
        // loaded a URL.
        waitFor(() -> view(login.getWindow().getDecorView(), WebView.class) != null
                && shadowOf(view(login.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
        return view(login.getWindow().getDecorView(), WebView.class);
    }

    /** Signs in on the login screen's page as its WebView would: the stand-in's redirect goes to the WebViewClient. */
    static void signIn(Activity login) throws Exception {
        signIn(login, System.getProperty("print.io.hosts"));
    }

    /** Signs in with the SDK's hosts at the given address from the redirect on. */
    static void signIn(Activity login, String hosts) throws Exception {
        WebView web = page(login);
        HttpURLConnection page = (HttpURLConnection) new URL(UrlBuilder.resolve(shadowOf(web).getLastLoadedUrl())).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // The sign-in page is fetched at the real hosts. Only what follows the redirect runs
        // against the given hosts, so a dead address fails the token exchange but not the page.
        elsewhere(hosts, () -> {
            web.getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            waitFor(() -> login.isFinishing());
            return null;
        });
    }

    /** Runs the steps with the SDK's hosts at another address, as when the network is down or a proxy answers. */
    static void elsewhere(String hosts, Callable<?> steps) throws Exception {
        // The property must already be set (server() does this), since System.setProperty refuses
        // a null value. It is restored in finally because the property is global.
        String online = System.getProperty("print.io.hosts");
        System.setProperty("print.io.hosts", hosts);
        try {
            steps.call();
        } finally {
            System.setProperty("print.io.hosts", online);
        }
    }

    /** The view of the dialog fragment that the source shows. */
    static View dialog(FragmentActivity screen, Class<?> source) throws Exception {
        // The source's dialog fragment is tagged with the source's class name.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(source.getName()) != null);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(source.getName())).getView();
    }

    static void logIn(ActivitySelectPhotos select, String password) throws Exception {
        View login = dialog(select, PhotobucketPhotoSource.class);
        ((EditText) login.findViewById(R.id.edittext_username)).setText("pat");
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    static GridView loaded(Activity select, int count) throws Exception {
        waitFor(() -> grid(select) != null && grid(select).getAdapter().getCount() == count);
        assertEquals(count, grid(select).getAdapter().getCount());
        return grid(select);
    }

    /** Scrolls to the end of the grid, as the user does, and waits for the next page. */
    static void scroll(GridView grid, int count) throws Exception {
        // Selecting the last cell stands in for scrolling. The 100 ms lets delayed scroll tasks
        // run before waiting for the page.
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> grid.getAdapter().getCount() == count);
        assertEquals(count, grid.getAdapter().getCount());
    }

    /** The keys that the source keeps in the SDK's preferences. */
    static String stored(Context context, String source) {
        // The TreeSet sorts the keys so the string is stable. Only the text after the last dot is
        // kept, so "a.b.flickr_token" shows as "flickr_token". No keys gives "[]".
        return new TreeSet<String>(ViewUtils.getPreferences(context).getAll().keySet()).stream().filter(key -> key.contains(source))
                .map(key -> key.substring(key.lastIndexOf('.') + 1)).collect(Collectors.toList()).toString();
    }

    static String latestMessage() throws Exception {
        // This returns the newest dialog even if it is an old one. Tests call
        // ShadowAlertDialog.reset() first when an earlier dialog could be read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void flickrLogsInFromPhotoSelectionPagesThroughAnAlbumAndPicksPhotos() throws Exception {
        ActivitySelectPhotos select = select();
        open(select, "Flickr");
        signIn(next(select, Flickr.class));
        GridView grid = loaded(select, 4);
        assertEquals("Photostream, Summer Trip 45 images, Trips & #1 3 images, Empty", cells(grid));
        tap(grid, 1);
        // Pages of 20 files: one with 18 photos and 2 GIFs left out still says more follow.
        assertEquals(19, grid.getAdapter().getCount());
        // Counts include the Back cell: 19 grows by 18 to 37, then by 5 to 42.
        scroll(grid, 37);
        scroll(grid, 42);
        tap(grid, 0);
        tap(grid, 2);
        tap(grid, 1);
        tap(grid, 3);
        assertEquals("Back, 1, , 2", cells(grid));
        assertEquals(ActivityCustomizeList.class.getName(), nextScreen(select).getComponent().getClassName());
        assertEquals("[1021_o1_o.jpg@19, 1023_o3_o.jpg@19]", selection());
        assertEquals("[flickr_token, flickr_token_secret, flickr_user_nsid, flickr_username]", stored(select, "flickr"));
        // Index 4 is Flickr.
        PIO.getConfig().getPhotoSources().get(4).logout(select);
        assertEquals("[]", stored(select, "flickr"));
    }

    @Test
    public void flickrTellsAFailedSignInKeepsItsLoginThroughALeftOneAndAsksAgainAfterLogout() throws Exception {
        ActivitySelectPhotos select = select();
        open(select, "Flickr");
        // the network drops before the sign-in is traded for a token: the page closes and says so
        Flickr login = next(select, Flickr.class);
        // Nothing answers at this address, so the token exchange fails after the page has loaded.
        signIn(login, "http://localhost:1");
        assertTrue(login.isFinishing());
        assertEquals("Could not log in to Flickr.", latestMessage());
        assertEquals("[]", stored(select, "flickr"));

        open(select, "Flickr");
        signIn(next(select, Flickr.class));
        GridView grid = loaded(select, 4);
        // a login started again and left with Back keeps the one there is
        PIO.getConfig().getPhotoSources().get(4).login(select, null);
        Flickr again = next(select, Flickr.class);
        // Waits for the page so that Back leaves a login that has really started.
        page(again);
        again.onBackPressed();
        tap(grid, 1);
        assertEquals(19, grid.getAdapter().getCount());

        // logged out, the account's albums are not fetched: the login page opens
        PIO.getConfig().getPhotoSources().get(4).logout(select);
        // Cleared so the message read below cannot be the earlier login failure.
        ShadowAlertDialog.reset();
        tap(grid, 0);
        assertEquals("", cells(grid));
        assertEquals("Something went wrong. Please try again.", latestMessage());
        signIn(next(select, Flickr.class));
        open(select, "Flickr");
        loaded(select, 4);
    }

    @Test
    public void dropboxBrowsesFoldersAndItsPicksDownloadWithTheTokenUntilItIsRefused() throws Exception {
        ActivitySelectPhotos select = select();
        open(select, "Dropbox");
        signIn(next(select, Dropbox.class));
        GridView grid = loaded(select, 3);
        assertEquals("Summer Trip, Trips & #1, Empty", cells(grid));
        // a folder named with "&" and "#" lists, and its thumbnails and files load
        tap(grid, 1);
        assertEquals("Back, Trips & #1 1.jpg, Trips & #1 2.jpg, Trips & #1 3.jpg", cells(grid));
        Photo photo = (Photo) grid.getAdapter().getItem(1);
        for (String url : Arrays.asList(photo.getThumbnailUrl(), photo.getImageUrl())) {
            // Index 3 is Dropbox. The thumbnail and the full image both download with the stored
            // token.
            assertEquals(url, 200, PIO.getConfig().getPhotoSources().get(3).openConnectionForImageDownload(select, url).getResponseCode());
        }
        tap(grid, 0);
        tap(grid, 0);
        assertEquals(42, grid.getAdapter().getCount());
        // "2.jpg" follows "1.jpg", so the order is numeric, not by text, where "11.jpg" would come
        // second. "11.jpg" directly after "9.jpg" shows that no "10.jpg" is listed.
        assertTrue(cells(grid).startsWith("Back, Summer Trip 1.jpg, Summer Trip 2.jpg, ") && cells(grid).contains(" 9.jpg, Summer Trip 11.jpg, "));
        assertNotNull(grid.getAdapter().getView(0, null, grid).findViewById(R.id.textview_dropbox_folder_name));
        tap(grid, 1);
        tap(grid, 2);
        ActivityCustomizeList list = Robolectric.buildActivity(ActivityCustomizeList.class, nextScreen(select)).setup().get();
        // Spaces in the picked names arrive escaped as %20.
        assertEquals("[Summer%20Trip%201.jpg@21, Summer%20Trip%202.jpg@21]", selection());
        ListView rows = (ListView) list.findViewById(R.id.listview_customize_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertEquals(3, rows.getAdapter().getCount());
        // The order carries the picks as uploaded, fetched with the token
        list.onClickOrder(null);
        // Ordering closes the list screen. The wait ends when it is finishing.
        waitFor(list::isFinishing);
        String orderId = PIO.getLastOrder(OrderTest.placeOrder(webConfig(), PIO.getShoppingCart(list).getItems().get(0))).getOrderId();
        JSONArray urls = CartTest.get(config(), "orders/" + orderId, "").getJSONArray("Items").getJSONObject(0).getJSONArray("ImageUrls");
        assertEquals(2, urls.length());
        assertTrue(urls.getString(1), urls.getString(1).matches("https://.*/v1/images/IMG\\d+"));

        server().revokeTokens();
        tap(grid, 0);
        assertEquals("Access token not found.", ShadowToast.getTextOfLatestToast());
        assertEquals("", cells(grid));
    }

    @Test
    public void sideMenuTileLogsInAfterACancelledLoginAndLogsOutWhenConfirmed() throws Exception {
        Activity host = host(webConfig());
        PIO.start(host);
        ActivityProducts products = next(next(host, PIOActivity.class), ActivityProducts.class);
        // The first tile of the second row. The drawable checks below show it is Dropbox.
        ImageView tile = (ImageView) ((ViewGroup) products.findViewById(R.id.layout_ps_row_2)).getChildAt(0);
        tile.performClick();
        // The tile stays disabled while its login is open, so a second tap cannot start another.
        assertFalse(tile.isEnabled());
        next(products, Dropbox.class).onBackPressed();
        waitFor(() -> tile.isEnabled());
        assertTrue(tile.isEnabled());
        assertEquals(R.drawable.icon_side_menu_ps_dropbox, shadowOf(tile.getDrawable()).getCreatedFromResId());

        tile.performClick();
        signIn(next(products, Dropbox.class));
        assertEquals("You are now logged in to Dropbox.", latestMessage());
        assertEquals(R.drawable.icon_side_menu_ps_dropbox_logged, shadowOf(tile.getDrawable()).getCreatedFromResId());
        assertEquals("[dropbox_access_token, dropbox_oauth_token, dropbox_oauth_token_secret, dropbox_uid]", stored(products, "dropbox"));

        // Cleared so the question read next is not the earlier "logged in" message.
        ShadowAlertDialog.reset();
        tile.performClick();
        assertEquals("Log out of Dropbox?", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout clears the keys in the background, so this waits for them to go.
        waitFor(() -> stored(products, "dropbox").equals("[]"));
        assertEquals("[]", stored(products, "dropbox"));
        assertEquals(R.drawable.icon_side_menu_ps_dropbox, shadowOf(tile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void instagramFollowsEveryPageAsksForANewLoginWhenTheTokenIsRefusedAndLogsOut() throws Exception {
        ActivitySelectPhotos select = select();
        open(select, "Instagram");
        signIn(next(select, Instagram.class));
        // 48 files on 3 pages, 4 of them videos
        loaded(select, 44);
        assertEquals("[instagram_token]", stored(select, "instagram"));

        // Dropbox tapped while the pages load and its login left: the pages all come
        ActivitySelectPhotos switched = select();
        open(switched, "Instagram");
        open(switched, "Dropbox");
        next(switched, Dropbox.class).onBackPressed();
        loaded(switched, 44);

        // an answer that is not JSON, as from a proxy, ends the load with the retry message
        ActivitySelectPhotos proxied = select();
        ShadowAlertDialog.reset();
        elsewhere(server().baseUrl() + "/proxy", () -> {
            open(proxied, "Instagram");
            return latestMessage();
        });
        assertEquals("Something went wrong. Please try again.", latestMessage());

        // the stored token is refused: the sign-in page comes back and the photos load after it
        server().revokeTokens();
        ActivitySelectPhotos again = select();
        open(again, "Instagram");
        signIn(next(again, Instagram.class));
        loaded(again, 44);

        // Index 2 is Instagram.
        PIO.getConfig().getPhotoSources().get(2).logout(select);
        assertEquals("[]", stored(select, "instagram"));
    }

    @Test
    public void photobucketLogsInWithThePasswordPagesByOffsetAndLogsOutWhenTheTokenIsRefused() throws Exception {
        ActivitySelectPhotos select = select();
        open(select, "Photobucket");
        logIn(select, "wrong");
        assertEquals("Could not log in to Photobucket.", latestMessage());
        open(select, "Photobucket");
        // the password goes in a POSTed form, the only place the stand-in reads it from
        logIn(select, "pat-pass");
        GridView grid = loaded(select, 2);
        assertEquals("Summer Trip 41 images, Trips & #1 3 images", cells(grid));
        tap(grid, 0);
        // A first page of 20 plus the Back cell.
        assertEquals(21, grid.getAdapter().getCount());
        scroll(grid, 41);
        scroll(grid, 42);
        select.findViewById(R.id.textview_select_all_button).performClick();
        nextScreen(select);
        // every image once: the offset of a later page counts from 1
        assertEquals(IntStream.rangeClosed(1, 45).filter(n -> n % 10 != 0).mapToObj(n -> n + ".jpg@22").collect(Collectors.joining(", ", "[", "]")), selection());

        // Index 1 is Photobucket.
        assertEquals(200, PIO.getConfig().getPhotoSources().get(1).openConnectionForImageDownload(select, "https://hosted.photobucket.com/101/1.jpg").getResponseCode());

        // the refresh token is refused too: logged out, it asks for the password again
        server().revokeTokens();
        tap(grid, 0);
        // Waits for the password dialog to be shown again.
        dialog(select, PhotobucketPhotoSource.class);
        assertEquals("[]", stored(select, "photobucket"));
    }

    @Test
    public void picasaLogsInWithTheChosenGoogleAccountAndForgetsARefusedToken() throws Exception {
        Account account = new Account("pat@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // The token is registered under the Picasa scope, so the source gets it from the account
        // without prompting.
        accounts.setAuthToken(account, "oauth2:https://picasaweb.google.com/data/", server().googleAccountToken());
        ActivitySelectPhotos select = select();
        open(select, "Picasa");
        find(dialog(select, PicasaPhotoSource.class), "pat@example.com").performClick();
        GridView grid = loaded(select, 2);
        assertEquals("Summer Trip 45 images, Trips & #1 3 images", cells(grid));
        tap(grid, 0);
        // the whole album at once, the GIFs left out
        assertEquals(42, grid.getAdapter().getCount());

        server().revokeTokens();
        tap(grid, 0);
        assertEquals("Something went wrong. Please try again.", latestMessage());
        // The refused token is dropped, but the chosen account's name stays stored.
        assertEquals("[picasa_google_account_name]", stored(select, "picasa"));
    }
}
