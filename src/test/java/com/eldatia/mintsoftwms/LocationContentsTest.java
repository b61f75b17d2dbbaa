/*
 * Drives the location contents screens from a signed-in main menu against StandInServer, which
 * setUp restarts before each test. Each test opens a screen with open, scans a location or storage
 * item and waits for rows. It then taps a row's plus or minus buttons and saves, and checks both
 * the row text and the quantity stored on the server. Failures are injected with
 * StandInServer.failNext before a save or load. The tests expect a failed save to leave the row
 * savable and the retry to succeed.
 */
package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.StockSteps.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.Stock;

@RunWith(RobolectricTestRunner.class)
public class LocationContentsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Opens location contents from the main menu, with the storage-items preference as given. */
    private static <T extends Activity> T open(Class<T> type, boolean withStorageItems) {
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD,
                R.string.location_contents_include_storage_items_key, withStorageItems);
        // The same button serves both screens; the preference passed to sign-in decides which
        // class the tests follow.
        main.findViewById(R.id.main_location_contents_button).performClick();
        return TestSupport.follow(main, type);
    }

    /**
     * Returns the text as a String so it can be compared with assertEquals and startsWith.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Each pass is one tap, so times taps change the pending quantity by times units, as the 40 to
     * 42 trace below shows.
     */
    private static void click(View row, int id, int times) {
        for (int i = 0; i < times; i++) {
            row.findViewById(id).performClick();
        }
    }

    @Test
    public void stockScreenListsALocationAndPostsEachEditedDifference() {
        // With storage items off, the button opens StockInLocationActivity, which lists products
        // only.
        StockInLocationActivity screen = open(StockInLocationActivity.class, false);
        TestSupport.scan(screen, "B-01-02");
        LinearLayout list = screen.findViewById(R.id.open_order_list_container);
        // B-01-02 yields two rows; the first one is edited below.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Cotton T-Shirt M", text(row, R.id.location_list_item_product_name));
        assertEquals("40 Available - 7 Allocated", text(row, R.id.location_list_item_stock_info));

        // Two plus taps take the pending quantity from 40 to 42. The failed save that follows must
        // leave the save button showing so the same edit can be retried.
        click(row, R.id.location_list_item_plus_button, 2);
        StandInServer.failNext("api_stock_movement");
        click(row, R.id.location_list_item_save_button, 1);
        TestSupport.waitFor(() -> TestSupport.prompt(screen).startsWith("Unknown Server Error"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.location_list_item_save_button).getVisibility());
        click(row, R.id.location_list_item_save_button, 1);
        // The retry posts the +2: the row then reads 42 and the server's quantity for 105 at 5
        // agrees.
        TestSupport.waitFor(() -> text(row, R.id.location_list_item_stock_info).startsWith("42"));
        assertEquals(42, Stock.qty(StandInServer.store(), 105, 5));

        // Five minus taps from 42 leave the server at 37 = 42 - 5, so the earlier +2 is not sent
        // again.
        click(row, R.id.location_list_item_minus_button, 5);
        click(row, R.id.location_list_item_save_button, 1);
        TestSupport.waitFor(() -> text(row, R.id.location_list_item_stock_info).startsWith("37"));
        assertEquals(37, Stock.qty(StandInServer.store(), 105, 5));

        // The next location's contents fail to load: no row of the last one is left to save against it.
        StandInServer.failNext("api_location_contents");
        TestSupport.scan(screen, "A-01-01");
        TestSupport.waitFor(() -> "Unable to retrieve Location contents!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed load clears B-01-02's rows and shows a toast instead of keeping them.
        assertEquals(0, list.getChildCount());
        // QUARANTINE loads with no rows, so the empty view is shown.
        TestSupport.scan(screen, "QUARANTINE");
        TestSupport.waitFor(() -> screen.findViewById(R.id.location_empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void hierarchyDrillsIntoStorageItemsAdjustsAndWalksBackUp() {
        // With storage items on, the same button opens the hierarchy screen.
        LocationHierarchyActivity screen = open(LocationHierarchyActivity.class, true);
        TestSupport.scan(screen, "B-01-01");
        LinearLayout list = screen.findViewById(R.id.open_order_list_container);
        // The pallet first, then the two serial-numbered drills standing loose in the location.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals("PAL0001", text(list.getChildAt(0), R.id.storage_item_list_item_storage_item_name));
        assertEquals("Handheld Drill", text(list.getChildAt(1), R.id.location_list_item_product_name));

        // Viewing PAL0001 replaces the list with its contents, whose first row is CTN0001.
        list.getChildAt(0).findViewById(R.id.storage_item_list_item_view_button).performClick();
        assertEquals("CTN0001", text(list.getChildAt(0), R.id.storage_item_list_item_storage_item_name));
        // Back returns one level, to B-01-01, without finishing the activity.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // hardware back walks up too
        assertEquals("B-01-01", screen.getTitle().toString());
        assertFalse(screen.isFinishing());
        // Two view taps go down again: first into PAL0001, then into CTN0001.
        list.getChildAt(0).findViewById(R.id.storage_item_list_item_view_button).performClick();
        list.getChildAt(0).findViewById(R.id.storage_item_list_item_view_button).performClick();
        assertEquals("CTN0001", screen.getTitle().toString());
        View row = list.getChildAt(0);
        // Three plus taps; the stored quantity of 23 below means this row started at 20.
        click(row, R.id.location_list_item_plus_button, 3);
        StandInServer.failNext("api_stock_in");
        click(row, R.id.location_list_item_save_button, 1);
        TestSupport.waitFor(() -> TestSupport.prompt(screen).startsWith("Unknown Server Error"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.location_list_item_save_button).getVisibility());
        click(row, R.id.location_list_item_save_button, 1);
        TestSupport.waitFor(() -> text(row, R.id.location_list_item_stock_info).startsWith("23"));
        // The first stock record matching 105 and StorageItemId 2 carries the new quantity.
        assertEquals(23, stock(105, "StorageItemId", 2).get(0).get("Quantity").getAsInt());

        // Each Up tap goes one level higher: PAL0001, then B-01-01; from the location itself it
        // starts MainActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals("PAL0001", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals("B-01-01", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageItemScanModeShowsTheItemAndBooksOutOfIt() {
        LocationHierarchyActivity screen = open(LocationHierarchyActivity.class, true);
        LinearLayout list = screen.findViewById(R.id.open_order_list_container);
        TestSupport.scan(screen, "B-01-01");
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        ((Switch) screen.findViewById(R.id.switch_scan_storage_item)).setChecked(true);
        screen.onRefresh(); // a swipe: B-01-01 is not fetched as a storage item
        SwipeRefreshLayout swipe = screen.findViewById(R.id.order_list_swipe_refresh_content);
        // The refresh is done once the spinner stops; the title still naming B-01-01 shows the
        // location was kept.
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals("B-01-01", screen.getTitle().toString());
        TestSupport.scan(screen, "CTN0001");
        // Scanning CTN0001 shows that storage item directly, with its single product row.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Cotton T-Shirt M", text(row, R.id.location_list_item_product_name));

        // Four minus taps from 20 post -4, leaving 16 on the server's record.
        click(row, R.id.location_list_item_minus_button, 4);
        click(row, R.id.location_list_item_save_button, 1);
        TestSupport.waitFor(() -> text(row, R.id.location_list_item_stock_info).startsWith("16"));
        assertEquals(16, stock(105, "StorageItemId", 2).get(0).get("Quantity").getAsInt());
    }
}
