package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.StockSteps.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StorageItemTransferTest {

    @Before
    public void setUp() {
        // Runs before each test because the tests move items and stock in the shared store.
        TestSupport.startServer();
    }

    private static StorageItemTransferActivity open() {
        return StockSteps.open(TestSupport.USER, TestSupport.PASSWORD, R.id.main_storage_item_transfer_button,
                StorageItemTransferActivity.class);
    }

    private static JsonObject item(String code) {
        return StandInServer.store().find("storageItems", "StorageItemCode", code);
    }

    /**
     * queued is the row count expected after this scan, so a scan that adds no row makes the wait
     * time out and fail.
     */
    private static void queue(StorageItemTransferActivity screen, String code, int queued) {
        TestSupport.scan(screen, code);
        TestSupport.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.asn_picker_list_view)).getChildCount() == queued);
    }

    @Test
    public void cartonsMovedToALocationTakeTheirStockAndTheScreenStartsAgain() {
        StorageItemTransferActivity screen = open();
        queue(screen, "CTN0001", 1); // inside pallet PAL0001 in B-01-01
        queue(screen, "CTN0002", 2);
        scan(screen, "CTN0002", "Carton/pallet already scanned!");
        scan(screen, "CTN9999", "Could not find carton/pallet");
        screen.findViewById(R.id.storage_item_transfer_destination_button).performClick();
        scan(screen, "A-02-01", "A-02-01 selected!");
        screen.findViewById(R.id.storage_item_transfer_transfer_button).performClick();

        // On success the screen finishes and starts a fresh copy of itself.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(StorageItemTransferActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // CTN0001 leaves its pallet, so its parent link is cleared, and both cartons take location
        // 3, the id these assertions expect for A-02-01.
        assertTrue(item("CTN0001").get("ParentStorageItemId").isJsonNull());
        assertEquals(3, item("CTN0001").get("LocationId").getAsInt());
        assertEquals(3, item("CTN0002").get("LocationId").getAsInt());
        // The stock rows held by both cartons move with them.
        assertEquals(3, StockSteps.stock(105, "StorageItemId", 2).get(0).get("LocationId").getAsInt());
        assertEquals(3, StockSteps.stock(102, "StorageItemId", 3).get(0).get("LocationId").getAsInt());
    }

    @Test
    public void aPalletCannotGoIntoACartonItHoldsWhileAnotherCartonCan() {
        StorageItemTransferActivity screen = open();
        queue(screen, "PAL0001", 1);
        queue(screen, "CTN0002", 2);
        screen.findViewById(R.id.storage_item_transfer_destination_button).performClick();
        scan(screen, "CTN0001", "CTN0001 selected!");
        screen.findViewById(R.id.storage_item_transfer_transfer_button).performClick();

        ViewGroup list = screen.findViewById(R.id.asn_picker_list_view);
        // Each row's result arrives with its own answer, so the wait needs both sub texts filled,
        // not just two rows.
        TestSupport.waitFor(() -> list.getChildCount() == 2
                && !((TextView) list.getChildAt(0).findViewById(R.id.circle_list_item_sub_text)).getText().toString().isEmpty()
                && !((TextView) list.getChildAt(1).findViewById(R.id.circle_list_item_sub_text)).getText().toString().isEmpty());
        // PAL0001 is refused because CTN0001 sits inside it, yet CTN0002 from the same queue still
        // moves.
        assertEquals("Cannot move PAL0001 into itself or what it holds", sub(list.getChildAt(0)));
        assertEquals(Color.RED, colour(list.getChildAt(0)));
        assertEquals("Successfully moved!", sub(list.getChildAt(1)));
        assertEquals(Color.GREEN, colour(list.getChildAt(1)));
        // CTN0002 now hangs under CTN0001 (storage item 2), and its stock takes location 4, where
        // the refused pallet also stays.
        assertEquals(2, item("CTN0002").get("ParentStorageItemId").getAsInt());
        assertEquals(4, StockSteps.stock(102, "StorageItemId", 3).get(0).get("LocationId").getAsInt());
        assertEquals(4, item("PAL0001").get("LocationId").getAsInt());
    }

    private static String sub(View row) {
        return ((TextView) row.findViewById(R.id.circle_list_item_sub_text)).getText().toString();
    }

    /**
     * The badge background must be a ColorDrawable or the cast throws.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.circle_list_item_no_text).getBackground()).getColor();
    }
}
