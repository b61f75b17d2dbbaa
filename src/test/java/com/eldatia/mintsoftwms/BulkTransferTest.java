package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.StockSteps.scan;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import standin.server.Stock;

@RunWith(RobolectricTestRunner.class)
public class BulkTransferTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private static BulkTransferActivity open() {
        // Signs in and opens the screen from its main-menu button with the default preferences.
        return StockSteps.open(TestSupport.USER, TestSupport.PASSWORD, R.id.main_bulk_transfer_button, BulkTransferActivity.class);
    }

    /** The scanned rows as "SKU qty", each followed by its mark (+ green, - red, blank unsent). */
    private static String rows(BulkTransferActivity screen) {
        // Each entry ends in ';', so an empty list gives "" and one blue line gives "WID-BLUE 1;".
        StringBuilder rows = new StringBuilder();
        ViewGroup list = screen.findViewById(R.id.asn_picker_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView qty = row.findViewById(R.id.circle_list_item_no_text);
            // A badge whose background is not a ColorDrawable counts as colour 0, which gets no
            // mark, so unsent lines show a bare quantity.
            int colour = qty.getBackground() instanceof ColorDrawable ? ((ColorDrawable) qty.getBackground()).getColor() : 0;
            rows.append(((TextView) row.findViewById(R.id.circle_list_item_main_text)).getText()).append(' ')
                    .append(qty.getText()).append(colour == Color.GREEN ? "+" : colour == Color.RED ? "-" : "").append(';');
        }
        return rows.toString();
    }

    private static void scanProduct(BulkTransferActivity screen, String barcode, String rowsAfter) {
        TestSupport.scan(screen, barcode);
        // Waits for the whole list string rather than a single row, so a scan that adds a line and
        // one that raises a count are both checked exactly.
        TestSupport.waitFor(() -> rows(screen).equals(rowsAfter));
    }

    @Test
    public void scannedProductsAndCartonsAreTransferredAndMarked() {
        BulkTransferActivity screen = open();
        // The first location scanned is taken as the source, and the screen then asks for
        // products.
        scan(screen, "B-01-02", "Scan a product");
        scanProduct(screen, "5012345678900", "WID-BLUE 1;");
        // Scanning the same product again raises its line to 2 instead of adding a second line.
        scanProduct(screen, "5012345678900", "WID-BLUE 2;");
        scanProduct(screen, "15012345678945", "WID-BLUE 2;TSHIRT-M 10;"); // a carton of 10 t-shirts
        // The carton adds its 12 to the existing widget line: 2 + 12 = 14.
        scanProduct(screen, "15012345678907", "WID-BLUE 14;TSHIRT-M 10;"); // a carton of 12 widgets
        screen.findViewById(R.id.bulk_transfer_to_location_button).performClick();
        scan(screen, "B-01-01", "B-01-01 selected!");
        // Only the next bulk-movement call fails; the prompt shows the server error and the
        // transfer button stays visible for a second try.
        StandInServer.failNext("api_bulk_stock_movement");
        screen.findViewById(R.id.bulk_transfer_transfer_button).performClick();
        TestSupport.waitFor(() -> prompt(screen).startsWith("Unknown Server Error"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bulk_transfer_transfer_button).getVisibility());
        screen.findViewById(R.id.bulk_transfer_transfer_button).performClick();

        TestSupport.waitFor(() -> prompt(screen).equals("Bulk Transfer Successful"));
        // Both lines are marked green after the retried transfer succeeds.
        assertEquals("WID-BLUE 14+;TSHIRT-M 10+;", rows(screen));
        // Location 5 gives up 14 widgets (100 to 86) and 10 t-shirts (40 to 30), and location 4
        // receives exactly those counts.
        assertEquals(86, Stock.qty(StandInServer.store(), 101, 5));
        assertEquals(30, Stock.qty(StandInServer.store(), 105, 5));
        assertEquals(14, Stock.qty(StandInServer.store(), 101, 4));
        assertEquals(10, Stock.qty(StandInServer.store(), 105, 4));
    }

    @Test
    public void aProductTheLocationLacksIsMarkedWithItsErrorWhileTheRestMove() {
        BulkTransferActivity screen = open();
        // With no locations chosen the transfer is refused before anything is sent.
        screen.findViewById(R.id.bulk_transfer_transfer_button).performClick();
        assertEquals("From and To Location must be selected before transfer", prompt(screen));
        scan(screen, "A-01-02", "Scan a product");
        scanProduct(screen, "5012345678917", "WID-RED 1;");
        scanProduct(screen, "5012345678900", "WID-BLUE 1;WID-RED 1;"); // none in A-01-02
        screen.findViewById(R.id.bulk_transfer_to_location_button).performClick();
        // The destination must differ from the source, so scanning the source again is refused and
        // the next location is accepted.
        scan(screen, "A-01-02", "To and From Location cannot be the same!");
        scan(screen, "A-01-01", "A-01-01 selected!");
        screen.findViewById(R.id.bulk_transfer_transfer_button).performClick();

        // The server moves what it can and reports the rest, so the prompt tells the user to look
        // at the per-line errors.
        TestSupport.waitFor(() -> prompt(screen).equals("Unable to Fully Complete Transfer - See Errors"));
        assertEquals("WID-BLUE 1-;WID-RED 1+;", rows(screen));
        View blue = ((ViewGroup) screen.findViewById(R.id.asn_picker_list_view)).getChildAt(0);
        // The server's reason for the failed line is shown in that row's sub text.
        assertEquals("Not enough stock: 0 in location, 1 asked",
                ((TextView) blue.findViewById(R.id.circle_list_item_sub_text)).getText().toString());
        // Only the red widget moved into location 1; product 101 there stays at its 50 because its
        // line failed.
        assertEquals(1, Stock.qty(StandInServer.store(), 102, 1));
        assertEquals(50, Stock.qty(StandInServer.store(), 101, 1));
    }
}
