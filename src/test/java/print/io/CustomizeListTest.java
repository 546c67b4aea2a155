/*
 * Robolectric tests walk the list screen used for products made of several photos, prints and
 * coaster sets, from photo selection through quantity changes, confirmations, the cart, editing
 * from the cart and the placed order. Screens are chained with helpers from CustomizeTest:
 * selectPhotos opens selection, pick chooses photos and presses Next, next or open takes the
 * activity it started, and answer clicks the latest alert. Each test gets a fresh three-photo
 * album from setUp, and tearDown clears the stored photo selection and process state afterwards.
 * The helper rows has to run before click or quantities, because both reach rows through laid-out
 * child views.
 */
package print.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static print.io.CustomizeTest.*;
import static print.io.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.producttemplate.Space;
import unnamed.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class CustomizeListTest {

    /**
     * A new folder per test holds the album photos; JUnit deletes it when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The album's photos must be in the media provider before any selection screen queries it.
        album(folder);
    }

    @After
    public void tearDown() throws Exception {
        // The selected-photos store outlives activities (the first test reads it back with
        // loadSelectedPhotos), so it is cleared with the process state to keep one test's picks
        // out of the next.
        ViewUtils.clearSelectedPhotos(null);
        PIOTest.loseProcessState();
    }

    /** Waits for the rows and lays the list out, as the screen shows it. */
    static ListView rows(Activity screen, int count) throws Exception {
        // The wait needs the adapter and the exact row count: getCount includes header views, so
        // two rows under one header give 3. Measuring and laying out at 480 by 800 makes the
        // ListView create its child views; without it getChildAt returns null and click finds no
        // row.
        ListView list = (ListView) screen.findViewById(R.id.listview_customize_list);
        waitFor(() -> list.getAdapter() != null && list.getCount() == count + list.getHeaderViewsCount());
        assertEquals(count + list.getHeaderViewsCount(), list.getCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Clicks a control of a row: 1 is minus, 3 is plus. */
    static void click(Activity screen, int row, int control) throws Exception {
        // Row views sit after the header views among the list's children, so row 0 is child
        // getHeaderViewsCount(); control is the index of the button inside the row's layout.
        ListView list = (ListView) screen.findViewById(R.id.listview_customize_list);
        ((ViewGroup) list.getChildAt(row + list.getHeaderViewsCount())).getChildAt(control).performClick();
    }

    /** The quantity of each row as shown, then the total. */
    static List<String> quantities(Activity screen) throws Exception {
        // Passing the current count less one makes rows lay the list out again at its present
        // size; the count check inside rows then holds only while the list has exactly one header
        // view.
        ListView list = rows(screen, ((ListView) screen.findViewById(R.id.listview_customize_list)).getCount() - 1);
        List<String> shown = new ArrayList<String>();
        // Only laid-out children are read, which covers every row for the few rows these tests use
        // on an 800-pixel list.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.textview_item_quantity)).getText().toString());
        }
        // The total label comes last, e.g. "3 photos" or "4 coasters".
        shown.add(((TextView) screen.findViewById(R.id.textview_quantity)).getText().toString());
        return shown;
    }

    /**
     * Opens the prints list (product 57, the 4x6 SKU, Single layout) with the given number of
     * album photos, each row at quantity 1.
     */
    static ActivityCustomizeList prints(int photos) throws Exception {
        ActivitySelectPhotos select = selectPhotos(57, "PRINT-4X6-GL", "Single", 1);
        pick(select, photos);
        ActivityCustomizeList list = next(select, ActivityCustomizeList.class);
        rows(list, photos);
        return list;
    }

    @Test
    public void eachPhotoIsARowWithItsQuantity() throws Exception {
        ActivitySelectPhotos select = selectPhotos(57, "PRINT-4X6-GL", "Single", 1);
        List<String> chosen = pick(select, 2);
        ActivityCustomizeList list = next(select, ActivityCustomizeList.class);
        rows(list, 2);
        // Two photos start at one print each; two pluses on row 0 give 3 and a total of 4, and one
        // minus brings them to 2 and 3.
        assertEquals(Arrays.asList("1", "1", "2 photos"), quantities(list));
        click(list, 0, 3);
        click(list, 0, 3);
        assertEquals(Arrays.asList("3", "1", "4 photos"), quantities(list));
        click(list, 0, 1);
        assertEquals(Arrays.asList("2", "1", "3 photos"), quantities(list));

        // Minus on the last print of a photo asks, then removes the photo's row and the photo
        click(list, 1, 1);
        // answer returns the alert's text; declining keeps the row and every count.
        assertEquals(list.getString(R.string.remove_print_from_order), answer(false));
        assertEquals(Arrays.asList("2", "1", "3 photos"), quantities(list));
        // Row 0 goes from 2 to 1 without asking; only the minus at 1 asks, and accepting removes
        // the row, leaving the second photo alone.
        click(list, 0, 1);
        click(list, 0, 1);
        assertEquals(list.getString(R.string.remove_print_from_order), answer(true));
        assertEquals(Arrays.asList("1", "1 photo"), quantities(list));
        // The saved selection loses the removed photo, and the one left is renumbered to index 0.
        Bundle selection = ViewUtils.loadSelectedPhotos(list);
        assertEquals(Arrays.asList(chosen.get(1)), new ArrayList<String>(selection.keySet()));
        assertEquals(0, ((GenericPhoto) selection.getParcelable(chosen.get(1))).getIndexOfPhoto());
    }

    @Test
    public void addMorePhotosJoinTheList() throws Exception {
        // A set of four coasters with only two photos picked.
        ActivitySelectPhotos select = selectPhotos(16, "COASTER-SQ", "Set of 4", 4);
        pick(select, 2);
        ActivityController<ActivityCustomizeList> screen = open(select, ActivityCustomizeList.class);
        ActivityCustomizeList list = screen.get();
        rows(list, 2);
        // Ordering two of four asks first; declining opens photo selection for more, with
        // ADD_MORE_PHOTOS set.
        list.onClickOrder(null);
        answer(false);

        // The list is paused and stopped as Android would when selection covers it, so bringBack
        // can restart it with the new intent.
        screen.pause().stop();
        ActivitySelectPhotos more = next(list, ActivitySelectPhotos.class);
        assertTrue(more.getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false));
        pick(more, 1);
        bringBack(screen, more);
        rows(list, 3);
        // The added photo joins as a third row at quantity 1.
        assertEquals(Arrays.asList("1", "1", "1", "3 coasters"), quantities(list));
    }

    @Test
    public void orderPutsTheListInTheCartAndEditingReopensIt() throws Exception {
        ActivitySelectPhotos select = selectPhotos(57, "PRINT-4X6-GL", "Single", 1);
        List<String> chosen = pick(select, 2);
        // The selection's request intent is kept so the list's result can be handed back to
        // selection later.
        Intent request = shadowOf(select).peekNextStartedActivityForResult().intent;
        ActivityCustomizeList list = next(select, ActivityCustomizeList.class);
        rows(list, 2);
        click(list, 0, 3);
        list.onClickOrder(null);
        // Ordering finishes the list with RESULT_OK.
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        CartItem item = PIO.getShoppingCart(list).getItems().get(0);
        assertEquals("Prints", item.getProductName());
        assertEquals("PRINT-4X6-GL", item.getProductVariant().getSku());
        // The cart item's quantity is the sum of the rows: 2 + 1 = 3.
        assertEquals(3, item.getQuantity());
        assertEquals(0.99, item.getPrice(), 0.001);
        assertEquals(new HashSet<String>(chosen), new HashSet<String>(item.getSelectedPhotosNames()));
        // Receiving RESULT_OK makes selection finish with RESULT_OK as well, passing the result
        // along.
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());

        // Tapping the cart item reopens the list with the quantities it was ordered with.
        ActivityCustomizeList again = editFromCart(list, ActivityCustomizeList.class);
        rows(again, 2);
        assertEquals(Arrays.asList("2", "1", "3 photos"), quantities(again));

        // The order sends the phone's photos as uploaded, each once per print
        String orderId = PIO.getLastOrder(OrderTest.placeOrder(config(), item)).getOrderId();
        // The placed order is read back by its id and its first item checked.
        JSONObject ordered = CartTest.get(config(), "orders/" + orderId, "").getJSONArray("Items").getJSONObject(0);
        JSONArray urls = ordered.getJSONArray("ImageUrls");
        assertEquals(3, ordered.getInt("Quantity"));
        // Quantities 2 and 1 give three image URLs: the first photo's upload twice, then the
        // second photo's.
        assertEquals(3, urls.length());
        assertTrue(urls.getString(0), urls.getString(0).matches("https://.*/v1/images/IMG\\d+"));
        assertEquals(urls.getString(0), urls.getString(1));
        assertNotEquals(urls.getString(1), urls.getString(2));
    }

    @Test
    public void backAsksBeforeTheEditsAreDropped() throws Exception {
        // Two prints at one each go into the cart, then the item is reopened and row 0 raised to
        // 2.
        ActivityCustomizeList list = prints(2);
        list.onClickOrder(null);
        waitFor(list::isFinishing);
        ActivityCustomizeList edit = editFromCart(list, ActivityCustomizeList.class);
        rows(edit, 2);
        click(edit, 0, 3);

        // Back after an edit asks first; declining keeps the screen and the edited counts.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.confirm_leaving_design), answer(false));
        assertFalse(edit.isFinishing());
        assertEquals(Arrays.asList("2", "1", "3 photos"), quantities(edit));
        // Accepting leaves without saving, so the cart item keeps its quantity of 2.
        edit.onBackPressed();
        answer(true);
        assertTrue(edit.isFinishing());
        assertEquals(2, PIO.getShoppingCart(edit).getItems().get(0).getQuantity());
    }

    @Test
    public void quantityAndRemovalRules() throws Exception {
        // A photo that can't be read loses its row
        ActivitySelectPhotos select = selectPhotos(57, "PRINT-4X6-GL", "Single", 1);
        List<String> chosen = pick(select, 2);
        // Moving the first photo's file away makes it unreadable, so only one row loads and a
        // toast reports it.
        File photo = new File(chosen.get(0)), away = new File(folder.getRoot(), "away");
        assertTrue(photo.renameTo(away));
        ActivityCustomizeList prints = next(select, ActivityCustomizeList.class);
        rows(prints, 1);
        assertEquals(prints.getString(R.string.image_failed_to_download), ShadowToast.getTextOfLatestToast());
        // The file is put back so the rest of the test and the folder cleanup find it.
        assertTrue(away.renameTo(photo));

        // Removing the last photo of a new list goes back to photo selection
        prints.findViewById(R.id.listview_customize_list).findViewById(R.id.imageview_item_remove).performClick();
        // With no rows left a new list finishes and starts selection again; getBooleanExtra
        // defaults to true here, so the assertion passes only if ADD_MORE_PHOTOS is present and
        // false.
        assertTrue(prints.isFinishing());
        Intent back = shadowOf(prints).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySelectPhotos.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("ADD_MORE_PHOTOS", true));

        // A set takes at most its number of pieces; an order short of it is filled by duplicating, from the first photo on
        select = selectPhotos(16, "COASTER-SQ", "Set of 4", 4);
        pick(select, 2);
        ActivityCustomizeList coasters = next(select, ActivityCustomizeList.class);
        rows(coasters, 2);
        // Row 0 goes from 1 to 2 to 3, reaching the set's four pieces together with row 1; the
        // third plus is refused with a toast and nothing changes.
        click(coasters, 0, 3);
        click(coasters, 0, 3);
        click(coasters, 0, 3);
        assertEquals("Coasters takes at most 4 photos.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3", "1", "4 coasters"), quantities(coasters));
        // Back at 1 + 1 = 2 of 4, ordering asks with the count and the set size, and accepting
        // fills the set.
        click(coasters, 0, 1);
        click(coasters, 0, 1);
        coasters.onClickOrder(null);
        assertEquals(coasters.getString(R.string.dialog_image_count, 2, 4), answer(true));
        waitFor(coasters::isFinishing);
        // One set goes in the cart. The two missing pieces are duplicated from the first photo on:
        // the spaces' quantities go from 1,1 to 2,1 and then to 2,2.
        CartItem set = PIO.getShoppingCart(coasters).getItems().get(0);
        assertEquals(1, set.getQuantity());
        assertEquals(4, set.getProductType());
        List<Integer> pieces = new ArrayList<Integer>();
        for (Space space : set.getCustomizeProduct().getSpaces()) {
            pieces.add(space.getQuantity());
        }
        assertEquals(Arrays.asList(2, 2), pieces);

        // Removing the last photo of an edited cart item drops the item from the cart
        PIO.setShoppingCart(coasters, new ShoppingCart());
        ViewUtils.clearSelectedPhotos(coasters);
        ActivityCustomizeList list = prints(1);
        list.onClickOrder(null);
        waitFor(list::isFinishing);
        ActivityCustomizeList edit = editFromCart(list, ActivityCustomizeList.class);
        rows(edit, 1);
        // Minus on the only print of an edited item, once accepted, finishes the screen and takes
        // the item out of the cart.
        click(edit, 0, 1);
        answer(true);
        assertTrue(edit.isFinishing());
        assertTrue(PIO.getShoppingCart(edit).getItems().isEmpty());
    }
}
