/*
 * Exercises batch picking end to end. setUp signs in with a printer address and product image
 * download turned on, opens the batch list and waits for its rows. Each test then scans or taps
 * batches there, or uses open() to reach a picker. Picks are driven by scans, keypad presses and
 * dialog buttons. Results are read back from the server's store (batches, orders, orderItems,
 * stock) and from the labels collected in BluetoothConnection.sent().
 */
package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.pickers.BatchPickerActivity;
import com.eldatia.mintsoftwms.pickers.BulkPickerActivity;
import com.eldatia.mintsoftwms.pickers.MultiOrderMultiTotePickerActivity;
import com.eldatia.mintsoftwms.pickers.MultiTotePickerActivity;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.Stock;

/** Batch picking: the open batch list, its routing, and the four batch pickers on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BatchPickingTest {
    /**
     * Set in setUp before each test: the batch list screen and its row container.
     */
    private OrderListActivity list;
    private ViewGroup rows;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Clears labels recorded earlier, so sent().get(0) refers to this test's first label.
        BluetoothConnection.sent().clear();
        // A connected printer address lets pickers print labels, and image download is turned on
        // for the product image check.
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD,
                R.string.connected_printer_preference, "00:11:22:33:44:55", R.string.product_image_download_pref_key, true);
        main.findViewById(R.id.main_batch_picking_button).performClick();
        list = TestSupport.follow(main, OrderListActivity.class);
        rows = list.findViewById(R.id.open_order_list_container);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
    }

    @Test
    public void listShowsOpenBatchesAndAScannedBatchIsAssignedAndRouted() {
        // Batch 6 is complete and batch 7 is in the other warehouse.
        assertEquals(5, rows.getChildCount());
        assertEquals("BATCH-0001", text(rows.getChildAt(0), R.id.open_order_list_main_text));
        scanExpecting(list, "99", "Unable to Find Batch with ID:99");
        scanExpecting(list, "6", "Picking already complete on Batch ID:6");
        // Each refused scan only changes the prompt and starts no picker.
        scanExpecting(list, "3", "Picking Type:BulkPaperless is not supported on this version!");

        // Batch 4 is accepted. The scan assigns it to the signed-in user and starts the multi-tote
        // picker with the batch id as a string extra.
        TestSupport.scan(list, "4");
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MultiTotePickerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra(list.getString(R.string.batch_id_tag)));
        assertEquals(TestSupport.USER, batch(4).get("AssignedUser").getAsString());
    }

    @Test
    public void tappedBatchRowsWithNoOrAnOrdersPickingTypeAreRefused() {
        // Batch 2 comes without a picking type, batch 4 (open to all) with an order's Standard type.
        batch(2).add("MobilePickingType", JsonNull.INSTANCE);
        batch(4).addProperty("MobilePickingType", "Standard");
        // onRefresh reloads the list so the changed picking types apply. The swipe spinner
        // stopping marks the reload as finished.
        list.onRefresh();
        TestSupport.waitFor(() -> !((SwipeRefreshLayout) list.findViewById(R.id.order_list_swipe_refresh_content)).isRefreshing());
        OrderPickingTest.row(rows, R.id.open_order_list_main_text, "BATCH-0002").performClick();
        // The missing type is refused at once. The unsupported-type prompt arrives later, hence
        // the waitFor on the next check.
        assertEquals("No Picking Type set on Batch ID:2", prompt(list));
        OrderPickingTest.row(rows, R.id.open_order_list_main_text, "BATCH-0004").performClick();
        TestSupport.waitFor(() -> "Picking Type:Standard is not supported on this version!".equals(prompt(list)));
        // peek leaves the queue unchanged, and it shows neither refused row started an activity.
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);
    }

    @Test
    public void oneLabelPerPickPrintsEachLabelAndFinishesTheBatch() {
        BatchPickerActivity picker = open(1, BatchPickerActivity.class, "A-01-01");
        TestSupport.scan(picker, "A-01-01");
        // A line of 2 units: the second scan is counted too and ends the line.
        TestSupport.scan(picker, "5012345678900");
        TestSupport.scan(picker, "5012345678900");
        // The print dialog appears when the line is done, and the positive button prints the
        // order's label.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForLocation(picker, "A-01-02");
        assertEquals(2, item(1001).get("PickedQuantity").getAsInt());
        // The first label sent is for SO-1001, the order of the line just picked.
        assertEquals("^XA^FO50,50^ADN,36,20^FDSO-1001^FS^XZ", BluetoothConnection.sent().get(0));

        // Reprint: an order comment, and the label again, without a pick.
        picker.findViewById(R.id.order_picker_fab).performClick();
        // The reprint both adds a comment on order 1002 and sends a second label, so the test
        // waits for both together.
        TestSupport.waitFor(() -> BluetoothConnection.sent().size() == 2 && order(1002).getAsJsonArray("Comments").size() == 1);
        assertTrue(BluetoothConnection.sent().get(1).contains("SO-1002"));
        assertTrue(order(1002).getAsJsonArray("Comments").get(0).getAsJsonObject().get("Comment").getAsString()
                .startsWith("Manual Print Requested for Order Document ID:1002"));
        assertEquals(0, item(1002).get("PickedQuantity").getAsInt());

        // Override: the pick is posted without a scan.
        picker.findViewById(R.id.order_picker_override).performClick();
        // Confirming the override picks the last line, which finishes the batch and opens the
        // finished screen.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getString(R.string.batch_completely_finished_message), finished(picker));
        assertEquals(1, item(1002).get("PickedQuantity").getAsInt());
        assertTrue(batch(1).get("PickingComplete").getAsBoolean());
    }

    @Test
    public void declinedPrintStillPostsTheLinesPick() {
        BatchPickerActivity picker = open(1, BatchPickerActivity.class, "A-01-01");
        TestSupport.scan(picker, "A-01-01");
        TestSupport.scan(picker, "5012345678900");
        TestSupport.scan(picker, "5012345678900");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForLocation(picker, "A-01-02");
        assertEquals(2, item(1001).get("PickedQuantity").getAsInt());
        // Declining skips only the print, and the 2 units are still posted.
        assertTrue(BluetoothConnection.sent().isEmpty());
    }

    @Test
    public void withThePrintApiOnTheLabelIsPrintedThroughTheApi() {
        // commit writes synchronously, so the picker reads the setting when it opens.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putBoolean(list.getString(R.string.use_print_api_preference_key), true).commit();
        BatchPickerActivity picker = open(1, BatchPickerActivity.class, "A-01-01");
        TestSupport.scan(picker, "A-01-01");
        TestSupport.scan(picker, "5012345678900");
        TestSupport.scan(picker, "5012345678900");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForLocation(picker, "A-01-02");
        // With the print API on, the label request is recorded in printedDocuments instead of
        // being sent to the printer.
        assertEquals(1001, store().all("printedDocuments").get(0).get("OrderDocumentId").getAsInt());
        assertTrue(BluetoothConnection.sent().isEmpty());
        assertEquals(2, item(1001).get("PickedQuantity").getAsInt());
    }

    @Test
    public void bulkPicksEachLineForAllOrdersAndSkipsAnUnpickableOne() {
        BulkPickerActivity picker = open(2, BulkPickerActivity.class, "A-01-01");
        TestSupport.scan(picker, "A-01-01");
        // The quantity keypad: 3 units of the line for orders 1003 (2) and 1004 (1).
        picker.findViewById(R.id.order_picker_qty_image).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.keypad_button_three).performClick();
        keypad.findViewById(R.id.keypad_button_enter).performClick();
        waitForLocation(picker, "A-01-02");
        // Order 1004's share can be posted after the screen has moved on, so it is awaited.
        TestSupport.waitFor(() -> item(1004).get("PickedQuantity").getAsInt() == 1);
        assertEquals(2, item(1003).get("PickedQuantity").getAsInt());
        // Product 101 at location 1 drops by the 3 picked, from 50 to 47.
        assertEquals(47, Stock.qty(store(), 101, 1));

        // Marking the remaining line unpickable skips its one unit and ends the batch as partially
        // finished.
        picker.getToolbar().getMenu().performIdentifierAction(R.id.action_unpickable, 0);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getString(R.string.batch_partially_finished_message), finished(picker));
        assertEquals(1, item(1005).get("SkippedQuantity").getAsInt());
        assertTrue(batch(2).get("ItemsSkipped").getAsBoolean());
    }

    @Test
    public void bulkPaperlessAsksForAFreeToteThenPicks() {
        // Batch 3 is bulk paperless and asks for a tote before any location.
        BulkPickerActivity picker = open(3, BulkPickerActivity.class, "B-01-02");
        assertEquals("Please Scan Tote", prompt(picker));
        // A tote already in use is refused, while a free one is assigned to the batch.
        scanExpecting(picker, "TOTE07", "Tote TOTE07 is already in use");
        scanExpecting(picker, "TOTE30", "Scan Location Barcode");
        assertEquals("TOTE30", batch(3).get("AssignedTote").getAsString());
        TestSupport.scan(picker, "B-01-02");
        // A carton holding more than the line still needs is refused.
        scanExpecting(picker, "15012345678945", "Quantity of Scanned Carton is too big!");
        TestSupport.scan(picker, "5012345678948");
        // The first unit picked moves order 1005 to picking started.
        TestSupport.waitFor(() -> "PICKINGSTARTED".equals(order(1005).get("Status").getAsString()));
        TestSupport.scan(picker, "5012345678948");
        TestSupport.scan(picker, "5012345678948");
        assertEquals(picker.getString(R.string.batch_completely_finished_message), finished(picker));
        assertEquals(2, item(1006).get("PickedQuantity").getAsInt());
        assertEquals(1, item(1007).get("PickedQuantity").getAsInt());
        // Stock of product 105 at location 5 falls by the 3 picked (2 + 1): 40 - 3 = 37. The
        // multi-order test picks 2 and gets 38.
        assertEquals(37, Stock.qty(store(), 105, 5));
    }

    @Test
    public void multiToteConfirmsEachOrdersToteAndAssignsNewOnes() {
        MultiTotePickerActivity picker = open(4, MultiTotePickerActivity.class, "A-01-01");
        TestSupport.scan(picker, "A-01-01");
        // The picked unit must be confirmed into the order's tote, and a wrong tote is refused.
        scanExpecting(picker, "5012345678900", "Place in Tote: TOTE07 then scan tote to confirm");
        scanExpecting(picker, "TOTE99", "Wrong Tote Expecting:TOTE07");
        TestSupport.scan(picker, "TOTE07");
        waitForLocation(picker, "A-01-02");
        assertEquals(1, item(1008).get("PickedQuantity").getAsInt());

        TestSupport.scan(picker, "A-01-02");
        // Order 1008 has no tote yet, so an empty one is asked for and assigned to it before the
        // unit is confirmed.
        scanExpecting(picker, "5012345678917", "Scan an empty tote");
        scanExpecting(picker, "TOTE08", "Place 1 in TOTE08 then scan tote to confirm");
        assertEquals("TOTE08", order(1008).get("Tote").getAsString());
        TestSupport.scan(picker, "TOTE08");
        waitForLocation(picker, "B-01-02");
        assertEquals(1, item(1009).get("PickedQuantity").getAsInt());

        picker.getToolbar().getMenu().performIdentifierAction(R.id.action_unpickable, 0);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getString(R.string.batch_partially_finished_message), finished(picker));
        assertEquals(1, item(1010).get("SkippedQuantity").getAsInt());
    }

    @Test
    public void multiOrderMultiToteMovesEachUnitIntoItsOrdersTote() {
        MultiOrderMultiTotePickerActivity picker = open(5, MultiOrderMultiTotePickerActivity.class, "B-01-02");
        assertTrue(shows(picker, "SO-1009"));
        TestSupport.scan(picker, "B-01-02");
        scanExpecting(picker, "5012345678948", "Please Scan Tote");
        // A slow server: the screen is not held while the tote move is answered.
        synchronized (store()) {
            TestSupport.scan(picker, "TOTEA");
        }
        // After the lock is released, the unit is posted for order 1009 and the screen moves on to
        // SO-1010.
        TestSupport.waitFor(() -> item(1011).get("PickedQuantity").getAsInt() == 1 && shows(picker, "SO-1010"));
        assertEquals("TOTEA", order(1009).get("Tote").getAsString());
        TestSupport.scan(picker, "5012345678948");
        TestSupport.scan(picker, "TOTEB");
        waitForLocation(picker, "A-02-01");
        assertEquals("TOTEB", order(1010).get("Tote").getAsString());
        // Stock falls by the 2 units placed into totes, from 40 to 38.
        assertEquals(38, Stock.qty(store(), 105, 5));

        // Infinite stock: no tote, the dialog says why.
        TestSupport.scan(picker, "A-02-01");
        TestSupport.scan(picker, "5012345670010");
        // A product with infinite stock cannot go into a tote. The dialog says so, and the pick
        // still completes the batch.
        assertEquals(picker.getString(R.string.infinite_stock_cannot_be_put_in_tote),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(picker.getString(R.string.batch_completely_finished_message), finished(picker));
        assertEquals(1, item(1013).get("PickedQuantity").getAsInt());
    }

    @Test
    public void pickersShowProductDetailsFlagLocationsAndListAlternatives() {
        BulkPickerActivity picker = open(2, BulkPickerActivity.class, "A-01-01");
        // Waits until the product description and the order number are both drawn somewhere in the
        // window.
        TestSupport.waitFor(() -> shows(picker, "A small blue widget") && shows(picker, "SO-1003"));
        // The product image is downloaded from its URL (product_image_download_pref_key is on).
        ImageView image = picker.findViewById(R.id.product_image);
        TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        picker.getToolbar().getMenu().performIdentifierAction(R.id.action_flag_location, 0);
        // Confirming flags location 1 on the server, and a toast reports it.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "Location A-01-01 flagged".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store().find("locations", "ID", 1).get("Flagged").getAsBoolean());

        picker.findViewById(R.id.order_picker_location_image).performClick();
        TestSupport.waitFor(() -> picker.getFragmentManager().findFragmentByTag("LocationDialog") != null);
        ListView locations = ((android.app.DialogFragment) picker.getFragmentManager().findFragmentByTag("LocationDialog"))
                .getDialog().findViewById(R.id.available_location_list_view);
        // The alternative locations load asynchronously, and two are expected.
        TestSupport.waitFor(() -> locations.getAdapter().getCount() == 2);
    }

    private <T extends PickerActivityBase> T open(int batchId, Class<T> type, String firstLocation) {
        // Rows carry their batch id as a string tag, and every row with a matching tag is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (String.valueOf(batchId).equals(rows.getChildAt(i).getTag(R.string.batch_id_tag))) {
                rows.getChildAt(i).performClick();
            }
        }
        T picker = TestSupport.follow(list, type);
        waitForLocation(picker, firstLocation);
        return picker;
    }

    private static void waitForLocation(Activity picker, String location) {
        // Reads the location text from the whole window, so the same wait works for every picker
        // type.
        TestSupport.waitFor(() -> location.equals(text(picker.getWindow().getDecorView(), R.id.order_picker_location_text)));
    }

    private static void scanExpecting(Activity activity, String barcode, String message) {
        TestSupport.scan(activity, barcode);
        TestSupport.waitFor(() -> message.equals(prompt(activity)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth first for a TextView with exactly this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    /** The message of the finished screen the picker opens. */
    private static String finished(Activity picker) {
        // The finished screen's message is read from the started intent's string extra, so that
        // screen is never built.
        TestSupport.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        return shadowOf(picker).getNextStartedActivity().getStringExtra(picker.getString(R.string.message_text_key));
    }

    /**
     * Short accessors into the server's store by table and ID, shared by the assertions and by the
     * seeding of records.
     */
    private static standin.server.Store store() {
        return StandInServer.store();
    }

    private static JsonObject batch(int id) {
        return store().find("batches", "ID", id);
    }

    private static JsonObject order(int id) {
        return store().find("orders", "ID", id);
    }

    private static JsonObject item(int id) {
        return store().find("orderItems", "ID", id);
    }
}
