package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.OrderPickingTest.openOrders;
import static com.eldatia.mintsoftwms.OrderPickingTest.orderRow;
import static com.eldatia.mintsoftwms.OrderPickingTest.row;
import static com.eldatia.mintsoftwms.OrderPickingTest.stored;
import static com.eldatia.mintsoftwms.TestSupport.follow;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static com.eldatia.mintsoftwms.TestSupport.scan;
import static com.eldatia.mintsoftwms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.eldatia.mintsoftwms.pickers.OrderFlexiPickerActivity;
import com.google.gson.JsonObject;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.StandInServer;
import standin.server.Stock;

/** Flexi pick with its tabs, dialogs and pack/despatch actions. */
@RunWith(RobolectricTestRunner.class)
public class FlexiPickTest {
    /**
     * The signed-in main screen from setUp, which each test uses to open the order list.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = OrderPickingTest.signIn();
    }

    private OrderFlexiPickerActivity openFlexi(String orderNumber) {
        // Opens the order list, taps the order's row and follows the started flexi-pick activity,
        // then waits until the To Pick page has a view.
        OrderListActivity list = openOrders(main);
        orderRow(list, orderNumber).performClick();
        OrderFlexiPickerActivity flexi = follow(list, OrderFlexiPickerActivity.class);
        waitFor(() -> page(flexi, 0) != null);
        return flexi;
    }

    /** The view of tab i (0 To Pick, 1 Picked, 2 Actions) once the pager has built it. */
    private static View page(OrderFlexiPickerActivity flexi, int i) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" followed by its item id,
        // which is the position here, and a page not yet built gives null.
        Fragment page = flexi.getSupportFragmentManager().findFragmentByTag("f" + i);
        return page == null ? null : page.getView();
    }

    private static View actions(OrderFlexiPickerActivity flexi) {
        ((ViewPager2) flexi.findViewById(R.id.pager)).setCurrentItem(2, false);
        waitFor(() -> page(flexi, 2) != null);
        return page(flexi, 2);
    }

    /** Taps a button (manual pick or skip) on the To Pick row of the product. */
    private static void tapOnRow(OrderFlexiPickerActivity flexi, String product, int button) {
        ((ViewPager2) flexi.findViewById(R.id.pager)).setCurrentItem(0, false);
        waitFor(() -> page(flexi, 0) != null);
        row(page(flexi, 0).findViewById(R.id.flexipick_container), R.id.flexipick_list_item_main_text, product)
                .findViewById(button).performClick();
    }

    /** The dialog of a (framework) DialogFragment the screen shows under the tag. */
    private static android.app.Dialog dialog(OrderFlexiPickerActivity flexi, String tag) {
        // These dialogs are framework DialogFragments, so they are looked up in the framework
        // fragment manager rather than the support one that holds the pager pages.
        waitFor(() -> flexi.getFragmentManager().findFragmentByTag(tag) != null);
        return ((android.app.DialogFragment) flexi.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Scans the code and waits for the prompt the screen answers with. */
    private static void scanTo(OrderFlexiPickerActivity flexi, String code, String prompt) {
        scan(flexi, code);
        waitFor(() -> prompt(flexi).equals(prompt));
    }

    private static int picked(int orderItemId) {
        return stored("orderItems", orderItemId).get("PickedQuantity").getAsInt();
    }

    private static String infoMessage(OrderFlexiPickerActivity flexi) {
        DialogFragment info = (DialogFragment) flexi.getSupportFragmentManager().findFragmentByTag("cannot_perform_action");
        String message = shadowOf((AlertDialog) info.getDialog()).getMessage().toString();
        // Dismissing the information dialog clears its tag, so a later wait for
        // "cannot_perform_action" finds only a new dialog.
        info.dismiss();
        return message;
    }

    @Test
    public void flexiPickTakesToteStorageItemProductCartonSerialAndBatchScans() {
        OrderFlexiPickerActivity flexi = openFlexi("SO-2002");
        // The tote button makes the next scan a tote code, which the server stores on the order.
        flexi.findViewById(R.id.flexipick_tote_button).performClick();
        scan(flexi, "TOTE2");
        waitFor(() -> prompt(flexi).equals("Tote assigned"));
        assertEquals("TOTE2", stored("orders", 2002).get("Tote").getAsString());
        // The whole carton CTN2001 is picked; its line is first, so the product scan after it must look past it.
        scanTo(flexi, "CTN2001", "Scan Product Barcode");
        waitFor(() -> picked(2003) == 4);
        // A pick that fails after its serial scan puts the screen back to product scanning.
        scanTo(flexi, "5012345678931", "Please Scan Serial Number");
        // The pick request after the serial scan fails once; the toast appears and the next
        // product scan is accepted as usual.
        StandInServer.failNext("api_mark_batch_item_picked");
        scan(flexi, "SN-0001");
        waitFor(() -> "Unable to mark item as picked".equals(ShadowToast.getTextOfLatestToast()));
        scanTo(flexi, "5012345678900", "Scan Product Barcode");
        scanTo(flexi, "15012345678907", "Scan Product Barcode");
        scanTo(flexi, "5012345678931", "Please Scan Serial Number");
        scanTo(flexi, "SN-0001", "Scan Product Barcode");
        // The first batch is typed into the dialog the scan opens, which confirms the scanned 1 of the 2 to pick.
        scanTo(flexi, "5012345678924", "Please Scan Batch Code");
        android.app.Dialog pick = dialog(flexi, "ManualPickDialog");
        ((EditText) pick.findViewById(R.id.dialog_manual_pick_batch_field)).setText("B2024-01");
        // Confirming the dialog picks the one scanned unit of the two to pick, with the typed
        // batch.
        pick.findViewById(R.id.dialog_manual_pick_confirm_button).performClick();
        waitFor(() -> prompt(flexi).equals("Scan Product Barcode"));
        scanTo(flexi, "5012345678924", "Please Scan Batch Code");
        scanTo(flexi, "B2024-02", "Scan Product Barcode");
        assertEquals(4, picked(2003));
        assertEquals(13, picked(2004));
        assertEquals(1, picked(2005));
        assertEquals(2, picked(2006));
        // No stock row keeps storage item 2001 once its carton has been picked in full.
        assertTrue(StandInServer.store().where("stock", "StorageItemId", 2001).isEmpty());
    }

    @Test
    public void manualPickOfASerialAndBatchLineAsksForTheSerialFirst() {
        OrderFlexiPickerActivity flexi = openFlexi("SO-2002");
        // Opens the manual pick dialog from the torch row instead of scanning its barcode.
        tapOnRow(flexi, "Rechargeable Torch", R.id.flexipick_list_item_manual_button);
        // Its line logs serial and batch; Confirm checks the serial first, so the serial is asked for first.
        dialog(flexi, "ManualPickDialog");
        assertEquals("Please Scan Serial Number", prompt(flexi));
        scan(flexi, "TS-002");
        assertEquals("Please Scan Batch Code", prompt(flexi));
        // The serial and then the batch are scanned into the open dialog, which picks one torch.
        scan(flexi, "TB-01");
        waitFor(() -> picked(2007) == 1);
        List<JsonObject> left = Stock.rows(StandInServer.store(), 2001, 3);
        // Only the serial that was not picked remains in stock.
        assertEquals(1, left.size());
        assertEquals("TS-001", left.get(0).get("SerialNo").getAsString());
    }

    @Test
    public void flexiActionsRefuseWhileOutstandingThenParcelsLabelNoteAndPickedPackedDespatched() {
        // Parallel arrays: each button is checked against the status at the same index in
        // statuses.
        int[] buttons = {R.id.fragment_despatch_actions_mark_picked, R.id.fragment_despatch_actions_mark_packed,
                R.id.fragment_despatch_actions_mark_despatched};
        String[] statuses = {"PICKED", "PACKED", "DESPATCHED"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round resets the server so SO-2006 starts unpicked, letting each status button
            // be tried on a fresh order.
            StandInServer.reset();
            OrderFlexiPickerActivity flexi = openFlexi("SO-2006");
            // Only the first round checks that an action is refused while items are still
            // outstanding.
            if (i == 0) {
                actions(flexi).findViewById(R.id.fragment_despatch_actions_mark_packed).performClick();
                waitFor(() -> flexi.getSupportFragmentManager().findFragmentByTag("cannot_perform_action") != null);
                assertEquals(flexi.getString(R.string.cannot_perform_action_due_to_outstanding_items), infoMessage(flexi));
            }
            scan(flexi, "5012345678917");
            waitFor(() -> prompt(flexi).equals("Picking Complete"));
            View actions = actions(flexi);
            if (i == 0) {
                actions.findViewById(R.id.fragment_despatch_actions_no_of_parcels).performClick();
                android.app.Dialog parcels = dialog(flexi, "NumberOfParcelsDialog");
                // The count starts at 1, so one tap of plus confirms 2.
                parcels.findViewById(R.id.dialog_number_of_parcels_plus_button).performClick();
                parcels.findViewById(R.id.dialog_number_of_parcels_confirm_button).performClick();
                waitFor(() -> prompt(flexi).equals("Number of parcels set to 2"));
                // A count typed into the field is the one confirmed.
                actions.findViewById(R.id.fragment_despatch_actions_no_of_parcels).performClick();
                parcels = dialog(flexi, "NumberOfParcelsDialog");
                ((EditText) parcels.findViewById(R.id.dialog_number_of_parcels_qty)).setText("3");
                parcels.findViewById(R.id.dialog_number_of_parcels_confirm_button).performClick();
                waitFor(() -> prompt(flexi).equals("Number of parcels set to 3"));
                // Clears what earlier writes sent over Bluetooth, so the counts below cover only
                // the label and the despatch note.
                BluetoothConnection.sent().clear();
                actions.findViewById(R.id.fragment_despatch_actions_print_label).performClick();
                waitFor(() -> BluetoothConnection.sent().size() == 1);
                // The label is sent as ZPL, and the order number appears as field data.
                assertTrue(BluetoothConnection.sent().get(0).contains("^FDSO-2006^FS"));
                actions.findViewById(R.id.fragment_despatch_actions_print_depsatch_note).performClick();
                waitFor(() -> BluetoothConnection.sent().size() == 2);
                assertTrue(BluetoothConnection.sent().get(1).contains("Despatch note SO-2006"));
            }
            actions.findViewById(buttons[i]).performClick();
            // Each status action ends on the full-screen message, and the status is then read from
            // the stored order.
            follow(flexi, FullScreenMessageActivity.class);
            assertEquals(statuses[i], stored("orders", 2006).get("Status").getAsString());
        }
        // The last round marked the order despatched, which also sets its Despatched flag.
        assertTrue(stored("orders", 2006).get("Despatched").getAsBoolean());

        // SO-2005, picked earlier, is opened again by its number: it can be packed.
        OrderListActivity list = openOrders(main);
        // Typing or scanning the order number on the list opens that order directly.
        scan(list, "2005");
        OrderFlexiPickerActivity picked = follow(list, OrderFlexiPickerActivity.class);
        waitFor(() -> page(picked, 0) != null);
        actions(picked).findViewById(R.id.fragment_despatch_actions_mark_packed).performClick();
        follow(picked, FullScreenMessageActivity.class);
        assertEquals("PACKED", stored("orders", 2005).get("Status").getAsString());
    }

    /**
     * Taps skip on the Red Widget row and accepts the confirmation dialog.
     */
    private static void skipRedWidget(OrderFlexiPickerActivity flexi) {
        tapOnRow(flexi, "Red Widget", R.id.flexipick_list_item_skip);
        waitFor(() -> flexi.getSupportFragmentManager().findFragmentByTag("skip_item_confirmation") != null);
        DialogFragment confirm = (DialogFragment) flexi.getSupportFragmentManager().findFragmentByTag("skip_item_confirmation");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aSkipTheServerRefusesLeavesTheLineToPick() {
        OrderFlexiPickerActivity flexi = openFlexi("SO-2006");
        // Meanwhile the line is picked on another handheld, so the server refuses its skip.
        scanTo(openFlexi("SO-2006"), "5012345678917", "Picking Complete");
        skipRedWidget(flexi);
        waitFor(() -> prompt(flexi).equals("Nothing left to skip on this line"));
    }

    @Test
    public void skippedItemRefusesDespatchAndMarksTheOrderPickedWithSkippedItemsThroughThePrintApi() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the print API preference is set before the screen
        // opens and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.use_print_api_preference_key), true).commit();
        OrderFlexiPickerActivity flexi = openFlexi("SO-2006");
        skipRedWidget(flexi);
        waitFor(() -> prompt(flexi).equals("Picking Complete"));
        // The skip is stored as a skipped quantity on the line, which ends picking.
        assertEquals(1, stored("orderItems", 2011).get("SkippedQuantity").getAsInt());

        View actions = actions(flexi);
        actions.findViewById(R.id.fragment_despatch_actions_print_label).performClick();
        // With the print API on, printing goes through the server and the prompt confirms it,
        // instead of sending over Bluetooth.
        waitFor(() -> prompt(flexi).equals("Shipping label created and sent to the printer"));
        actions.findViewById(R.id.fragment_despatch_actions_print_depsatch_note).performClick();
        waitFor(() -> prompt(flexi).equals("Despatch note for order SO-2006 sent to the printer"));
        actions.findViewById(R.id.fragment_despatch_actions_mark_despatched).performClick();
        waitFor(() -> flexi.getSupportFragmentManager().findFragmentByTag("cannot_perform_action") != null);
        // An order with a skipped item cannot be despatched, but it can still be marked picked.
        assertEquals(flexi.getString(R.string.cannot_perform_action_due_to_skipped_item), infoMessage(flexi));
        actions.findViewById(R.id.fragment_despatch_actions_mark_picked).performClick();
        follow(flexi, FullScreenMessageActivity.class);
        // Marking picked through the print API records that picking was skipped.
        assertTrue(stored("orders", 2006).get("PickingSkipped").getAsBoolean());
        assertEquals("PICKED", stored("orders", 2006).get("Status").getAsString());
    }

    @Test
    public void aRotatedFlexiPickShowsItsLinesPicksThemAndActsOnTheOrder() {
        OrderListActivity list = openOrders(main);
        orderRow(list, "SO-2006").performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        ActivityController<OrderFlexiPickerActivity> screen =
                Robolectric.buildActivity(OrderFlexiPickerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        waitFor(() -> page(screen.get(), 0) != null);
        screen.recreate(); // as a rotation does
        OrderFlexiPickerActivity flexi = screen.get();
        // After recreation the test waits for the pager adapter before using rows or tabs.
        waitFor(() -> ((ViewPager2) flexi.findViewById(R.id.pager)).getAdapter() != null);
        tapOnRow(flexi, "Red Widget", R.id.flexipick_list_item_manual_button);
        dialog(flexi, "ManualPickDialog").findViewById(R.id.dialog_manual_pick_confirm_button).performClick();
        waitFor(() -> prompt(flexi).equals("Picking Complete"));
        assertEquals(1, picked(2011));

        actions(flexi).findViewById(R.id.fragment_despatch_actions_no_of_parcels).performClick();
        dialog(flexi, "NumberOfParcelsDialog");
        screen.recreate(); // the parcels dialog, rebuilt without its count, closes
        OrderFlexiPickerActivity again = screen.get();
        waitFor(() -> ((ViewPager2) again.findViewById(R.id.pager)).getAdapter() != null);
        // No parcels dialog is left in the framework fragment manager after the second recreation.
        assertEquals(null, again.getFragmentManager().findFragmentByTag("NumberOfParcelsDialog"));
        actions(again).findViewById(R.id.fragment_despatch_actions_mark_picked).performClick();
        follow(again, FullScreenMessageActivity.class);
        assertEquals("PICKED", stored("orders", 2006).get("Status").getAsString());
    }
}
