/*
 * Drives the ASN goods-in screens with clicks and scans against StandInServer, then checks both
 * what the screens show and what the server's store holds. signIn sets the warehouse and the
 * layout preference (flexi or classic). openAsn then walks from the main menu through the client
 * list and the ASN list to the screen under test. The helpers rows, tabRows, tab, lines and texts
 * turn on-screen lists into strings, so a whole list can be compared in one assertion. asn and
 * asnItem read records from the store or seed them. Server replies arrive asynchronously, so every
 * check on a loaded state goes through TestSupport.waitFor.
 */
package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.TestSupport.follow;
import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static com.eldatia.mintsoftwms.TestSupport.scan;
import static com.eldatia.mintsoftwms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.eldatia.mintsoftwms.oms.SuggestedLocation;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.AsnApi;
import standin.server.StandInServer;
import standin.server.Stock;

/** ASN goods-in: the client and ASN lists, flexi putaway and the classic item list and putaway. */
@RunWith(RobolectricTestRunner.class)
public class AsnGoodsInTest {
    /**
     * Runs before each test, so the server is up before any screen is opened.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void clientListThenAsnListOpenTheTappedAsnInFlexiPutaway() {
        // This is warehouse 1 with the flexi layout, so tapping an ASN row leads to
        // ASNFlexiPutawayActivity rather than the item list.
        MainActivity main = signIn(1, true);
        main.findViewById(R.id.main_asn_button).performClick();
        ASNClientListActivity clients = follow(main, ASNClientListActivity.class);

        List<View> clientRows = rows(clients);
        // Each entry is a row's main text followed by its count from texts(). Acme shows 2, and
        // its ASN list below has two rows.
        assertEquals("[Acme Trading Ltd 2, Bravo Goods Ltd 1]", texts(clientRows).toString());
        clientRows.get(0).performClick();
        ASNListActivity asns = follow(clients, ASNListActivity.class);

        List<View> asnRows = rows(asns);
        assertEquals("[ID:1001 PO:PO-5001 Supplier:Widget Works 2, ID:1003 PO:PO-5003 Supplier:Vita Labs 1]",
                texts(asnRows).toString());
        asnRows.get(0).performClick();
        ASNFlexiPutawayActivity flexi = follow(asns, ASNFlexiPutawayActivity.class);
        // The title is set once the ASN detail has loaded, so waiting for it makes sure tab 0 has
        // its rows before they are read.
        waitFor(() -> "ASN:1001 PO:PO-5001".equals(toolbarTitle(flexi)));
        assertEquals("[Blue Widget Rcvd: 0/24, Acacia Honey 340g Rcvd: 0/12, Red Widget Rcvd: 0/30, Green Widget Rcvd: 0/20]",
                tab(flexi, 0).toString());
    }

    @Test
    public void aSingleClientOpensItsAsnListAndTheClassicLayoutOpensTheItemList() {
        // Warehouse 2 with the classic layout has one client, so the client list opens the ASN
        // list by itself and no row is tapped between the two follow calls.
        MainActivity main = signIn(2, false);
        main.findViewById(R.id.main_asn_button).performClick();
        ASNListActivity asns = follow(follow(main, ASNClientListActivity.class), ASNListActivity.class);

        rows(asns).get(0).performClick();
        ASNItemListActivity items = follow(asns, ASNItemListActivity.class);
        assertEquals("[SKU:MUG-CER 12]", texts(rows(items)).toString());
    }

    @Test
    public void flexiPutawayReceivesProductCartonAndGs1ScansIntoTheScannedLocation() {
        ASNFlexiPutawayActivity flexi = openAsn(0, 0, true, ASNFlexiPutawayActivity.class);

        // The location scan sets where later product scans are received, and the toolbar title
        // changes to confirm it.
        scan(flexi, "A-01-01");
        waitFor(() -> "Location:A-01-01".equals(toolbarTitle(flexi)));
        scan(flexi, "5012345678900");
        waitFor(() -> tab(flexi, 0).contains("Blue Widget Rcvd: 1/24"));
        // This is a carton barcode: one scan adds 12 units, taking the blue widget from 1 to 13 of
        // 24.
        scan(flexi, "15012345678907");
        waitFor(() -> tab(flexi, 0).contains("Blue Widget Rcvd: 13/24"));
        // GS1 element string: GTIN 05012345678962, expiry 31 Dec 2027, batch LOT42.
        scan(flexi, "01050123456789621727123110LOT42");
        waitFor(() -> tab(flexi, 0).contains("Acacia Honey 340g Rcvd: 1/12"));

        // Product 101 at location 1 holds the 13 units just received on top of what was there. One
        // received unit in the failed-receive test gives 51, so 50 + 13 = 63.
        assertEquals(63, Stock.qty(StandInServer.store(), 101, 1));
        JsonObject honey = Stock.rows(StandInServer.store(), 701, 1).get(0);
        assertEquals("LOT42 2027-12-31 1", honey.get("BatchNo").getAsString() + " "
                + honey.get("ExpiryDate").getAsString() + " " + honey.get("Quantity").getAsInt());
        // The ASN line records 13 received, and the ASN moves to receiving status after its first
        // receipt.
        assertEquals(13, asnItem(1).get("QuantityReceieved").getAsInt());
        assertEquals(AsnApi.RECEIVING, asn(1001).get("ASNStatusId").getAsInt());
    }

    @Test
    public void flexiPutawayOnAPalletReceivesEveryItemOfAnSsccAtItsExpectedQuantity() {
        ASNFlexiPutawayActivity flexi = openAsn(0, 0, true, ASNFlexiPutawayActivity.class);

        // A pallet code is scanned in place of a location. The receipts then belong to a storage
        // item, which is why the stock below is looked up by StorageItemId.
        scan(flexi, "PAL0001");
        waitFor(() -> "Pallet: PAL0001".equals(toolbarTitle(flexi)));
        scan(flexi, "00350123450000000047");
        // Waits until both SSCC lines are in the Received tab and the prompt is back to its ready
        // text, so the tab is not read part-way through an update.
        waitFor(() -> tab(flexi, 1).size() == 2 && flexi.getString(R.string.asn_putaway_scanning_product_sscc_or_location_prompt)
                .equals(prompt(flexi)));

        assertEquals("[Red Widget Rcvd: 30/30, Green Widget Rcvd: 20/20]", tab(flexi, 1).toString());
        // One receipt is posted for each line of the SSCC.
        waitFor(() -> StandInServer.store().where("stock", "StorageItemId", 1).size() == 2);
        List<JsonObject> onPallet = StandInServer.store().where("stock", "StorageItemId", 1);
        // Each stock row carries its line's full expected quantity, 30 red and 20 green, in line
        // order.
        assertEquals("4 102 30", onPallet.get(0).get("LocationId") + " " + onPallet.get(0).get("ProductId") + " " + onPallet.get(0).get("Quantity"));
        assertEquals("4 702 20", onPallet.get(1).get("LocationId") + " " + onPallet.get(1).get("ProductId") + " " + onPallet.get(1).get("Quantity"));
    }

    @Test
    public void flexiSuggestedLocationMustBeScannedToConfirm() {
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);

        // Row 0 of Not Received is the drill line of ASN 1002. Its suggest button opens the
        // LocationDialog through the platform fragment manager, not the support one.
        tabRows(flexi, 0).get(0).findViewById(R.id.flexipick_list_item_suggest_location_button).performClick();
        waitFor(() -> flexi.getFragmentManager().findFragmentByTag("LocationDialog") != null);
        ListView suggestions = ((DialogFragment) flexi.getFragmentManager().findFragmentByTag("LocationDialog"))
                .getDialog().findViewById(R.id.available_location_list_view);
        // The drill is already held in B-01-01, so that comes first.
        assertEquals("B-01-01", ((SuggestedLocation) suggestions.getAdapter().getItem(0)).LocationName);
        // Picking a suggestion does not set the location. It only sets the location the next scan
        // must match.
        suggestions.performItemClick(null, 0, 0);
        waitFor(() -> "Scan Location To Confirm...".equals(prompt(flexi)));

        scan(flexi, "A-01-01");
        // A non-matching scan names both codes in the prompt and leaves the screen waiting for the
        // suggested location.
        assertEquals("Location:A-01-01 does not match:B-01-01", prompt(flexi));
        scan(flexi, "B-01-01");
        assertEquals(flexi.getString(R.string.asn_putaway_scanning_product_prompt), prompt(flexi));
    }

    @Test
    public void flexiAsksForTheSerialOfASerialProductAndReceivesManually() {
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);
        scan(flexi, "B-01-01");
        waitFor(() -> "Location:B-01-01".equals(toolbarTitle(flexi)));

        // The drill is serial tracked, so the product scan is held until a serial is scanned and
        // only then counted.
        scan(flexi, "5012345678931");
        assertEquals("Please Scan Serial Number", prompt(flexi));
        scan(flexi, "SN0100");
        waitFor(() -> tab(flexi, 0).contains("Handheld Drill Rcvd: 1/2"));

        // Manual receive of the other drill: the dialog offers the 1 left; its serial typed in.
        tabRows(flexi, 0).get(0).findViewById(R.id.flexipick_list_item_manual_button).performClick();
        waitFor(() -> flexi.getFragmentManager().findFragmentByTag("ManualReceiveDialog") != null);
        Dialog dialog = ((DialogFragment) flexi.getFragmentManager().findFragmentByTag("ManualReceiveDialog")).getDialog();
        assertEquals("1", ((EditText) dialog.findViewById(R.id.dialog_manual_pick_qty)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_manual_receive_serial_field)).setText("SN0101");
        dialog.findViewById(R.id.dialog_manual_pick_confirm_button).performClick();
        // Once a line is fully received it moves from Not Received (tab 0) to Received (tab 1).
        waitFor(() -> tab(flexi, 1).contains("Handheld Drill Rcvd: 2/2"));

        // The receipt is posted after the screen moves the line on.
        waitFor(() -> Stock.qty(StandInServer.store(), 104, 4) == 4);
        // Stock reaches 4, the two drills received on top of what was held. Exactly one stock row
        // carries the typed serial.
        assertEquals(1, Stock.rows(StandInServer.store(), 104, 4).stream()
                .filter(r -> "SN0101".equals(Stock.text(r, "SerialNo"))).count());
    }

    @Test
    public void flexiActionsMarkAwaitingPutAwayThenPartBookThenBookIn() {
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);
        // messages, buttons and statuses are indexed together: pass i clicks button i, then
        // expects message i and status i. The 10 of 32 stays fixed because nothing is received
        // between passes.
        String[] messages = {"ASN 1002 marked awaiting put away: 10 of 32 units received",
                "ASN 1002 part booked in: 10 of 32 units received", "ASN 1002 booked in: 10 of 32 units received"};
        int[] buttons = {R.id.fragment_asn_actions_mark_awaiting_put_away, R.id.fragment_asn_actions_mark_partial_complete,
                R.id.fragment_asn_actions_mark_complete};
        int[] statuses = {AsnApi.AWAITING_PUT_AWAY, AsnApi.PART_BOOKED, AsnApi.BOOKED_IN};
        for (int i = 0; i < 3; i++) {
            // A final copy of flexi is made for the lambda, because flexi itself is reassigned at
            // the end of each pass.
            ASNFlexiPutawayActivity screen = flexi;
            // Waiting for the two unreceived lines also makes sure a reopened screen has loaded
            // its ASN before the actions are used.
            waitFor(() -> tab(screen, 0).size() == 2);
            actions(flexi).findViewById(buttons[i]).performClick();
            FullScreenMessageActivity done = follow(flexi, FullScreenMessageActivity.class);
            assertEquals(messages[i], ((TextView) done.findViewById(R.id.message_activity_textview)).getText().toString());
            assertEquals(statuses[i], asn(1002).get("ASNStatusId").getAsInt());

            // "Receive another ASN" reopens the ASN list (of every client: no client id is handed on).
            done.findViewById(R.id.message_activity_button).performClick();
            ASNListActivity asns = follow(done, ASNListActivity.class);
            List<View> rows = rows(asns);
            // After the first two actions ASN 1002 is still open and listed second, so it is
            // reopened for the next pass. Once it is booked in, it drops out of the list.
            if (i < 2) {
                assertEquals("ID:1002 PO:PO-7002 Supplier:Tool Supply Co 3", texts(rows).get(1));
                rows.get(1).performClick();
                flexi = follow(asns, ASNFlexiPutawayActivity.class);
            } else {
                assertEquals("[ID:1001 PO:PO-5001 Supplier:Widget Works 2, ID:1003 PO:PO-5003 Supplier:Vita Labs 1]",
                        texts(rows).toString());
            }
        }
    }

    @Test
    public void classicPutawayReceivesPerLocationWithBatchExpiryAndKeypadThenBooksIn() {
        // Client 0, ASN row 1 with the classic layout opens ASN 1003's item list.
        ASNItemListActivity items = openAsn(0, 1, false, ASNItemListActivity.class);
        assertEquals("[SKU:VIT-60 48, SKU:WID-BLUE 6]", texts(rows(items)).toString());
        items.findViewById(R.id.asn_item_list_button).performClick();
        ASNPutawayActivity putaway = follow(items, ASNPutawayActivity.class);
        TextView location = putaway.findViewById(R.id.asn_picker_location_text);
        // The label shows only the warehouse until a location is scanned. After that it shows
        // warehouse-location.
        waitFor(() -> "Main Warehouse".contentEquals(location.getText()));

        scan(putaway, "B-01-02");
        waitFor(() -> "Main Warehouse-B-01-02".contentEquals(location.getText()));
        // This carton scan of the batch-tracked vitamins asks for a batch, then for an expiry
        // through a date picker. The line then shows 24 units.
        scan(putaway, "15012345678921");
        assertEquals("Please Scan Batch Code", prompt(putaway));
        scan(putaway, "LOT7");
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 5 is June, which gives the 2027-06-30 shown.
        expiry.updateDate(2027, 5, 30);
        // tap idles the main looper, so the dialog listener has run before the line is read.
        tap(expiry.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("[VIT-60 Qty: 24 Batch No:LOT7 ExpiryDate:2027-06-30]", lines(putaway).toString());
        // Next Location posts the open lines and clears them. Product 103 at location 5 then holds
        // the 24.
        putaway.findViewById(R.id.nextLocationButton).performClick();
        waitFor(() -> lines(putaway).isEmpty());
        assertEquals(24, Stock.qty(StandInServer.store(), 103, 5));

        scan(putaway, "A-01-01");
        waitFor(() -> "Main Warehouse-A-01-01".contentEquals(location.getText()));
        scan(putaway, "WID-BLUE");
        // A second scan of the same product adds to the existing line instead of making a new one.
        scan(putaway, "WID-BLUE");
        assertEquals("[WID-BLUE Qty: 2]", lines(putaway).toString());
        // The keypad replaces the quantity rather than adding to it: clear then 4 sets 4, not 2 +
        // 4.
        putaway.findViewById(R.id.increaseQtyButton).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.keypad_button_clear).performClick();
        keypad.findViewById(R.id.keypad_button_four).performClick();
        keypad.findViewById(R.id.keypad_button_enter).performClick();
        assertEquals("[WID-BLUE Qty: 4]", lines(putaway).toString());

        // Finish: the open lines are received first, then the ASN is booked in.
        putaway.findViewById(R.id.finishButton).performClick();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        FullScreenMessageActivity done = follow(putaway, FullScreenMessageActivity.class);
        assertEquals("ASN 1003 booked in: 30 of 54 units received",
                ((TextView) done.findViewById(R.id.message_activity_textview)).getText().toString());
        // 54 is the 50 held at location 1 plus the 4 blue widgets received at finish.
        assertEquals(54, Stock.qty(StandInServer.store(), 101, 1));
        assertEquals(AsnApi.BOOKED_IN, asn(1003).get("ASNStatusId").getAsInt());
    }

    @Test
    public void flexiRefusesAnUnknownLocationAndAProductNotOnTheAsn() {
        ASNFlexiPutawayActivity flexi = openAsn(0, 0, true, ASNFlexiPutawayActivity.class);

        // An unknown code is refused as neither a location nor a pallet, and no location is set.
        scan(flexi, "ZZ-99");
        waitFor(() -> flexi.getString(R.string.scanning_incorrect_location_or_pallet).equals(prompt(flexi)));
        scan(flexi, "A-01-01");
        waitFor(() -> "Location:A-01-01".equals(toolbarTitle(flexi)));
        scan(flexi, "5012345678955");
        // The product is refused at once and nothing is booked, which the zero stock below
        // confirms.
        assertEquals("Item doesn't exist in ASN!", prompt(flexi));
        assertEquals(0, Stock.qty(StandInServer.store(), 106, 1));
    }

    @Test
    public void flexiActionsNeedOneUnitReceived() {
        ASNFlexiPutawayActivity flexi = openAsn(0, 0, true, ASNFlexiPutawayActivity.class);
        waitFor(() -> tab(flexi, 0).size() == 4);

        // With nothing received, marking complete is refused and the ASN keeps its delivered
        // status.
        actions(flexi).findViewById(R.id.fragment_asn_actions_mark_complete).performClick();
        assertEquals("Please receive at least 1 unit to mark the ASN as Complete.", prompt(flexi));
        assertEquals(AsnApi.DELIVERED, asn(1001).get("ASNStatusId").getAsInt());
    }

    @Test
    public void aBookedInAsnScannedOnTheClientListRefusesItsReceipt() {
        MainActivity main = signIn(1, true);
        main.findViewById(R.id.main_asn_button).performClick();
        ASNClientListActivity clients = follow(main, ASNClientListActivity.class);
        rows(clients);
        // A number scanned on the client list is taken as an ASN id and opens that ASN's item list
        // directly, even for an ASN that is already booked in.
        scan(clients, "1004");
        ASNItemListActivity items = follow(clients, ASNItemListActivity.class);
        rows(items);
        items.findViewById(R.id.asn_item_list_button).performClick();
        ASNPutawayActivity putaway = follow(items, ASNPutawayActivity.class);
        waitFor(() -> "Main Warehouse".contentEquals(((TextView) putaway.findViewById(R.id.asn_picker_location_text)).getText()));

        scan(putaway, "A-01-02");
        waitFor(() -> "Scan a product".equals(prompt(putaway)));
        scan(putaway, "WID-RED");
        putaway.findViewById(R.id.nextLocationButton).performClick();
        // The server refuses the receipt. The line stays on screen and stock of product 102 at
        // location 2 stays at 30.
        waitFor(() -> "ASN 1004 is already booked in".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[WID-RED Qty: 1]", lines(putaway).toString());
        assertEquals(30, Stock.qty(StandInServer.store(), 102, 2));
    }

    @Test
    public void flexiRefusedReceiveCountsNothingAndTakesTheNextScan() {
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);
        scan(flexi, "B-01-01");
        waitFor(() -> "Location:B-01-01".equals(toolbarTitle(flexi)));

        // Both drills received manually under one serial: refused.
        tabRows(flexi, 0).get(0).findViewById(R.id.flexipick_list_item_manual_button).performClick();
        waitFor(() -> flexi.getFragmentManager().findFragmentByTag("ManualReceiveDialog") != null);
        Dialog dialog = ((DialogFragment) flexi.getFragmentManager().findFragmentByTag("ManualReceiveDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_manual_receive_serial_field)).setText("SN0100");
        dialog.findViewById(R.id.dialog_manual_pick_confirm_button).performClick();
        // The refusal shows as a toast and counts nothing. The next drill scan with that serial
        // therefore still goes from 0 to 1 of 2.
        waitFor(() -> "Serial number SN0100 can only be received once".equals(ShadowToast.getTextOfLatestToast()));

        scan(flexi, "5012345678931");
        assertEquals("Please Scan Serial Number", prompt(flexi));
        scan(flexi, "SN0100");
        waitFor(() -> tab(flexi, 0).contains("Handheld Drill Rcvd: 1/2"));
    }

    @Test
    public void flexiTakesAScannedExpiryDate() {
        ASNFlexiPutawayActivity flexi = openAsn(0, 1, true, ASNFlexiPutawayActivity.class);
        scan(flexi, "B-01-02");
        waitFor(() -> "Location:B-01-02".equals(toolbarTitle(flexi)));

        scan(flexi, "5012345678924");
        assertEquals("Please Scan Batch Code", prompt(flexi));
        scan(flexi, "LOT7");
        assertEquals("Select Expiry Date", prompt(flexi));
        // The expiry is scanned as year-month-day text instead of picked, and it is stored as
        // given.
        scan(flexi, "2027-06-30");
        waitFor(() -> tab(flexi, 0).contains("Vitamin Tablets 60 Rcvd: 1/48"));
        JsonObject row = Stock.rows(StandInServer.store(), 103, 5).get(0);
        assertEquals("LOT7 2027-06-30 1", row.get("BatchNo").getAsString() + " "
                + row.get("ExpiryDate").getAsString() + " " + row.get("Quantity").getAsInt());
    }

    @Test
    public void flexiSsccFindsAnItemThatAlsoHasCartonBarcodes() {
        // Seeds an SSCC on ASN item 6 before the screen opens, so the ASN arrives with that SSCC
        // on the line.
        asnItem(6).addProperty("SSCCNumber", "350123450000000047");
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);
        scan(flexi, "B-01-01");
        waitFor(() -> "Location:B-01-01".equals(toolbarTitle(flexi)));

        scan(flexi, "00350123450000000047");
        // The SSCC receives the line's full 30 on top of the 10 already received (the manual test
        // below goes 10 to 11). That gives 40, above the 30 expected.
        waitFor(() -> tab(flexi, 1).contains("Cotton T-Shirt M Rcvd: 40/30"));
    }

    @Test
    public void flexiSsccOfAnItemMissingItsSerialGoesBackToProductScanning() {
        // Item 5 gets the SSCC, but it lacks the serial, batch or expiry an SSCC receipt needs, so
        // nothing is received from it.
        asnItem(5).addProperty("SSCCNumber", "350123450000000047");
        ASNFlexiPutawayActivity flexi = openAsn(1, 0, true, ASNFlexiPutawayActivity.class);
        scan(flexi, "B-01-01");
        waitFor(() -> "Location:B-01-01".equals(toolbarTitle(flexi)));

        scan(flexi, "00350123450000000047");
        assertEquals("1 products were missing serial, batch, or expiry info. Please manually book in.", prompt(flexi));
        scan(flexi, "5012345678948");
        // A plain product scan then adds one to the 10 already received.
        waitFor(() -> tab(flexi, 0).contains("Cotton T-Shirt M Rcvd: 11/30"));
    }

    @Test
    public void classicNextLocationIsOfferedAgainAfterAFailedReceive() {
        ASNItemListActivity items = openAsn(0, 1, false, ASNItemListActivity.class);
        rows(items);
        items.findViewById(R.id.asn_item_list_button).performClick();
        ASNPutawayActivity putaway = follow(items, ASNPutawayActivity.class);
        TextView location = putaway.findViewById(R.id.asn_picker_location_text);
        waitFor(() -> "Main Warehouse".contentEquals(location.getText()));
        scan(putaway, "A-01-01");
        waitFor(() -> "Main Warehouse-A-01-01".contentEquals(location.getText()));
        scan(putaway, "WID-BLUE");

        View next = putaway.findViewById(R.id.nextLocationButton);
        // The next api_asn_receive call fails, so the first Next Location click must leave the
        // button usable for a retry.
        StandInServer.failNext("api_asn_receive");
        next.performClick();
        // The button reappearing shows the failed request has finished and the screen will take
        // another try.
        waitFor(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        waitFor(() -> lines(putaway).isEmpty());
        // Only the retry is booked, so a single unit is added.
        assertEquals(51, Stock.qty(StandInServer.store(), 101, 1));
    }

    @Test
    public void aNonNumericScanOnTheClientListEndsOnTheErrorScreen() {
        MainActivity main = signIn(1, false);
        main.findViewById(R.id.main_asn_button).performClick();
        ASNClientListActivity clients = follow(main, ASNClientListActivity.class);
        rows(clients);
        // A non-numeric code still opens the item list, but its list button finds no ASN id and
        // ends on the error screen.
        scan(clients, "PO-5001");
        ASNItemListActivity items = follow(clients, ASNItemListActivity.class);

        items.findViewById(R.id.asn_item_list_button).performClick();
        FullScreenMessageActivity error = follow(items, FullScreenMessageActivity.class);
        assertEquals("Unable to retrieve ASN ID",
                ((TextView) error.findViewById(R.id.message_activity_textview)).getText().toString());
    }

    /** Signs in, opens the ASN button's client list, taps a client row, then an ASN row. */
    private static <T extends Activity> T openAsn(int clientRow, int asnRow, boolean flexi, Class<T> screen) {
        MainActivity main = signIn(1, flexi);
        main.findViewById(R.id.main_asn_button).performClick();
        ASNClientListActivity clients = follow(main, ASNClientListActivity.class);
        rows(clients).get(clientRow).performClick();
        ASNListActivity asns = follow(clients, ASNListActivity.class);
        rows(asns).get(asnRow).performClick();
        T opened = follow(asns, screen);
        // The flexi screen fills its tabs after it opens. Waiting for the ASN title keeps tests
        // from reading empty tabs.
        if (opened instanceof ASNFlexiPutawayActivity) {
            waitFor(() -> toolbarTitle(opened).startsWith("ASN:"));
        }
        return opened;
    }

