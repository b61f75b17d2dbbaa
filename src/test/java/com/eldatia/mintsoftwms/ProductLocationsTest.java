/*
 * Looks a product up by barcode on ProductLocationsActivity and checks what it shows: the
 * product's name and SKU, one row per location holding it, an error prompt for an unknown barcode,
 * and Up navigation to the main menu. setUp restarts StandInServer, signs in to a warehouse and
 * opens the screen from the main menu button.
 */
package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductLocationsTest {
    /**
     * Opened fresh in setUp for each test.
     */
    private ProductLocationsActivity screen;

    @Before
    public void setUp() {
        TestSupport.startServer();
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD);
        main.findViewById(R.id.main_product_locations_button).performClick();
        screen = TestSupport.follow(main, ProductLocationsActivity.class);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedProductShowsWithEveryLocationHoldingIt() {
        // A scanned barcode needs no search tap; the typed one in typedUnknownBarcodeSaysSo does.
        TestSupport.scan(screen, "5012345678900");
        ListView list = screen.findViewById(R.id.location_search_results_view);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals("Blue Widget", text(screen.getWindow().getDecorView(), R.id.product_locations_product_name));
        assertEquals("WID-BLUE", text(screen.getWindow().getDecorView(), R.id.product_locations_product_sku));
        // Rows are built straight from the adapter with getView rather than read from the
        // ListView's children.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("A-01-01", text(first, R.id.location_list_item_location_name));
        // Quantities show as Available then Allocated, here 50 and 24 at A-01-01.
        assertEquals("50 Available - 24 Allocated", text(first, R.id.location_list_item_stock_info));
        assertEquals("B-01-02", text(list.getAdapter().getView(1, null, list), R.id.location_list_item_location_name));
    }

    @Test
    public void typedUnknownBarcodeSaysSo() {
        ((EditText) screen.findViewById(R.id.location_barcode_text)).setText("NOSUCH1");
        screen.findViewById(R.id.location_search_button).performClick();
        TextView prompt = screen.findViewById(R.id.scanning_textview);
        // The expected text is the app's own error string formatted with the barcode, so the
        // comparison follows whatever wording the resources hold.
        String message = screen.getString(R.string.error_invalid_barcode, "NOSUCH1");
        TestSupport.waitFor(() -> prompt.getText().toString().equals(message));
        // No product is shown when the barcode is unknown.
        assertEquals(View.GONE, screen.findViewById(R.id.product_locations_product_layout).getVisibility());
    }

    /** Robolectric leaves the system's part of Up (navigateUpTo) undone, so this checks the tap is taken and its target. */
    @Test
    public void upArrowGoesUpToTheMainMenu() {
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The parent intent is checked instead of a started activity.
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
