package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.StockSteps.scan;
import static com.eldatia.mintsoftwms.StockSteps.stock;
import static com.eldatia.mintsoftwms.StockSteps.text;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.Stock;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * prefs pass straight to signInToWarehouse as key id and value pairs, so a test can change
     * settings before the screen opens.
     */
    private static TransferActivity open(String user, String password, Object... prefs) {
        return StockSteps.open(user, password, R.id.main_transfer_inventory_button, TransferActivity.class, prefs);
    }

    @Test
    public void productTransferredBetweenLocationsMovesTheStock() {
        TransferActivity screen = open(TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.scan(screen, "A-01-01");
        TestSupport.waitFor(() -> text(screen, R.id.transfer_from_location_text).equals("A-01-01"));
        scan(screen, "5012345678917", "does not exist in Location:A-01-01"); // Red Widget is elsewhere
        // With no preference changed, a product scan in a stocked source opens the LocationDialog
        // of candidate destinations.
        TestSupport.scan(screen, "5012345678900");
        ListView suggestions = StockSteps.dialog(screen, "LocationDialog").findViewById(R.id.available_location_list_view);
        suggestions.performItemClick(null, 0, 0); // A-01-01 itself, where it already is
        // The prompt is read right after the click with no wait, so the screen must set this
        // refusal while handling the click.
        assertEquals("From and To Location cannot be the same!", prompt(screen));
        TestSupport.scan(screen, "5012345678900");
        // A second scan of the same product counts the quantity up to 2.
        assertEquals("2", text(screen, R.id.transfer_inventory_quantity_text));
        screen.findViewById(R.id.transfer_inventory_update_quantity_button).performClick();
        StockSteps.keypad(5);
        scan(screen, "A-02-01", "Destination location set to: A-02-01");
        ((EditText) screen.findViewById(R.id.transfer_comment_input)).setText("Restock pick face");
        StandInServer.failNext("api_transfer_stock");
        screen.findViewById(R.id.transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).startsWith("Unknown Server Error"));
        // After the error the button stays visible, so the same entries can be sent again without
        // rescanning.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transfer_button).getVisibility());
        screen.findViewById(R.id.transfer_button).performClick();

        TestSupport.waitFor(() -> prompt(screen).equals("Transferred from A-01-01 to A-02-01"));
        assertEquals(45, Stock.qty(StandInServer.store(), 101, 1));
        assertEquals(5, Stock.qty(StandInServer.store(), 101, 3));
    }

    @Test
    public void allStockOfACartonGoesOntoAPalletWhileSsccItemsAreRefused() {
        TransferActivity screen = open(TestSupport.USER, TestSupport.PASSWORD);
        // Storage items with an SSCC are refused as a source, while CTN0002 is taken.
        scan(screen, "PAL0001", "Cannot transfer to/from storage items with SSCC numbers!");
        TestSupport.scan(screen, "CTN0002");
        TestSupport.waitFor(() -> text(screen, R.id.transfer_from_location_text).equals("CTN0002"));
        TestSupport.scan(screen, "5012345678917");
        StockSteps.dialog(screen, "LocationDialog").findViewById(R.id.suggested_location_alt_button).performClick();
        screen.findViewById(R.id.transfer_inventory_update_quantity_button).performClick();
        // The keypad's extra button chooses all the stock, shown as "All" instead of a number.
        ShadowDialog.getLatestDialog().findViewById(R.id.keypad_button_button).performClick(); // "All Stock"
        assertEquals("All", text(screen, R.id.transfer_inventory_quantity_text));
        // This prompt has no colon after "set to", unlike the one for a location destination, so
        // the match depends on that exact wording.
        scan(screen, "PAL0002", "Destination location set to PAL0002");
        screen.findViewById(R.id.transfer_button).performClick();

        TestSupport.waitFor(() -> prompt(screen).equals("Transferred from CTN0002 to PAL0002"));
        // No row of product 102 is left on storage item 3, and all 24 units now sit on storage
        // item 4 in location 6.
        assertTrue(stock(102, "StorageItemId", 3).isEmpty());
        assertEquals(24, stock(102, "StorageItemId", 4, "LocationId", 6).get(0).get("Quantity").getAsInt());
    }

    @Test
    public void withoutStorageMediaABatchAndThenAWholeLocationMoveAsStockMovements() {
        // With location suggestions turned off, this batch-tracked product's scan leads to the
        // batch dialog.
        TransferActivity screen = open("stock@example.com", "stock", R.string.transfer_inventory_suggest_location_key, false);
        TestSupport.scan(screen, "A-02-01");
        TestSupport.waitFor(() -> text(screen, R.id.transfer_from_location_text).equals("A-02-01"));
        TestSupport.scan(screen, "5012345678924"); // Vitamin Tablets: batch and expiry
        Dialog batch = StockSteps.dialog(screen, "SerialBatchDialog");
        ((TextView) batch.findViewById(R.id.serial_batch_data)).setText("B2024-02");
        batch.findViewById(R.id.dialog_return_item_add_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).equals("Select Expiry Date"));
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        expiry.onBackPressed(); // the date is needed, so back leaves the picker open
        assertTrue(expiry.isShowing());
        // DatePicker months count from zero, so 5 is the sixth month.
        expiry.updateDate(2027, 5, 30);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> prompt(screen).contains("Scan destination"));
        screen.findViewById(R.id.transfer_inventory_update_quantity_button).performClick();
        StockSteps.keypad(40);
        scan(screen, "A-01-02", "Destination location set to: A-01-02");
        screen.findViewById(R.id.transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).equals("Not enough stock: 10 in location, 40 asked"));
        screen.findViewById(R.id.transfer_inventory_update_quantity_button).performClick();
        StockSteps.keypad(4);
        scan(screen, "A-01-02", "Destination location set to: A-01-02");
        // Without storage media the move goes through api_stock_movement instead of
        // api_transfer_stock, so that call is made to fail.
        StandInServer.failNext("api_stock_movement");
        screen.findViewById(R.id.transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).startsWith("Unknown Server Error"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transfer_button).getVisibility());
        screen.findViewById(R.id.transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).equals("Stock transferred"));
        // The batch's 10 units split into 10 - 4 = 6 left in location 3 and 4 moved to location 2.
        assertEquals(6, stock(103, "LocationId", 3, "BatchNo", "B2024-02").get(0).get("Quantity").getAsInt());
        assertEquals(4, stock(103, "LocationId", 2, "BatchNo", "B2024-02").get(0).get("Quantity").getAsInt());

        TestSupport.scan(screen, "B-01-02");
        TestSupport.waitFor(() -> text(screen, R.id.transfer_from_location_text).equals("B-01-02"));
        // The all-products button turns the transfer into a move of all of B-01-02's stock.
        screen.findViewById(R.id.transfer_inventory_all_products_button).performClick();
        TestSupport.scan(screen, "0");
        screen.findViewById(R.id.transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).equals("All stock transferred"));
        assertEquals(0, Stock.qty(StandInServer.store(), 105, 5));
        assertEquals(100, Stock.qty(StandInServer.store(), 101, 0));
        assertEquals(24, stock(102, "StorageItemId", 3, "LocationId", 5).get(0).get("Quantity").getAsInt());
    }

    @Test
    public void suggestionsShowingWhenTheScreenIsRecreatedAreClosed() {
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD);
        main.findViewById(R.id.main_transfer_inventory_button).performClick();
        // The screen is built through its own ActivityController instead of StockSteps.open,
        // because recreate needs the controller.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<TransferActivity> controller =
                Robolectric.buildActivity(TransferActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TransferActivity screen = controller.get();
        TestSupport.scan(screen, "A-01-01");
        TestSupport.waitFor(() -> text(screen, R.id.transfer_from_location_text).equals("A-01-01"));
        TestSupport.scan(screen, "5012345678900");
        StockSteps.dialog(screen, "LocationDialog");

        controller.recreate(); // as a rotation does
        // recreate replaces the activity, so controller.get() is read on each check. The new
        // instance must not keep the LocationDialog fragment.
        TestSupport.waitFor(() -> controller.get().getFragmentManager().findFragmentByTag("LocationDialog") == null);
    }
}
