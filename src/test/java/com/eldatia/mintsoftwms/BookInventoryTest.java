package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.StockSteps.scan;
import static com.eldatia.mintsoftwms.StockSteps.stock;
import static com.eldatia.mintsoftwms.StockSteps.text;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.mintsoftwms.oms.ClientProduct;
import com.eldatia.mintsoftwms.oms.SuggestedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.Stock;

@RunWith(RobolectricTestRunner.class)
public class BookInventoryTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void cartonsBookedInAtAConfirmedSuggestionRaiseTheStock() {
        // Signs in with the test user and taps the book-in button on the main screen; with no
        // preference arguments the location suggestion dialog stays on.
        BookInventoryActivity screen = StockSteps.open(TestSupport.USER, TestSupport.PASSWORD,
                R.id.main_book_inventory_button, BookInventoryActivity.class);
        TestSupport.scan(screen, "15012345678907"); // a carton of 12 Blue Widgets
        // The carton scan opens the suggestion dialog under its fragment tag, and its list holds
        // SuggestedLocation items in the order the server gave them.
        ListView suggestions = StockSteps.dialog(screen, "LocationDialog").findViewById(R.id.available_location_list_view);
        SuggestedLocation first = (SuggestedLocation) suggestions.getAdapter().getItem(0);
        assertEquals("A-01-01", first.LocationName);
        // Choosing the first suggestion fixes the location, so scanning any other location is
        // rejected with a prompt containing "does not match", and only the chosen one moves on to
        // the quantity.
        suggestions.performItemClick(null, 0, 0);
        scan(screen, "A-02-01", "does not match");
        scan(screen, "A-01-01", "Enter Quantity");
        // A second scan of the same carton adds another 12 to the line rather than replacing it,
        // giving 12 + 12 = 24.
        TestSupport.scan(screen, "15012345678907");
        assertEquals("24", text(screen, R.id.book_inventory_quantity_value_text));
        ((EditText) screen.findViewById(R.id.book_inventory_comment_input)).setText("Found on the dock");
        screen.findViewById(R.id.book_inventory_button).performClick();

        // The screen then resets to the next product.
        TestSupport.waitFor(() -> text(screen, R.id.book_inventory_product_text).isEmpty());
        // 74 is the two cartons (24) on top of the 50 units product 101 holds in location 1; the
        // next test confirms the same 50 by ending on 51 after one unit.
        assertEquals(74, Stock.qty(StandInServer.store(), 101, 1));
    }

    @Test
    public void aFailedOrRefusedBookingOffersSubmitAgain() {
        // Turns the suggestion preference off, so a product scan goes straight to "Scan Location"
        // with no dialog.
        BookInventoryActivity screen = StockSteps.open(TestSupport.USER, TestSupport.PASSWORD,
                R.id.main_book_inventory_button, BookInventoryActivity.class, R.string.book_inventory_suggest_location_key, false);
        View submit = screen.findViewById(R.id.book_inventory_button);
        scan(screen, "5012345678900", "Scan Location");
        scan(screen, "A-01-01", "Enter Quantity");
        // Makes only the next stock-movement call fail; the submit button is hidden while sending
        // and shows again after the failure, so a second click retries.
        StandInServer.failNext("api_stock_movement");
        submit.performClick();
        TestSupport.waitFor(() -> submit.getVisibility() == View.VISIBLE);
        submit.performClick();
        TestSupport.waitFor(() -> text(screen, R.id.book_inventory_product_text).isEmpty());
        // One unit booked into location 1 takes product 101 from 50 to 51.
        assertEquals(51, Stock.qty(StandInServer.store(), 101, 1));

        // A drill whose serial number is already in stock is refused.
        scan(screen, "5012345678931", "Scan Location");
        // A serial-tracked product asks for its serial number after the location and before the
        // quantity.
        scan(screen, "B-01-02", "Scan Serial Number");
        scan(screen, "SN-0001", "Enter Quantity");
        submit.performClick();
        // The server refuses a serial already in stock and its message becomes the prompt; the
        // submit button stays visible so the booking can be corrected and sent again.
        TestSupport.waitFor(() -> prompt(screen).equals("Serial number SN-0001 is already in stock"));
        assertEquals(View.VISIBLE, submit.getVisibility());
    }

    @Test
    public void sharedBarcodeAsksForTheClientAndTracksBatchSerialExpiryThenStaysInTheLocation() {
        // Turns suggestions off and the stay-in-location preference on, so after a booking the
        // location is kept for the next product.
        BookInventoryActivity screen = StockSteps.open(TestSupport.USER, TestSupport.PASSWORD,
                R.id.main_book_inventory_button, BookInventoryActivity.class,
                R.string.book_inventory_suggest_location_key, false, R.string.book_inventory_stay_in_location_pref_key, true);
        // An unknown barcode leaves the screen on a prompt naming the barcode, with no dialog.
        scan(screen, "5099999999999", "Cannot Find Product with Barcode:5099999999999");
        // This barcode belongs to two clients, so a client selection dialog opens; the test picks
        // the second entry (BRAVO).
        TestSupport.scan(screen, "5060000000011");
        ListView clients = StockSteps.dialog(screen, "ClientSelectionDialog").findViewById(R.id.clients_list_view);
        assertEquals(2, clients.getAdapter().getCount());
        assertEquals("BRAVO", ((ClientProduct) clients.getAdapter().getItem(1)).Name);
        clients.performItemClick(null, 1, 0);
        // After the location, a batch-tracked product opens the batch dialog, where the batch is
        // typed and added.
        scan(screen, "B-01-02", "Scan Batch Number");
        Dialog batch = StockSteps.dialog(screen, "SerialBatchDialog");
        ((TextView) batch.findViewById(R.id.serial_batch_data)).setText("LOT7");
        batch.findViewById(R.id.dialog_return_item_add_button).performClick();
        // Once the serial is scanned, an expiry-tracked product opens a date picker.
        scan(screen, "SN9001", "Select Expiry Date");
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        expiry.onBackPressed(); // the date is needed, so back leaves the picker open
        assertTrue(expiry.isShowing());
        // DatePicker months are zero-based, so month 2 is the third month, matching the ExpiryDate
        // asserted below.
        expiry.updateDate(2027, 2, 31);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> prompt(screen).contains("Enter Quantity"));
        // The quantity button opens a keypad, and keypad(2) enters 2 so the booking is 2 rather
        // than the default single unit.
        screen.findViewById(R.id.book_inventory_update_quantity_button).performClick();
        StockSteps.keypad(2);
        screen.findViewById(R.id.book_inventory_button).performClick();
        TestSupport.waitFor(() -> text(screen, R.id.book_inventory_product_text).isEmpty());

        // Finds the stock row for product 202 by location, batch, serial and expiry; its quantity
        // of 2 shows that every tracked value reached the server.
        assertEquals(2, stock(202, "LocationId", 5, "BatchNo", "LOT7", "SerialNo", "SN9001", "ExpiryDate", "2027-03-31")
                .get(0).get("Quantity").getAsInt());
        // The next product goes straight to its quantity in the kept location.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.book_inventory_change_location_button).getVisibility());
        scan(screen, "5012345678900", "Enter Quantity");
        screen.findViewById(R.id.book_inventory_button).performClick();
        // One more than the 100 units of product 101 in location 5, which the bulk-transfer test
        // shows as 86 + 14.
        TestSupport.waitFor(() -> Stock.qty(StandInServer.store(), 101, 5) == 101);
    }
}