    private static MainActivity signIn(int warehouseId, boolean flexi) {
        return TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD,
                R.string.selected_warehouse_preference, warehouseId, R.string.asn_use_new_layout_key, flexi);
    }

    /** The rows of a list screen (client, ASN or item list) once they have arrived. */
    private static List<View> rows(Activity activity) {
        // The item list has its own container id, while the client and ASN lists share one.
        int id = activity instanceof ASNItemListActivity ? R.id.asn_item_list_container : R.id.open_order_list_container;
        ViewGroup list = activity.findViewById(id);
        // Waits for the asynchronous load to add at least one row. An empty list never satisfies
        // this wait.
        waitFor(() -> list.getChildCount() > 0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The rows of a flexi tab (0 Not Received, 1 Received) as shown, once the ASN is in. */
    private static List<View> tabRows(ASNFlexiPutawayActivity flexi, int position) {
        List<View> rows = new ArrayList<>();
        ViewPager2 pager = flexi.findViewById(R.id.pager);
        // No adapter means the ASN has not loaded yet. The empty result lets callers polling
        // through waitFor keep trying.
        if (pager.getAdapter() == null) {
            return rows;
        }
        // Switching without animation and then idling the main looper makes ViewPager2 create the
        // page fragment now.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentStateAdapter tags each page fragment "f" followed by its item id, and that id
        // matches the position here.
        Fragment page = flexi.getSupportFragmentManager().findFragmentByTag("f" + position);
        if (page == null || page.getView() == null) {
            return rows;
        }
        ViewGroup list = page.getView().findViewById(R.id.flexipick_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> tab(ASNFlexiPutawayActivity flexi, int position) {
        List<String> texts = new ArrayList<>();
        for (View row : tabRows(flexi, position)) {
            // Joins each row's name with its received text, e.g. "Blue Widget Rcvd: 0/24".
            texts.add(((TextView) row.findViewById(R.id.flexipick_list_item_main_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.flexipick_list_item_sub_text3)).getText());
        }
        return texts;
    }

    /** The Actions tab's view. */
    private static View actions(ASNFlexiPutawayActivity flexi) {
        ((ViewPager2) flexi.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Position 2 is the Actions page. Its fragment and view may appear only after the switch
        // has been processed, hence the wait.
        waitFor(() -> flexi.getSupportFragmentManager().findFragmentByTag("f2") != null
                && flexi.getSupportFragmentManager().findFragmentByTag("f2").getView() != null);
        return flexi.getSupportFragmentManager().findFragmentByTag("f2").getView();
    }

    /** The classic putaway's lines at the current location. */
    private static List<String> lines(ASNPutawayActivity putaway) {
        ViewGroup list = putaway.findViewById(R.id.asn_picker_list_view);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Main text then sub text, e.g. "WID-BLUE Qty: 2".
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.main_text)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.sub_text)).getText());
        }
        return lines;
    }

    private static String toolbarTitle(Activity activity) {
        // String.valueOf turns a null title into "null", so title comparisons in waits keep
        // polling instead of throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Taps a dialog button (its click reaches the dialog's listener through the main looper). */
    private static void tap(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject asn(int id) {
        // Reads ASN records from the server's store by ID. Tests use them both to assert status
        // and, through asnItem, to seed fields before a screen loads.
        return StandInServer.store().find("asns", "ID", id);
    }

    private static JsonObject asnItem(int id) {
        return StandInServer.store().find("asnItems", "ID", id);
    }

    /** Each row's main text and number. */
    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(R.id.open_order_list_main_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.open_order_num_items_text)).getText());
        }
        return texts;
    }
}
