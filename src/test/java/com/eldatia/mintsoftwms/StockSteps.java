package com.eldatia.mintsoftwms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.server.StandInServer;

/** Steps the stock screen tests share: opening a screen from the main menu, scans, dialogs, the keypad. */
final class StockSteps {
    private StockSteps() {
    }

    /** Chooses warehouse 1 and the given preferences (key id, value, ...), signs in and taps the menu button. */
    static <T extends Activity> T open(String user, String password, int button, Class<T> type, Object... prefs) {
        MainActivity main = TestSupport.signInToWarehouse(user, password, prefs);
        main.findViewById(button).performClick();
        return TestSupport.follow(main, type);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Scans, then waits until the prompt shows the text the answer brings. */
    static void scan(Activity activity, String barcode, String answer) {
        TestSupport.scan(activity, barcode);
        TestSupport.waitFor(() -> TestSupport.prompt(activity).contains(answer));
    }

    /** The showing dialog of the dialog fragment under tag. */
    static Dialog dialog(Activity activity, String tag) {
        TestSupport.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types a quantity on the keypad the screen has opened and confirms it. */
    static void keypad(int quantity) {
        Dialog keypad = ShadowDialog.getLatestDialog();
        ((TextView) keypad.findViewById(R.id.keypad_qty_text)).setText(String.valueOf(quantity));
        keypad.findViewById(R.id.keypad_button_enter).performClick();
    }

    /** The stand-in's stock rows of a product with the given field values (field, value, ...). */
    static List<JsonObject> stock(int product, Object... fields) {
        return StandInServer.store().where("stock", row -> {
            boolean match = row.get("ProductId").getAsInt() == product;
            for (int i = 0; i < fields.length; i += 2) {
                match &= standin.server.Store.matches(row.get((String) fields[i]), fields[i + 1]);
            }
            return match;
        });
    }
}
