package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdditionalInvoiceItemTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Taps the keys of the keypad dialog just opened. */
    private static void keys(int... ids) {
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (int id : ids) {
            keypad.findViewById(id).performClick();
        }
    }

    private static List<JsonObject> items() {
        return StandInServer.store().all("invoiceItems");
    }

    @Test
    public void itemIsCreatedByCostOrRateTimesQuantityAndRefusedWithoutAmount() {
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD);
        main.findViewById(R.id.main_additional_invoice_items_button).performClick();
        AdditionalInvoiceItemActivity screen = TestSupport.follow(main, AdditionalInvoiceItemActivity.class);
        Spinner types = screen.findViewById(R.id.additional_invoice_item_type_spinner);
        Spinner clients = screen.findViewById(R.id.additional_invoice_item_client_spinner);
        Spinner warehouses = screen.findViewById(R.id.additional_invoice_item_warehouse_spinner);
        TestSupport.waitFor(() -> types.getCount() == 2 && clients.getCount() == 3 && warehouses.getCount() == 2);
        TextView prompt = screen.findViewById(R.id.scanning_textview);

        // The first type has no rate, so it needs a cost; without one nothing is sent.
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        assertEquals("Overall charges must be greater than 0!", prompt.getText().toString());
        screen.findViewById(R.id.additional_invoice_item_cost_button).performClick();
        keys(R.id.decimal_keypad_button_one, R.id.decimal_keypad_button_two, R.id.decimal_keypad_button_decimal,
                R.id.decimal_keypad_button_five, R.id.decimal_keypad_button_enter);
        clients.setSelection(1);
        warehouses.setSelection(1);
        ((EditText) screen.findViewById(R.id.additional_invoice_item_comment_input)).setText("Pallet rewrap");
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        TestSupport.waitFor(() -> items().size() == 1);
        JsonObject item = items().get(0);
        assertEquals("Special Handling", item.get("Type").getAsString());
        assertEquals(12.5, item.get("Amount").getAsDouble(), 0.001);
        assertEquals(2, item.get("ClientId").getAsInt());
        assertEquals(2, item.get("WarehouseId").getAsInt());
        assertEquals("Pallet rewrap", item.get("Comment").getAsString());
        TestSupport.waitFor(() -> prompt.getText().toString().equals("Additional invoice item added"));

        // A type with a rate charges rate x quantity, the quantity from the keypad.
        types.setSelection(1);
        TestSupport.waitFor(() -> screen.findViewById(R.id.additional_invoice_item_layout_quantity).isShown());
        screen.findViewById(R.id.additional_invoice_item_quantity_button).performClick();
        keys(R.id.keypad_button_clear, R.id.keypad_button_four, R.id.keypad_button_zero, R.id.keypad_button_enter);
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        TestSupport.waitFor(() -> items().size() == 2);
        assertEquals("Labelling", items().get(1).get("Type").getAsString());
        assertEquals(10.0, items().get(1).get("Amount").getAsDouble(), 0.001);
        assertEquals(" Quantity: 40@0.25", items().get(1).get("Comment").getAsString());
    }

    /** Opens the screen, waits for the type list and sets a cost of 12.5 on the keypad. */
    private static AdditionalInvoiceItemActivity openWithCost() {
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD);
        main.findViewById(R.id.main_additional_invoice_items_button).performClick();
        AdditionalInvoiceItemActivity screen = TestSupport.follow(main, AdditionalInvoiceItemActivity.class);
        Spinner types = screen.findViewById(R.id.additional_invoice_item_type_spinner);
        TestSupport.waitFor(() -> types.getCount() == 2); // the last of the three lists asked for
        screen.findViewById(R.id.additional_invoice_item_cost_button).performClick();
        keys(R.id.decimal_keypad_button_one, R.id.decimal_keypad_button_two, R.id.decimal_keypad_button_decimal,
                R.id.decimal_keypad_button_five, R.id.decimal_keypad_button_enter);
        return screen;
    }

    @Test
    public void withoutTheClientListNothingIsSent() {
        StandInServer.failNext("api_get_client_selection");
        AdditionalInvoiceItemActivity screen = openWithCost();
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        assertEquals("Client, type and warehouse must be selected!", TestSupport.prompt(screen));
        assertEquals(0, items().size());
    }

    @Test
    public void aFailedSubmitShowsTheErrorAndKeepsTheEntryToSendAgain() {
        AdditionalInvoiceItemActivity screen = openWithCost();
        StandInServer.failNext("api_add_additional_invoice_item");
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        TestSupport.waitFor(() -> TestSupport.prompt(screen).startsWith("Unknown Server Error"));
        screen.findViewById(R.id.create_additional_invoice_item_button).performClick();
        TestSupport.waitFor(() -> items().size() == 1);
        assertEquals(12.5, items().get(0).get("Amount").getAsDouble(), 0.001);
    }
}
