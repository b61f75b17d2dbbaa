package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatia.mintsoftwms.pickers.BulkWithReBinningPickerActivity;
import com.eldatia.mintsoftwms.pickers.ReBinningPickerActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.Stock;
import standin.server.Store;

/** Re-binning: sub-batch picking into totes, re-binning batches into slots, tote consolidation. */
@RunWith(RobolectricTestRunner.class)
public class ReBinningTest {
    private final Store store = StandInServer.store();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private static ReBinningMenuActivity openMenu(String user, String password) {
        MainActivity main = TestSupport.signInToWarehouse(user, password, R.string.selected_zone_preference, 1);
        main.findViewById(R.id.main_batch_rebinning_picking_button).performClick();
        return TestSupport.follow(main, ReBinningMenuActivity.class);
    }

    private static <T extends Activity> T open(int button, Class<T> type) {
        ReBinningMenuActivity menu = openMenu(TestSupport.USER, TestSupport.PASSWORD);
        menu.findViewById(button).performClick();
        return TestSupport.follow(menu, type);
    }

    /** Scans (unless barcode is null) and waits for the prompt to show the expected text. */
    private static void scan(Activity activity, String barcode, String expectedPrompt) {
        if (barcode != null) {
            TestSupport.scan(activity, barcode);
        }
        try {
            TestSupport.waitFor(() -> prompt(activity).equals(expectedPrompt));
        } catch (AssertionError e) {
            assertEquals(expectedPrompt, prompt(activity));
        }
    }

