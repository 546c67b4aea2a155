/*
 * Drives photo selection end to end under Robolectric: photo() writes real JPEG files into a stub
 * media store, HostSource adds a paging source, and selectPhotos walks the SDK from the host
 * activity through product details and options to ActivitySelectPhotos. Helpers read the screen
 * back as text: find gets the clickable view behind a label, text joins visible labels, cells
 * renders each grid cell through the adapter, and selection lists the saved picks in order. Tests
 * tap through these helpers and compare strings. tearDown resets the saved selection and process
 * state, which otherwise carry from one test into the next.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.config;
import static print.io.TestSupport.host;
import static print.io.TestSupport.next;
import static print.io.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.GenericPhoto;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.piopublic.ProductType;
import stubserver.MediaStoreProvider;
import unnamed.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotosTest {

    /**
     * A source the host brings: logged in or out as its account says; its album "All" holds 45
     * photos served a page at a time, "Empty" none.
     */
    public static class HostSource extends DefaultPhotoSource {
        private static final long serialVersionUID = 1L;

        /**
         * Static, so it keeps entries across instances and tests, and a test that reads it clears
         * it first. Each load adds "top <page>" for the root or "<folder title> <page>", so a test
         * can check exactly which pages were fetched.
         */
        static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        final String name;
        /**
         * Backs isAuthorized and the side-menu icon color, and login and logout flip it, so a test
         * can start a source in either state.
         */
        boolean loggedIn;

        HostSource(String name, boolean loggedIn) {
            this.name = name;
            this.loggedIn = loggedIn;
        }

        public PhotoSourceNavigator<?> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
            return new DefaultPhotoSourceNavigator<HostSource>(this, holder) {
                // The root (null folder) yields the two albums. Only "All" yields photos, p0 to
                // p44 sliced by page, and any other folder, such as "Empty", yields none.
                protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
                    requests.add((folder == null ? "top" : folder.getTitle()) + " " + page);
                    AsyncLoadMediaResult result = new AsyncLoadMediaResult();
                    List<Photo> photos = new ArrayList<Photo>();
                    // With 20 per page, page 2 runs i from 40 to min(45, 60) = 45, which gives p40
                    // to p44.
                    for (int i = page * itemsPerPage; folder != null && folder.getTitle().equals("All") && i < Math.min(45, (page + 1) * itemsPerPage); i++) {
                        photos.add(new Photo("p" + i, null));
                    }
                    result.setItems(folder == null ? Arrays.asList(new Album(null, "All"), new Album(null, "Empty")) : photos);
                    // A full page means there is more. With the 20 per page the paging test
                    // expects, "All" returns 20, 20, then 5, so no page 3 is asked for. The root
                    // and "Empty" return no photos and report no more.
                    result.setHasMoreMedia(photos.size() == itemsPerPage);
                    return result;
                }
            };
        }

        public int getServiceId() {
            // Derived from the name, so every instance with the same name reports the same id.
            return name.hashCode();
        }

        public String getName(Context context) {
            return name;
        }

        public Drawable getSelectImagesIcon(Context context) {
            return new ColorDrawable(Color.GRAY);
        }

        public boolean isVisibleInSideMenu() {
            return true;
        }

        public Drawable getSideMenuIcon(Context context) {
            // Green marks logged in; tiles() reads this color to print "in" or "out".
            return new ColorDrawable(loggedIn ? Color.GREEN : Color.GRAY);
        }

        public boolean isAuthorized(Context context) {
            return loggedIn;
        }

        public void login(Activity activity, AuthorizationCompleteCallback callback) {
            loggedIn = true;
            // Completes at once with no UI, so the login state flips within the same click.
            callback.call(false, true, null);
        }

        public void logout(Activity activity) {
            loggedIn = false;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stub provider registered under the media-store authority; photo() adds each file to it
     * so the phone source can list it.
     */
    private MediaStoreProvider media;

    /**
     * Counts the photos made by this test. JUnit builds a new instance per test, so the count
     * restarts at zero each time.
     */
    private int photos;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Selected photos and process state outlive a single activity, so they are reset here to
        // keep one test's picks out of the next.
        ViewUtils.clearSelectedPhotos(null);
        PIOTest.loseProcessState();
    }

    /** A photo file in the album (folder) named, each newer than the last, made known to the media store. */
    private File photo(String album, String name) throws Exception {
        File dir = new File(folder.getRoot(), album);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // A real 40x30 JPEG, so the grid has a thumbnail to decode; the first test checks that its
        // decoded width is 40.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The first photo gets base + 1000 ms and the second base + 2000 ms, so creation order is
        // also age order.
        file.setLastModified(1500000000000L + ++photos * 1000L);
        media.addImage(file);
        return file;
    }

    private static PIOConfig phoneConfig() throws Exception {
        PIOConfig config = config();
        // Wrapped in an ArrayList because Arrays.asList is fixed-size, and tests append HostSource
        // entries to this list.
        config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.<PhotoSource>asList(new PhonePhotoSource())));
        return config;
    }

    /** Starts the SDK on the product's details, taps "create it", picks the options named and opens photo selection. */
    static ActivitySelectPhotos selectPhotos(PIOConfig config, ProductType product, String... options) throws Exception {
        config.setProductFromApp(product);
        Activity host = host(config);
        PIO.start(host);
        // Follows the activities each screen starts: the host launches PIOActivity, which opens
        // the details of the product set on the config.
        final ActivityProductDetails details = next(next(host, PIOActivity.class), ActivityProductDetails.class);
        // Product and variants arrive asynchronously, so the helper waits for both before tapping
        // "create it".
        waitFor(() -> details.product != null && details.productVariants != null);
        details.findViewById(R.id.button_create_it).performClick();
        Activity from = details;
        if (options.length > 0) {
            final ActivityProductOptions screen = next(details, ActivityProductOptions.class);
            // Clears what the options screen has started so far, so the later lookup finds the
            // activity started once the last option is picked.
            shadowOf(screen).clearNextStartedActivities();
            for (String option : options) {
                // Each option is waited for before it is clicked, so one that is not yet shown is
                // not looked up too early.
                waitFor(() -> find(screen.stepsContainer, option) != null);
                find(screen.stepsContainer, option).performClick();
            }
            from = screen;
        }
        final ActivitySelectPhotos select = next(from, ActivitySelectPhotos.class);
        waitFor(() -> select.dataLoaded);
        // Emptied so that nextScreen's getNextStartedActivity sees only what "Next" starts.
        shadowOf(select).clearNextStartedActivities();
        return select;
    }

    /** The clickable view showing the text. */
    static View find(View view, String text) {
        // Searches depth-first, and the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    // As the recursion unwinds, a match that is not clickable is swapped for the
                    // nearest clickable ancestor, and a clickable result is kept. A label inside a
                    // clickable tab yields the tab; a label with no clickable ancestor yields the
                    // label itself.
                    return found.isClickable() || !(view.isClickable()) ? found : view;
                }
            }
        }
        return null;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            // Hidden or gone TextViews read as "". Only a TextView's own visibility is checked,
            // not that of its parents.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Empty children add no text and no separator. A cell holding "Camera" and "2 images"
            // reads "Camera 2 images", and an unselected photo cell reads "".
            text.append(text.length() > 0 && child.length() > 0 ? " " : "").append(child);
        }
        return text.toString();
    }

    static GridView grid(Activity select) {
        // The grid of the open source is the preview container's first child.
        return (GridView) ((ViewGroup) select.findViewById(R.id.photosource_preview)).getChildAt(0);
    }

    /** What the grid shows, cell by cell. */
    static String cells(GridView grid) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position from the adapter instead of reading on-screen
            // children, so cells scrolled out of view are included. Empty cells still take a slot,
            // as in "Back, , 1".
            cells.append(i > 0 ? ", " : "").append(text(grid.getAdapter().getView(i, null, grid)));
        }
        return cells.toString();
    }

    /** Taps the source's tab and waits for its first level. */
    static GridView openSource(Activity select, String name) throws Exception {
        // Source tabs are children of dummy_1 and are found by their label.
        find(select.findViewById(R.id.dummy_1), name).performClick();
        waitFor(() -> grid(select).getAdapter().getCount() > 0);
        return grid(select);
    }

    static void tap(GridView grid, int position) throws Exception {
        String before = cells(grid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Returns only after the rendered text changes, so the caller sees the opened folder or
        // the new selection number.
        waitFor(() -> !cells(grid).equals(before));
    }

    static Intent nextScreen(ActivitySelectPhotos select) {
        find(select.getWindow().getDecorView(), "Next").performClick();
        // Null when the click started no activity.
        return shadowOf(select).getNextStartedActivity();
    }

    /** Taps "next" and returns the question it asks instead of going on. */
    static AlertDialog askedOnNext(ActivitySelectPhotos select) throws Exception {
        // Kept by reference, so a later question can be told apart from an earlier dialog.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNull(nextScreen(select));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String selection() {
        Bundle bundle = ViewUtils.loadSelectedPhotos(null);
        // The array is sized by the entry count and filled at each photo's index, so the output
        // follows selection order whatever order the keys come in. Each entry reads "file
        // name@source id".
        String[] photos = new String[bundle.size()];
        for (String key : bundle.keySet()) {
            GenericPhoto photo = bundle.getParcelable(key);
            photos[photo.getIndexOfPhoto()] = new File(photo.getImageUrl()).getName() + "@" + photo.getPhotoSourceId();
        }
        return Arrays.toString(photos);
    }

    @Test
    public void phonePhotosPickedAfterOptionsGoToTheProductsCustomizeScreen() throws Exception {
        photo("Camera", "a.jpg");
        photo("Camera", "b.jpg");
        photo("Trips", "c.jpg");
        PIOConfig config = phoneConfig();
        config.getPhotoSources().add(new HostSource("Web", true));
        ActivitySelectPhotos select = selectPhotos(config, ProductType.PRINTS, "4x6", "Glossy");
        assertEquals(57, select.getIntent().getIntExtra("PRODUCT_ID", 0));
        assertEquals("PRINT-4X6-GL", select.getIntent().getStringExtra("PRODUCT_VARIANT_SKU"));
        // Shows one tab per configured source, in list order.
        assertEquals("Phone Web", text(select.findViewById(R.id.dummy_1)));

        GridView grid = openSource(select, "Phone");
        assertEquals("Camera 2 images, Trips 1 image", cells(grid));
        // Opens Camera, which shows a Back cell and one blank cell per photo.
        tap(grid, 0);
        assertEquals("Back, , ", cells(grid));
        // Thumbnails decode after the cell appears, so the test waits for a bitmap before it
        // checks the width.
        waitFor(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.imageview_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.imageview_image)).getDrawable()).getBitmap().getWidth());
        // As the results expect, the newer b.jpg is in cell 1 and a.jpg in cell 2. Tapping cell 2
        // makes a.jpg pick 1, and select all then adds b.jpg as pick 2, which gives "[a.jpg@16,
        // b.jpg@16]".
        tap(grid, 2);
        assertEquals("Back, , 1", cells(grid));
        assertEquals("1 image", text(select.findViewById(R.id.textview_pic_num)));
        select.findViewById(R.id.textview_select_all_button).performClick();
        assertEquals("Back, 2, 1", cells(grid));
        assertEquals("2 images", text(select.findViewById(R.id.textview_pic_num)));
        assertEquals("Deselect all", text(select.findViewById(R.id.textview_select_all_button)));

        Intent intent = nextScreen(select);
        assertEquals(ActivityCustomizeList.class.getName(), intent.getComponent().getClassName());
        assertEquals("PRINT-4X6-GL", intent.getStringExtra("PRODUCT_VARIANT_SKU"));
        assertEquals("[a.jpg@16, b.jpg@16]", selection());
    }

    @Test
    public void imagesHandedInByTheHostArePickedWithoutAnyPhotoSource() throws Exception {
        PIOConfig config = config();
        config.setPhotosourcesDisabled(true);
        // The blank middle entry is not counted, so three URIs give "2 images".
        config.setImageUris(Arrays.asList(photo("Host", "a.jpg").getPath(), " ", photo("Host", "b.jpg").getPath()));
        ActivitySelectPhotos select = selectPhotos(config, ProductType.PRINTS, "4x6", "Glossy");
        // With sources disabled no tabs are shown, so the tab strip reads "".
        assertEquals("", text(select.findViewById(R.id.dummy_1)));
        assertEquals("2 images", text(select.findViewById(R.id.textview_pic_num)));

        Intent intent = nextScreen(select);
        assertEquals(ActivityCustomizeList.class.getName(), intent.getComponent().getClassName());
        assertEquals("[a.jpg@160, b.jpg@160]", selection());

        // They appear in the customize list, a row each, and go in the cart without any source
        ActivityCustomizeList list = Robolectric.buildActivity(ActivityCustomizeList.class, intent).setup().get();
        CustomizeListTest.rows(list, 2);
        CustomizeListTest.click(list, 1, 3);
        assertEquals(Arrays.asList("1", "2", "3 photos"), CustomizeListTest.quantities(list));
        list.onClickOrder(null);
        waitFor(() -> PIO.getShoppingCart(list).getItems().size() == 1);
    }

    @Test
    public void fewerPhotosThanTheProductTakesAskFirstAndBackLeavesTheAlbumThenTheScreen() throws Exception {
        photo("Camera", "a.jpg");
        photo("Camera", "b.jpg");
        PIOConfig config = phoneConfig();
        config.setCoastersType(4);
        ActivitySelectPhotos select = selectPhotos(config, ProductType.COASTERS);
        // A coaster type of 4 makes the count read "picked/required".
        assertEquals("0/4 images", text(select.findViewById(R.id.textview_pic_num)));
        GridView grid = openSource(select, "Phone");
        // Tap 0 opens Camera; tap 1 picks one photo.
        tap(grid, 0);
        tap(grid, 1);

        AlertDialog dialog = askedOnNext(select);
        assertEquals("You selected 1 image, but this product takes 4 images. Continue anyway?", shadowOf(dialog).getMessage().toString());
        assertEquals("Continue with 1 image", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button dismisses the question and does not move on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertNull(shadowOf(select).getNextStartedActivity());
        // A second question is asked; its positive button goes on with the short selection and
        // passes the coaster type along.
        askedOnNext(select).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(ActivityCustomizeList.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("PRODUCT_COASTERS_TYPE", 0));

        // The first back goes from the album up to the source's top level and keeps the screen
        // open. Only a back at the top level finishes it.
        select.onBackPressed();
        waitFor(() -> cells(grid).startsWith("Camera"));
        assertFalse(select.isFinishing());
        select.onBackPressed();
        assertTrue(select.isFinishing());
    }

    /** The side menu's source tiles shown, each "in" or "out". */
    static String tiles(Activity screen) {
        StringBuilder tiles = new StringBuilder();
        for (int row : new int[] { R.id.layout_ps_row_1, R.id.layout_ps_row_2 }) {
            ViewGroup tilesRow = (ViewGroup) screen.findViewById(row);
            // Tiles are every second child, and a hidden row or tile is skipped.
            for (int i = 0; tilesRow.getVisibility() == View.VISIBLE && i < tilesRow.getChildCount(); i += 2) {
                if (tilesRow.getChildAt(i).getVisibility() == View.VISIBLE) {
                    int color = ((ColorDrawable) ((ImageView) tilesRow.getChildAt(i)).getDrawable()).getColor();
                    tiles.append(tiles.length() > 0 ? " " : "").append(color == Color.GREEN ? "in" : "out");
                }
            }
        }
        return tiles.toString();
    }

    @Test
    public void sideMenuTilesShowEachConfiguredSourceAndItsLoginState() throws Exception {
        PIOConfig config = phoneConfig();
        config.getPhotoSources().add(new HostSource("A", true));
        config.getPhotoSources().add(new HostSource("B", false));
        Activity host = host(config);
        PIO.start(host);
        ActivityProducts products = next(next(host, PIOActivity.class), ActivityProducts.class);
        // Two tiles are shown, for A and B in that order: A starts logged in and B logged out.
        assertEquals("in out", tiles(products));

        ((ViewGroup) products.findViewById(R.id.layout_ps_row_1)).getChildAt(2).performClick();
        // Child 2 is B's tile. Its login finishes at once, and a dialog confirms it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("in in", tiles(products));
        assertEquals("You are now logged in to B.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void navigatorPagesInAsTheGridScrollsAndBackItemsLeadUp() throws Exception {
        // The log is static, so loads left by earlier tests are cleared first.
        HostSource.requests.clear();
        PIOConfig config = config();
        config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.<PhotoSource>asList(new HostSource("Web", true))));
        // A coaster type of 4 caps the selection at four photos, which select all reaches below.
        config.setCoastersType(4);
        ActivitySelectPhotos select = selectPhotos(config, ProductType.COASTERS);
        GridView grid = openSource(select, "Web");
        assertEquals("All, Empty", cells(grid));
        tap(grid, 0);
        // A Back cell plus the first page of 20 photos.
        assertEquals(21, grid.getCount());
        assertTrue(cells(grid).startsWith("Back, , "));
        tap(grid, 1);
        // Scrolling to the last cell loads the next page, so the count goes to 41, then to 46 once
        // p40 to p44 arrive.
        grid.setSelection(20);
        waitFor(() -> grid.getCount() == 41);
        assertTrue(cells(grid).startsWith("Back, 1, , "));
        grid.setSelection(40);
        waitFor(() -> grid.getCount() == 46);
        // Scrolling to the end of the short final page asks for nothing more, as the request log
        // below shows.
        grid.setSelection(45);
        waitFor(() -> true);
        assertEquals("[top 0, All 0, All 1, All 2]", HostSource.requests.toString());

        // Select all adds picks 2 to 4 after the one already made, then stops at the cap with a
        // toast and leaves the button label blank or hidden.
        select.findViewById(R.id.textview_select_all_button).performClick();
        assertTrue(cells(grid).startsWith("Back, 1, 2, 3, 4, , "));
        assertEquals("You have selected the most images this product takes.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(select.findViewById(R.id.textview_select_all_button)));

        // The Back cell returns to the root, which is loaded again and logged as "top 0".
        tap(grid, 0);
        assertEquals("All, Empty", cells(grid));
        // "Empty" shows only Back, along with the empty message.
        tap(grid, 1);
        assertEquals("Back", cells(grid));
        assertEquals("There are no printable photos here.", text(select.findViewById(R.id.textview_empty)));
        select.onBackPressed();
        waitFor(() -> cells(grid).equals("All, Empty"));
        assertEquals("", text(select.findViewById(R.id.textview_empty)));
        // Each visit loads its folder again from page 0, and so does the root after back.
        assertEquals("[top 0, All 0, All 1, All 2, top 0, Empty 0, top 0]", HostSource.requests.toString());
    }
}
