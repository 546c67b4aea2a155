/*
 * Shared screen-driving helpers for the list and design tests, plus Robolectric tests of the
 * design screen. album writes three PNGs into a temporary folder and registers them with the media
 * provider; selectPhotos opens selection for a product, pick chooses photos and presses Next, open
 * or next takes the activity started, and answer clicks the newest alert. design reads the
 * screen's private CustomizeProduct by reflection, and slots, photosIn and waitForPictures are
 * built on it; tap and pinch send synthetic touches. The tests cover placing, moving, zooming and
 * turning photos, backgrounds, text, ordering, editing from the cart and how templates and spaces
 * are read.
 */
package print.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.android.library.pio.widget.HListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CustomizeProduct;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.photosource.PhotoSource;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.piopublic.ProductType;
import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;
import print.io.view.TouchImageView;
import stubserver.MediaStoreProvider;
import unnamed.DefaultProductViewFactory;
import unnamed.ProductTemplates;
import unnamed.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {

    /**
     * Each test gets its own folder for the album, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        album(folder);
    }

    /** The phone's album: three photos of different widths. */
    static void album(TemporaryFolder folder) throws Exception {
        // Registering the provider under MediaStore's authority lets the phone photo source query
        // it like the device's media store.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File album = folder.newFolder("Camera");
        for (int i = 0; i < 3; i++) {
            File file = new File(album, "photo" + i + ".png");
            // Sizes run 400, 500 and 600 pixels wide by 300 high, so i = 2 writes a 600 by 300
            // photo; each file is added to the provider after it is written.
            ImageIO.write(new BufferedImage(400 + 100 * i, 300, BufferedImage.TYPE_INT_RGB), "png", file);
            media.addImage(file);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The stored photo selection is kept outside activities, so it is cleared with the process
        // state after each test.
        ViewUtils.clearSelectedPhotos(null);
        PIOTest.loseProcessState();
    }

    /** Photo selection as the options screen opens it for a product, SKU and layout; the phone's album is shown. */
    static ActivitySelectPhotos selectPhotos(int productId, String sku, String layout, int coastersType) throws Exception {
        // The config offers only the phone's photo source, which is also the default, so selection
        // shows the album.
        PIOConfig config = config();
        config.setPhotoSources(new ArrayList<PhotoSource>(Arrays.<PhotoSource>asList(new PhonePhotoSource())));
        config.setDefaultPhotoSource(config.getPhotoSources().get(0));
        config.setAllProductsAndVariants(true);
        Activity host = host(config);
        Intent intent = new Intent(host, ActivitySelectPhotos.class);
        // These extras are set as the options screen sets them; the build option list holds just
        // the one layout name.
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("PRODUCT_VARIANT_SKU", sku);
        intent.putExtra("PRODUCT_COASTERS_TYPE", coastersType);
        intent.putStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES", new ArrayList<String>(Arrays.asList(layout)));
        // setup runs create, start and resume, so the screen is live when returned.
        return Robolectric.buildActivity(ActivitySelectPhotos.class, intent).setup().get();
    }

    /** Selects count more photos of the album and goes on with Next (taking fewer than the product takes). */
    static List<String> pick(ActivitySelectPhotos select, int count) throws Exception {
        ViewGroup preview = (ViewGroup) select.findViewById(R.id.photosource_preview);
        // The preview's first child is the grid; the wait lasts until it has items.
        waitFor(() -> preview.getChildCount() > 0 && ((GridView) preview.getChildAt(0)).getCount() > 0);
        GridView grid = (GridView) preview.getChildAt(0);
        // The first grid item is clicked first, and photos are only taken after the grid shows
        // more than one item, from position 1 on.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getCount() > 1);
        List<String> picked = new ArrayList<String>();
        // Already selected photos are skipped, so a second call on an add-more screen takes new
        // ones; count must not exceed the unselected photos, or getItem runs past the grid.
        for (int i = 1; picked.size() < count; i++) {
            Photo photo = (Photo) grid.getAdapter().getItem(i);
            if (!photo.isSelected()) {
                grid.performItemClick(null, i, i);
                picked.add(photo.getImageUrl());
            }
        }
        // Clearing earlier alerts lets the check below see only an alert raised by Next.
        ShadowAlertDialog.reset();
        select.onClickNext(null);
        // Idling the main looper runs the work Next posted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // An alert here asks about taking fewer photos than the product takes; accepting goes on
        // to the next screen.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            answer(true);
        }
        return picked;
    }

    /** Answers the alert shown (positive or negative) and returns its message. */
    static String answer(boolean positive) throws Exception {
        // Resetting before the click means the next answer waits for a new alert instead of
        // returning this one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is read from the dialog after the click, so the caller can match it against
        // a string resource.
        return shadowOf(dialog).getMessage().toString();
    }

    /** Opens the screen the activity started for a result, keeping its controller. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivityForResult removes the intent, so a later call sees the next one;
        // the class check fails at once if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The controller is returned so the test can pause, stop and restart the screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Brings a stopped screen back with the intent the activity on top started it with. */
    static void bringBack(ActivityController<?> screen, Activity from) {
        // newIntent, restart and resume follow the calls Android makes when a stopped activity is
        // brought back to the front; the intent is taken off the started-for-result queue of from.
        screen.newIntent(shadowOf(from).getNextStartedActivityForResult().intent).restart().resume();
    }

    /** Opens the cart and taps its first item, which opens the item's screen for editing. */
    static <T extends Activity> T editFromCart(Activity from, Class<T> type) throws Exception {
        // The cart is built fresh from the screen that placed the order.
        ActivityShoppingCart cart = Robolectric.buildActivity(ActivityShoppingCart.class, new Intent(from, ActivityShoppingCart.class)).setup().get();
        ListView list = (ListView) cart.findViewById(R.id.listview_shopping_cart);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Old started intents are cleared so the peek below sees only the one the tap starts.
        shadowOf(cart).clearNextStartedActivities();
        // The first row's view is built straight from the adapter and clicked.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        // The tap must start the editing screen for cart position 0; the failure message shows the
        // intent and the cart's size.
        assertEquals(shadowOf(cart).peekNextStartedActivity() + " " + PIO.getShoppingCart(cart).getItems().size(), 0, shadowOf(cart).peekNextStartedActivity().getIntExtra("CART_ITEM_POSITION", -1));
        return next(cart, type);
    }

    static CustomizeProduct design(Activity screen) throws Exception {
        // The design is private to SuperActivityCustomize, so it is read by reflection; renaming
        // that field breaks design, slots, photosIn and waitForPictures.
        java.lang.reflect.Field field = SuperActivityCustomize.class.getDeclaredField("design");
        field.setAccessible(true);
        return (CustomizeProduct) field.get(screen);
    }

    static List<Layer> slots(Activity screen) throws Exception {
        // Only image layers of the selected space count as slots.
        return design(screen).getSpace().getLayers(Layer.LayerType.IMAGE);
    }

    /** Waits until the design is shown with a photo placed and every placed photo has its picture. */
    static void waitForPictures(Activity screen) throws Exception {
        waitFor(() -> {
            boolean placed = false;
            // A null space gives no slots, so the wait keeps going.
            for (Layer slot : design(screen).getSpace() == null ? new ArrayList<Layer>() : slots(screen)) {
                // Any placed photo still without a bitmap keeps the wait going.
                if (slot.hasPhoto() && slot.getContainer().bitmap == null) {
                    return false;
                }
                placed |= slot.hasPhoto();
            }
            // True only once at least one photo is placed and every placed photo has its bitmap; a
            // design with all slots empty keeps waiting.
            return placed;
        });
    }

    static List<String> photosIn(Activity screen) throws Exception {
        List<String> urls = new ArrayList<String>();
        for (Layer slot : slots(screen)) {
            // Empty slots add null so lists compare slot by slot, e.g. [photo, null] for a
            // two-slot design with one photo.
            urls.add(slot.hasPhoto() ? slot.getContainer().photoData.getImageUrl() : null);
        }
        return urls;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal and the meta state is 0; coordinates are relative to the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the photo slot (the view of the layer at that position of the space). */
    static void tap(Activity screen, int layerIndex) {
        ViewGroup productView = (ViewGroup) screen.findViewById(R.id.customize_product_view);
        // Layer i is child i + 1 of the product view, child 0 being the background view the colour
        // test reads.
        View layer = productView.getChildAt(layerIndex + 1);
        // Down then up at the layer's centre makes a tap.
        touch(productView, MotionEvent.ACTION_DOWN, (layer.getLeft() + layer.getRight()) / 2f, (layer.getTop() + layer.getBottom()) / 2f);
        touch(productView, MotionEvent.ACTION_UP, (layer.getLeft() + layer.getRight()) / 2f, (layer.getTop() + layer.getBottom()) / 2f);
        // Running the main looper 100 ms ahead lets delayed tap handling happen before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Two fingers spreading on the view: the zoom starts at a span of 200 pixels and ends at 600, three times as large. */
    static void pinch(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        // The first finger goes down where step 0 puts pointer 0, 50 pixels left of centre.
        touch(view, MotionEvent.ACTION_DOWN, x - 50, y);
        // Spans in pixels between the two fingers, centred on the view; the first, 100, is where
        // the second finger lands.
        float[] spans = { 100, 200, 220, 600 };
        for (int k = 0; k < spans.length; k++) {
            MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            at[0].x = x - spans[k] / 2;
            at[1].x = x + spans[k] / 2;
            at[0].y = at[1].y = y;
            at[0].pressure = at[1].pressure = 1;
            // Step 0 is the second pointer's down, with its index 1 shifted into the action; later
            // steps are moves 20 ms apart. The moves from 200 to 600 make the threefold zoom the
            // main test checks.
            int action = k == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * k, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static String values(Matrix matrix) {
        // A 3×3 matrix is turned into its nine values in a string, so two matrices compare with
        // assertEquals and print readably on failure.
        float[] values = new float[9];
        matrix.getValues(values);
        return Arrays.toString(values);
    }

    @Test
    public void designOpensWithTheChosenPhotosAndItsToolsWork() throws Exception {
        // A two-slot mug with one photo, so the second slot stays empty.
        ActivitySelectPhotos select = selectPhotos(47, "MUG-11OZ", "Double", 1);
        List<String> chosen = pick(select, 1);
        ActivityController<ActivityCustomizeProduct> screen = open(select, ActivityCustomizeProduct.class);
        ActivityCustomizeProduct customize = screen.get();
        waitForPictures(customize);
        assertEquals(Arrays.asList(chosen.get(0), null), photosIn(customize));
        // Child 2 is the view of layer 1, the first slot; it must show the very bitmap the slot
        // holds.
        ImageView slotView = (ImageView) ((ViewGroup) customize.findViewById(R.id.customize_product_view)).getChildAt(2);
        assertSame(slots(customize).get(0).getContainer().bitmap, ((BitmapDrawable) slotView.getDrawable()).getBitmap());

        // Next with an empty slot asks to complete the design, and accepting keeps the screen
        // open.
        customize.findViewById(R.id.layout_next_button).performClick();
        assertEquals(customize.getString(R.string.complete_design), answer(true));
        assertFalse(customize.isFinishing());
        // Effects are not offered and this product takes no text; each answers with a toast.
        customize.findViewById(R.id.textview_effects).performClick();
        assertEquals(customize.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        customize.findViewById(R.id.textview_text).performClick();
        assertEquals(customize.getString(R.string.product_does_not_support_text), ShadowToast.getTextOfLatestToast());

        // More photos fill the empty slot and join the photo strip
        customize.findViewById(R.id.imageview_add_more_photos).performClick();
        // The screen is stopped as Android would when selection covers it, so bringBack can
        // restart it.
        screen.pause().stop();
        ActivitySelectPhotos more = next(customize, ActivitySelectPhotos.class);
        assertTrue(more.getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false));
        // The second pick adds to chosen, so chosen lists both photos in the order picked.
        chosen.addAll(pick(more, 1));
        bringBack(screen, more);
        waitForPictures(customize);
        // The new photo takes the empty slot.
        assertEquals(chosen, photosIn(customize));
        assertEquals(2, ((ViewGroup) ((HListView) customize.findViewById(R.id.hlistview_photos)).getChildAt(0)).getChildCount());

        customize.findViewById(R.id.textview_options).performClick();
        assertTrue(customize.findViewById(R.id.edit_tools).isShown());
        // Randomize may reorder photos but keeps the same set.
        customize.onClickRandomize(null);
        assertEquals(new HashSet<String>(chosen), new HashSet<String>(photosIn(customize)));

        // Move the photo of the first slot, then zoom and turn it
        waitForPictures(customize);
        // Matrix and scale of the first slot are kept to compare after editing.
        Layer slot = slots(customize).get(0);
        String before = values(slot.getContainer().matrix);
        float scale = ViewUtils.getScale(slot.getContainer().matrix);
        // Tapping layer 1 opens the photo editor over the design.
        tap(customize, 1);
        View editor = customize.findViewById(R.id.touchimageview_photo);
        assertTrue(editor.isShown());
        // A drag of 60 pixels right and down.
        touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(editor, MotionEvent.ACTION_MOVE, 160, 160);
        touch(editor, MotionEvent.ACTION_UP, 160, 160);
        // getCroppedContainer must leave the editor's own matrix as shown.
        String shown = values(((ImageView) editor).getImageMatrix());
        ((TouchImageView) editor).getCroppedContainer();
        assertEquals(shown, values(((ImageView) editor).getImageMatrix()));
        // Done hides the editor and writes the moved placement into the slot's matrix.
        customize.onClickEditDone(null);
        assertFalse(editor.isShown());
        assertNotEquals(before, values(slot.getContainer().matrix));
        ((TouchImageView) editor).setLayer(slot, slot.getContainer().bitmap, slot.getContainer().bitmapManagerScale, 1, true);
        // The editor is loaded again with the slot's layer, then a pinch and a turn follow.
        tap(customize, 1);
        pinch(editor);
        customize.onClickRotate(null);
        customize.onClickEditDone(null);
        float[] turned = new float[9];
        slot.getContainer().matrix.getValues(turned);
        // MSCALE_X is the scale times the cosine of the angle, so 0 means a quarter or
        // three-quarter turn; the scale must be three times the old one, the 600 / 200 span ratio
        // of pinch, within 0.05.
        assertEquals(0, turned[Matrix.MSCALE_X], 1e-3);
        assertEquals(3 * scale, ViewUtils.getScale(slot.getContainer().matrix), 0.05);

        // Another layout takes the photos in the order they were placed
        List<String> placed = photosIn(customize);
        // Layout item 0 is Single: the panel closes and its one slot takes the first photo placed.
        customize.findViewById(R.id.textview_layout).performClick();
        assertTrue(customize.findViewById(R.id.layout_layouts).isShown());
        ((GridView) customize.findViewById(R.id.gridview_layouts)).performItemClick(null, 0, 0);
        assertFalse(customize.findViewById(R.id.layout_layouts).isShown());
        assertEquals("Single", design(customize).getTemplateName());
        assertEquals(placed.subList(0, 1), photosIn(customize));
    }

    @Test
    public void backgroundColourComesBackFromTheColourScreen() throws Exception {
        // A case design with one photo.
        ActivitySelectPhotos select = selectPhotos(52, "CASE-P6", "Single", 1);
        pick(select, 1);
        ActivityCustomizeProduct customize = next(select, ActivityCustomizeProduct.class);
        waitForPictures(customize);
        // Child 0 of the product view shows the background colour.
        View background = ((ViewGroup) customize.findViewById(R.id.customize_product_view)).getChildAt(0);

        customize.findViewById(R.id.textview_options).performClick();
        // Changing the background starts the colour screen for a result; its request intent is
        // kept to hand the result back.
        customize.findViewById(R.id.edit_tools_change_background).performClick();
        Intent request = shadowOf(customize).peekNextStartedActivityForResult().intent;
        ActivityOptionBackground colours = next(customize, ActivityOptionBackground.class);
        // The colour screen must load its product before a colour is tapped.
        waitFor(() -> colours.product != null);
        colours.findViewById(R.id.image_view_icon_case_blue).performClick();
        assertTrue(colours.isFinishing());
        // The colour screen's result is handed to the design by hand; both the design and the
        // background view must take the picked colour.
        shadowOf(customize).receiveResult(request, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
        assertEquals(-15030339, design(customize).getBackgroundColor());
        assertEquals(-15030339, ((ColorDrawable) background.getBackground()).getColor());

        // "Plus": after the instructions, a colour picked on the palette
        customize.findViewById(R.id.edit_tools_change_background).performClick();
        request = shadowOf(customize).peekNextStartedActivityForResult().intent;
        ActivityOptionBackground custom = next(customize, ActivityOptionBackground.class);
        // The current colour is passed along as PRODUCT_COLOR.
        assertEquals(-15030339, custom.getIntent().getIntExtra("PRODUCT_COLOR", 0));
        waitFor(() -> custom.product != null);
        // Plus shows instructions first; after accepting, the palette is the latest dialog.
        custom.findViewById(R.id.image_view_plus_dummy).performClick();
        answer(true);
        Dialog picker = ShadowDialog.getLatestDialog();
        View palette = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The palette is measured and laid out at 240 by 240 so a touch at (60, 150) lands inside
        // it.
        palette.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        palette.layout(0, 0, 240, 240);
        touch(palette, MotionEvent.ACTION_DOWN, 60, 150);
        touch(palette, MotionEvent.ACTION_UP, 60, 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(custom.isFinishing());
        // The colour shown on the plus view is what was picked; it must differ from the colour
        // chosen before and reach the design.
        int picked = ((ColorDrawable) custom.findViewById(R.id.image_view_plus).getBackground()).getColor();
        shadowOf(customize).receiveResult(request, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        assertNotEquals(-15030339, picked);
        assertEquals(picked, design(customize).getBackgroundColor());
        assertEquals(picked, ((ColorDrawable) background.getBackground()).getColor());
    }

    @Test
    public void orderPutsTheFilledDesignInTheCart() throws Exception {
        // A canvas with one photo and a sample text layer.
        ActivitySelectPhotos select = selectPhotos(14, "CANVAS-12X12", "Single", 1);
        List<String> chosen = pick(select, 1);
        Intent request = shadowOf(select).peekNextStartedActivityForResult().intent;
        ActivityCustomizeProduct customize = next(select, ActivityCustomizeProduct.class);
        waitForPictures(customize);

        // The sample text is still there: asked first, and "no" keeps the design open
        customize.findViewById(R.id.layout_next_button).performClick();
        // Unchanged sample text is asked about first; declining keeps the design open.
        assertEquals(customize.getString(R.string.default_text_not_changed), answer(false));
        assertFalse(customize.isFinishing());
        // The text tool shows a toolbar; Done applies the text and hides it.
        customize.findViewById(R.id.textview_text).performClick();
        assertTrue(customize.findViewById(R.id.layout_toolbar).isShown());
        ((EditText) customize.findViewById(R.id.edittext_text)).setText("Hello");
        customize.onClickTextDone(null);
        assertFalse(customize.findViewById(R.id.layout_toolbar).isShown());
        Layer text = design(customize).getTextLayers().get(0);
        // As with photo slots, layer index i maps to child i + 1 of the product view.
        int textIndex = design(customize).getSpace().getLayers().indexOf(text);
        assertEquals("Hello", ((TextView) ((ViewGroup) customize.findViewById(R.id.customize_product_view)).getChildAt(textIndex + 1)).getText().toString());

        customize.findViewById(R.id.layout_next_button).performClick();
        // With the text changed, Next finishes with RESULT_OK and one cart item.
        waitFor(customize::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(customize).getResultCode());
        List<CartItem> items = PIO.getShoppingCart(customize).getItems();
        assertEquals(1, items.size());
        CartItem item = items.get(0);
        assertEquals("Canvas Wraps", item.getProductName());
        assertEquals("CANVAS-12X12", item.getProductVariant().getSku());
        assertEquals("Single", item.getTemplateName());
        // The item carries product name, SKU, template, price, photos and the new text.
        assertEquals(39.99, item.getPrice(), 0.001);
        assertEquals(chosen, item.getSelectedPhotosNames());
        assertEquals("Hello", item.getCustomizeProduct().getTextLayers().get(0).getText());

        // The result travels back through photo selection towards the screen that opens the cart
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, null);
        // Given the design's RESULT_OK, selection finishes with RESULT_OK as well.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void editingACartItemReopensItsDesign() throws Exception {
        ActivitySelectPhotos select = selectPhotos(47, "MUG-11OZ", "Double", 1);
        // Two photos fill both slots of the two-slot mug.
        pick(select, 2);
        ActivityCustomizeProduct customize = next(select, ActivityCustomizeProduct.class);
        waitForPictures(customize);
        // Layer 2 is the second slot; its photo is dragged 60 pixels up and left.
        tap(customize, 2);
        View editor = customize.findViewById(R.id.touchimageview_photo);
        touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(editor, MotionEvent.ACTION_MOVE, 40, 40);
        touch(editor, MotionEvent.ACTION_UP, 40, 40);
        customize.onClickEditDone(null);
        // Photos and the second slot's placement are kept to compare after reopening.
        List<String> photos = photosIn(customize);
        String placement = values(slots(customize).get(1).getContainer().matrix);
        customize.findViewById(R.id.layout_next_button).performClick();
        waitFor(customize::isFinishing);

        ActivityCustomizeProduct again = editFromCart(customize, ActivityCustomizeProduct.class);
        // The wait is for a full space first, because waitForPictures passes as soon as any one
        // photo is placed.
        waitFor(() -> design(again).getSpace() != null && design(again).getSpace().isFull());
        waitForPictures(again);
        assertEquals("Double", design(again).getTemplateName());
        assertEquals(photos, photosIn(again));
        // Reopening restores layout, photos and the edited placement.
        assertEquals(placement, values(slots(again).get(1).getContainer().matrix));
    }

    @Test
    public void designRules() throws Exception {
        // Templates are read by key name, whatever the key order, with the type's letter case ignored
        for (ProductType type : ProductTemplates.getProductTypesWithTemplates()) {
            // Every product type with a template parses to at least one option, each named and
            // with at least one image layer.
            ProductBuildInfoResponse info = new ProductBuildInfoResponse(new JSONObject(ProductTemplates.getProductTemplate(type)));
            assertFalse(type.name(), info.getOptions().isEmpty());
            for (ProductBuildOption option : info.getOptions()) {
                assertTrue(type.name(), option.getName().length() > 0 && option.getImageLayersCount() > 0);
            }
        }
        // The first acrylic blocks option is the default and keeps its image URL.
        ProductBuildOption blocks = new ProductBuildInfoResponse(new JSONObject(ProductTemplates.getProductTemplate(ProductType.ACRYLIC_BLOCKS))).getOptions().get(0);
        assertTrue(blocks.isDefault());
        assertEquals("http://app-imgs.vendor.example/product-acrylicblocks/SquareSingle.png", blocks.getImageUrl());
        // Layer 1 of the first apron space is an image layer; position and size are read as X1,
        // Y1, width and height.
        Layer apron = new ProductBuildInfoResponse(new JSONObject(ProductTemplates.getProductTemplate(ProductType.APRONS))).getOptions().get(0)
                .getSpaceResponses().get(0).getLayers().get(1);
        assertEquals(Layer.LayerType.IMAGE, apron.getType());
        assertEquals(Arrays.asList(298, 1218, 3200, 3675), Arrays.asList(apron.getX1(), apron.getY1(), apron.getWidth(), apron.getHeight()));

        // Layers are drawn in ZIndex order whatever their listed order; art that can't be had keeps its placeholder
        server();
        // Layers are listed at ZIndex 2, 1, 0 with the type spelled design, Image and DESIGN;
        // after parsing they sit in ZIndex order 0, 1, 2.
        Space space = new Space(new JSONObject("{\"Layers\":["
                + "{\"Type\":\"design\",\"ZIndex\":2,\"X1\":0,\"Y1\":0,\"X2\":100,\"Y2\":100,\"OverlayImageUrl\":\"https://nowhere.vendor.example/overlay.png\"},"
                + "{\"Type\":\"Image\",\"ZIndex\":1,\"X1\":10,\"Y1\":10,\"X2\":90,\"Y2\":90},"
                + "{\"Type\":\"DESIGN\",\"ZIndex\":0,\"X1\":0,\"Y1\":0,\"X2\":100,\"Y2\":100,\"BackgroundImageUrl\":\"https://assets.vendor.example/art/back.png\"}]}"));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, space.getLayers().get(i).getZIndex());
        }
        CustomizeProductView view = new CustomizeProductView(RuntimeEnvironment.getApplication(), null);
        view.setup(new DefaultProductViewFactory(), null, null);
        // The space is put in a view measured at 200 by 200, so its layers get their views.
        view.setSpace(space, -2);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Children 1 to 3 are the layers in ZIndex order after the background at child 0: 1 is the
        // back art, 2 the photo slot and 3 the overlay.
        ImageView back = (ImageView) view.getChildAt(1), overlay = (ImageView) view.getChildAt(3);
        // The back art is loaded when its drawable is a bitmap not made from a resource, so its
        // created-from id is -1.
        waitFor(() -> back.getDrawable() instanceof BitmapDrawable && shadowOf(back.getDrawable()).getCreatedFromResId() == -1);
        assertEquals(-1, shadowOf(back.getDrawable()).getCreatedFromResId());
        // The overlay art can't be had and keeps the design placeholder; the empty slot shows the
        // photo placeholder.
        assertEquals(R.drawable.placeholder_layer_design, shadowOf(overlay.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.placeholder_layer_photo, shadowOf(((ImageView) view.getChildAt(2)).getDrawable()).getCreatedFromResId());

        // Every space must be filled: ordering goes space by space and stops at the first empty one
        ActivitySelectPhotos select = selectPhotos(16, "COASTER-SQ", "Set of 4", 1);
        // Four coaster spaces with three photos, so the last space stays empty.
        pick(select, 3);
        ActivityCustomizeProduct customize = next(select, ActivityCustomizeProduct.class);
        waitForPictures(customize);
        assertEquals(4, design(customize).getSpaces().size());
        // Each cart tap moves to the next space while the current one is filled; next is a copy of
        // i that the lambda can capture.
        for (int i = 1; i < 4; i++) {
            int next = i;
            customize.findViewById(R.id.relativelayout_shopping_cart).performClick();
            waitFor(() -> design(customize).getSelectedSpaceIndex() == next);
        }
        // Moving stops at space 3, the empty one.
        assertEquals(3, design(customize).getSelectedSpaceIndex());
        assertTrue(design(customize).getSpace().isEmpty());
        // Tapping again asks to complete the design, and accepting adds nothing to the cart.
        customize.findViewById(R.id.relativelayout_shopping_cart).performClick();
        assertEquals(customize.getString(R.string.complete_design), answer(true));
        assertTrue(PIO.getShoppingCart(customize).getItems().isEmpty());
        // Tapping the empty slot with every photo used opens the picker for more
        tap(customize, 1);
        // With every photo used, tapping the empty slot starts selection for more photos.
        assertTrue(shadowOf(customize).getNextStartedActivityForResult().intent.getBooleanExtra("ADD_MORE_PHOTOS", false));
    }
}