    private static String rowText(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    private JsonObject find(String collection, Object id) {
        return store.find(collection, collection.equals("totes") ? "Barcode" : "ID", id);
    }

    private int number(String collection, Object id, String field) {
        return find(collection, id).get(field).getAsInt();
    }

    @Test
    public void subBatchIsPickedIntoAToteFromTheReBinningMenu() {
        SubBatchListActivity list = open(R.id.main_sub_batch_picking_button, SubBatchListActivity.class);
        LinearLayout rows = list.findViewById(R.id.open_sub_batch_list_container);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        // Only the free open sub-batch of zone 1: not the other zone's, a picked one or another picker's.
        assertEquals(1, rows.getChildCount());
        assertEquals("REBIN-300/1", rowText(rows, 0, R.id.open_order_list_main_text));

        TestSupport.scan(list, "301");
        BulkWithReBinningPickerActivity picker = TestSupport.follow(list, BulkWithReBinningPickerActivity.class);
        assertEquals(TestSupport.USER, find("subBatches", 301).get("AssignedUser").getAsString());
        scan(picker, null, "Please Scan Tote");
        // A tote still holding another sub-batch's picks is refused.
        scan(picker, "TOTE305", "Tote TOTE305 is already in use");
        scan(picker, "TOTE301", "Scan Location Barcode");
        // Sub-batch lines are per product and location: 2 + 1 of product 101 at location 1, then 102 at 2.
        scan(picker, "1", "Scan Product Barcode");
        // A slow server: the later scans come before the start-picking answer, and each one counts.
        synchronized (store) {
            for (int i = 0; i < 3; i++) {
                TestSupport.scan(picker, "5012345678900");
            }
        }
        scan(picker, null, "Scan Location Barcode");
        scan(picker, "2", "Scan Product Barcode");
        TestSupport.scan(picker, "5012345678917");
        FullScreenMessageActivity done = TestSupport.follow(picker, FullScreenMessageActivity.class);

        assertEquals(picker.getString(R.string.batch_completely_finished_message),
                ((TextView) done.findViewById(R.id.message_activity_textview)).getText().toString());
        assertTrue(find("subBatches", 301).get("InitialPickingComplete").getAsBoolean());
        assertEquals(301, number("totes", "TOTE301", "SubBatchId"));
        assertEquals(2, number("orderItems", 3001, "BulkPickedQuantity"));
        assertEquals(1, number("orderItems", 3003, "BulkPickedQuantity"));
        assertEquals(47, Stock.qty(store, 101, 1));
        assertEquals("PICKINGSTARTED", find("orders", 3002).get("Status").getAsString());
    }

    @Test
    public void batchIsReBinnedFromPickingToteIntoOrderSlots() {
        BatchesToReBinListActivity list = open(R.id.main_rebin_button, BatchesToReBinListActivity.class);
        LinearLayout rows = list.findViewById(R.id.open_batches_to_rebin_list_container);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        // Batch 300 still has sub-batches being picked; 310's picking tote waits in buffer location BUF01.
        assertEquals(1, rows.getChildCount());
        assertTrue(rowText(rows, 0, R.id.open_order_list_main_text).contains("BUF01"));

        // Its picking tote finds the batch, which is then assigned.
        TestSupport.scan(list, "TOTE311");
        ReBinningPickerActivity picker = TestSupport.follow(list, ReBinningPickerActivity.class);
        assertEquals(TestSupport.USER, find("batches", 310).get("AssignedUser").getAsString());
        assertEquals("Scan a Picking Tote to Begin!", prompt(picker));
        // The screen shows nothing while its four start-up answers arrive (one after another, the totes second, the
        // slot map last, before any later answer): a tote scanned before the totes are in is not checked.
        TestSupport.waitFor(() -> {
            TestSupport.scan(picker, "TOTE303");
            return prompt(picker).equals(picker.getString(R.string.tote_not_on_batch));
        });
        scan(picker, "TOTE311", picker.getString(R.string.scan_product_barcode));
        // A carton of 12 for SO-3011's 2 units is refused.
        scan(picker, "15012345678907", "Please break up carton!");

        // SO-3011 (2 x 101) has no slot yet: an empty slot, then its tote. SLOT02 is SO-3012's.
        scan(picker, "5012345678900", picker.getString(R.string.place_item_in_empty_slot));
        scan(picker, "SLOT02", "Slot SLOT02 is in use by order SO-3012");
        scan(picker, "SLOT01", picker.getString(R.string.scan_slot_tote));
        scan(picker, "TOTE901", "Place item in SLOT01 and scan next product.");
        // The second unit goes to the slot the order now has; then its tote is pushed through.
        scan(picker, "5012345678900", picker.getString(R.string.place_item_in_slot_x, "SLOT01"));
        scan(picker, "SLOT01", picker.getString(R.string.correct_barcode_scan_slot_tote_to_confirm_push_through, "SLOT01"));
        // SO-3012 got slot SLOT02 and tote TOTE902 on an earlier visit (slot and tote maps). A slow server:
        // its next product is scanned before SO-3011's push-through is answered.
        synchronized (store) {
            scan(picker, "TOTE901", picker.getString(R.string.scan_product_barcode));
            scan(picker, "5012345678917", picker.getString(R.string.place_item_in_slot_x, "SLOT02"));
        }
        scan(picker, "SLOT02", picker.getString(R.string.correct_barcode_scan_slot_tote_to_confirm_push_through, "SLOT02"));
        TestSupport.scan(picker, "TOTE902");
        TestSupport.follow(picker, FullScreenMessageActivity.class);

        TestSupport.waitFor(() -> find("orders", 3012).has("ReBinned"));
        for (int order : new int[]{3011, 3012}) {
            assertTrue(find("orders", order).get("ReBinned").getAsBoolean());
            assertTrue(find("orders", order).get("Slot").isJsonNull());
            assertEquals("PICKED", find("orders", order).get("Status").getAsString());
        }
        assertEquals("TOTE901", find("orders", 3011).get("Tote").getAsString());
        assertEquals(2, number("orderItems", 3011, "PickedQuantity"));
        assertTrue(find("batches", 310).get("PickingComplete").getAsBoolean());
    }

    @Test
    public void aReBinnedUnitTheServerDidNotTakeIsReBinnedAgain() {
        BatchesToReBinListActivity list = open(R.id.main_rebin_button, BatchesToReBinListActivity.class);
        TestSupport.scan(list, "TOTE311");
        ReBinningPickerActivity picker = TestSupport.follow(list, ReBinningPickerActivity.class);
        TestSupport.waitFor(() -> {
            TestSupport.scan(picker, "TOTE311");
            return prompt(picker).equals(picker.getString(R.string.scan_product_barcode));
        });
        scan(picker, "5012345678900", picker.getString(R.string.place_item_in_empty_slot));
        scan(picker, "SLOT01", picker.getString(R.string.scan_slot_tote));
        // The first unit's pick update fails: SO-3011 still has 2 units to re-bin.
        StandInServer.failNext("api_MarkBatchReBinItemPicked");
        TestSupport.scan(picker, "TOTE901");
        TestSupport.waitFor(() -> "Unable to mark item as picked".equals(ShadowToast.getTextOfLatestToast()));
        scan(picker, "5012345678900", picker.getString(R.string.place_item_in_slot_x, "SLOT01"));
        scan(picker, "SLOT01", "Place item in SLOT01 and scan next product.");
        scan(picker, "5012345678900", picker.getString(R.string.place_item_in_slot_x, "SLOT01"));
        scan(picker, "SLOT01", picker.getString(R.string.correct_barcode_scan_slot_tote_to_confirm_push_through, "SLOT01"));
        assertEquals(2, number("orderItems", 3011, "PickedQuantity"));
    }

    @Test
    public void pickedToteIsConsolidatedIntoTheBufferLocationOfItsBatch() {
        ToteConsolidationListActivity list = open(R.id.main_tote_consolidation_button, ToteConsolidationListActivity.class);
        LinearLayout rows = list.findViewById(R.id.open_tote_consolidation_list_container);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getChildCount());
        assertEquals("REBIN-300/3", rowText(rows, 0, R.id.open_order_list_main_text));

        // A tote of an unpicked sub-batch is not received.
        scan(list, "TOTE305", "Something went wrong: Tote TOTE305 is still being picked");
        // Batch 300 already has a tote in BUF02, so that is suggested.
        scan(list, "TOTE303", "Please put Tote into Buffer Location: BUF02 and Scan Location");
        scan(list, "BUF01", "BUF01 holds totes of batch 310");
        scan(list, "BUF02", "Tote TOTE303 booked into BUF02");
        TestSupport.waitFor(() -> list.findViewById(R.id.tote_consolidation_list_empty_view).getVisibility() == View.VISIBLE);

        assertEquals(0, rows.getChildCount());
        assertEquals(302, number("totes", "TOTE303", "BufferLocationId"));
    }

    @Test
    public void scansRefuseWhatCannotBePickedOrReBinned() {
        ReBinningMenuActivity menu = openMenu(TestSupport.USER, TestSupport.PASSWORD);
        menu.findViewById(R.id.main_sub_batch_picking_button).performClick();
        SubBatchListActivity list = TestSupport.follow(menu, SubBatchListActivity.class);
        scan(list, "303", "Picking already complete on Sub Batch ID:303");
        scan(list, "305", "Sub batch 305 is assigned to limited@example.com");
        scan(list, "999", "Unable to Find Batch with ID:999");
        assertNull(shadowOf(list).getNextStartedActivity());

        // Batch 300's tote: the batch still has sub-batches being picked.
        menu.findViewById(R.id.main_rebin_button).performClick();
        BatchesToReBinListActivity batches = TestSupport.follow(menu, BatchesToReBinListActivity.class);
        scan(batches, "TOTE303", "Unable to Find Batch from Scan:TOTE303");
        assertNull(shadowOf(batches).getNextStartedActivity());
    }
}
