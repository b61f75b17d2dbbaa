/*
 * Exercises open orders, standard tote picking, unpickable lines and scan to despatch through the
 * app's screens, checking results in the StandInServer store. setUp starts the server and signs in
 * with a printer preference set. openOrders, orderRow and row find screens and list rows, and
 * openStandardOrderWithTote brings SO-2001 to the point where locations are scanned. The tests
 * scan barcodes and wait on the prompt text, then read the stored order and item records with
 * stored to confirm what the server received.
 */
package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.TestSupport.follow;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static com.eldatia.mintsoftwms.TestSupport.scan;
import static com.eldatia.mintsoftwms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.pickers.OrderFlexiPickerActivity;
import com.eldatia.mintsoftwms.pickers.OrderPickerActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.Stock;

/** Open orders, standard tote picking and scan to despatch. */
@RunWith(RobolectricTestRunner.class)
public class OrderPickingTest {
    /**
     * The signed-in main menu, made fresh for each test; every test starts from it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = signIn();
    }

    /** Signs in with warehouse 1 and the stand-in printer chosen. */
    static MainActivity signIn() {
        // The server is started before signing in, since sign-in talks to it.
        TestSupport.startServer();
        return TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD,
                R.string.connected_printer_preference, "00:11:22:33:44:55");
    }

    /**
     * Looks a record up by its ID field in the named store collection, e.g. stored("orders",
     * 2001).
     */
    static JsonObject stored(String collection, int id) {
        return StandInServer.store().find(collection, "ID", id);
    }

    static OrderListActivity openOrders(MainActivity main) {
        main.findViewById(R.id.main_tote_picking_button).performClick();
        OrderListActivity list = follow(main, OrderListActivity.class);
        // The list fills after the load answer, so it waits for at least one row before callers
        // search it.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.open_order_list_container)).getChildCount() > 0);
        return list;
    }

    /** The list row (or any child of parent) showing the text in the TextView with the given id. */
    static View row(ViewGroup parent, int textId, String text) {
        // Checks each direct child; a child without a view of textId is skipped, the first match
        // wins, and null means none matched.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView label = parent.getChildAt(i).findViewById(textId);
            // contentEquals compares the String with the label's CharSequence without converting
            // it first.
            if (label != null && text.contentEquals(label.getText())) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    static View orderRow(OrderListActivity list, String orderNumber) {
        // Order rows are matched on their main text, the order number such as SO-2001, not the
        // numeric ID scanned elsewhere.
        return row(list.findViewById(R.id.open_order_list_container), R.id.open_order_list_main_text, orderNumber);
    }

    @Test
    public void openOrdersListScannedOrdersAndThePickingTypeChoice() {
        OrderListActivity list = openOrders(main);
        // SO-2004, whose picking is complete, and SO-2005 are not listed.
        assertTrue(orderRow(list, "SO-2001") != null && orderRow(list, "SO-2006") != null);
        assertTrue(orderRow(list, "SO-2004") == null && orderRow(list, "SO-2005") == null);

        // Scans take the numeric order ID, so 2004 finds SO-2004 even though it is not listed.
        scan(list, "2004");
        waitFor(() -> prompt(list).equals("Picking already complete for Order ID:2004"));
        scan(list, "9999");
        waitFor(() -> prompt(list).equals("Unable to Find Order with ID:9999"));
        // SO-1001 is in a batch: no order picker takes its type.
        scan(list, "1001");
        waitFor(() -> prompt(list).equals("Picking Type:OneLabelPerPick is not supported on this version!"));
        // SO-2003 has no picking type: scanned or tapped, the user chooses Flexi Pick, which is assigned by its ordinal.
        scan(list, "2003");
        // The choice is an AlertDialog; dismissing it leaves the type unset, so tapping the row
        // asks again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping its row asks the same.
        orderRow(list, "SO-2003").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button accepts Flexi Pick, which opens OrderFlexiPickerActivity and saves
        // FlexiPick and the signed-in user on the order.
        follow(list, OrderFlexiPickerActivity.class);
        assertEquals("FlexiPick", stored("orders", 2003).get("PickingType").getAsString());
        assertEquals(TestSupport.USER, stored("orders", 2003).get("AssignedUser").getAsString());
    }

    private OrderPickerActivity openStandardOrderWithTote() {
        OrderListActivity list = openOrders(main);
        orderRow(list, "SO-2001").performClick();
        OrderPickerActivity picker = follow(list, OrderPickerActivity.class);
        // A standard order asks for a tote before any location.
        waitFor(() -> prompt(picker).equals("Please Scan Tote"));
        scan(picker, "TOTE1");
        waitFor(() -> prompt(picker).equals("Scan Location Barcode"));
        // The scanned tote and the Standard type are both stored on the order.
        assertEquals("TOTE1", stored("orders", 2001).get("Tote").getAsString());
        assertEquals("Standard", stored("orders", 2001).get("PickingType").getAsString());
        return picker;
    }

    private static void pickSecondLine(OrderPickerActivity picker) {
        // A-01-02 is the second line's location; after its single product scan no line remains, so
        // the picker finishes.
        scan(picker, "A-01-02");
        scan(picker, "5012345678917");
        waitFor(() -> picker.isFinishing());
    }

    @Test
    public void standardTotePickingToTheFinishedScreen() {
        OrderPickerActivity picker = openStandardOrderWithTote();
        scan(picker, "A-01-02");
        // The next line is at A-01-01, so scanning A-01-02 first is refused with the
        // incorrect-location prompt and nothing is picked.
        assertEquals(picker.getString(R.string.scanning_incorrect_location), prompt(picker));
        scan(picker, "A-01-01");
        // Two scans of the same barcode fill the line's quantity of 2, and the location text then
        // moves to A-01-02.
        scan(picker, "5012345678900");
        scan(picker, "5012345678900");
        waitFor(() -> ((TextView) picker.findViewById(R.id.order_picker_location_text)).getText().toString().equals("A-01-02"));
        assertEquals(2, stored("orderItems", 2001).get("PickedQuantity").getAsInt());
        // Part-way through, the order is PICKINGSTARTED; it becomes PICKED only after the last
        // line.
        assertEquals("PICKINGSTARTED", stored("orders", 2001).get("Status").getAsString());
        pickSecondLine(picker);

        FullScreenMessageActivity done = follow(picker, FullScreenMessageActivity.class);
        assertEquals(picker.getString(R.string.batch_completely_finished_message),
                ((TextView) done.findViewById(R.id.message_activity_textview)).getText().toString());
        assertEquals("PICKED", stored("orders", 2001).get("Status").getAsString());
        // After the two units, the stored quantity for 101 at location 1 reads 48.
        assertEquals(48, Stock.qty(StandInServer.store(), 101, 1));
    }

    /**
     * Opens the unpickable action from the toolbar menu, confirms it and clicks the list entry at
     * index which; the tests use 1 for an alternative location and 0 for skipping.
     */
    private static void chooseUnpickableAction(OrderPickerActivity picker, int which) {
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_unpickable, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The actions list appears only after the confirm button, so the fragment is waited for by
        // its tag before it is looked up and clicked.
        waitFor(() -> picker.getSupportFragmentManager().findFragmentByTag("unpickable_product_actions_dialog") != null);
        DialogFragment actions = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("unpickable_product_actions_dialog");
        ((AlertDialog) actions.getDialog()).getListView().performItemClick(null, which, which);
    }

    @Test
    public void unpickableLineMovesToAnAlternativeLocationThenIsSkipped() {
        OrderPickerActivity picker = openStandardOrderWithTote();
        TextView location = picker.findViewById(R.id.order_picker_location_text);
        // Action 1 offers the other locations holding the line's stock.
        chooseUnpickableAction(picker, 1);
        // B-01-02 is the only other location holding the two units; it is confirmed by scanning it.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 1);
        scan(picker, "B-01-02");
        waitFor(() -> location.getText().toString().equals("B-01-02"));
        // Scanning the offered location moves the line: its stored LocationId becomes 5 and the
        // screen shows B-01-02.
        assertEquals(5, stored("orderItems", 2001).get("LocationId").getAsInt());

        // The first skip fails on the server; skipped again, the order is still marked.
        StandInServer.failNext("api_mark_order_picking_skipped");
        chooseUnpickableAction(picker, 0);
        waitFor(() -> prompt(picker).startsWith("Unknown Server Error"));
        chooseUnpickableAction(picker, 0);
        // After the skip, the picker goes on to the next line at A-01-02.
        waitFor(() -> location.getText().toString().equals("A-01-02"));
        assertTrue(stored("orders", 2001).get("PickingSkipped").getAsBoolean());
        // The skip is noted as an order comment.
        waitFor(() -> stored("orders", 2001).getAsJsonArray("Comments").size() == 1);
        pickSecondLine(picker);
        FullScreenMessageActivity done = follow(picker, FullScreenMessageActivity.class);
        // With one line skipped, the finish screen shows the partial message, not the complete
        // one.
        assertEquals(picker.getString(R.string.batch_partially_finished_message),
                ((TextView) done.findViewById(R.id.message_activity_textview)).getText().toString());
    }

    @Test
    public void scanToDespatchDespatchesAPickedOrderAndRefusesOthers() {
        main.findViewById(R.id.main_scan_to_despatch_button).performClick();
        ScanToDespatchActivity despatch = follow(main, ScanToDespatchActivity.class);
        // Despatch also scans the numeric order ID, while the prompt uses the order number.
        scan(despatch, "2005");
        waitFor(() -> prompt(despatch).equals("Order SO-2005 despatched"));
        assertTrue(stored("orders", 2005).get("Despatched").getAsBoolean());
        // SO-2001 still has items to pick, so it is refused and its Despatched flag stays false.
        scan(despatch, "2001");
        waitFor(() -> prompt(despatch).equals("Order SO-2001 still has items to pick"));
        assertFalse(stored("orders", 2001).get("Despatched").getAsBoolean());
    }
}
