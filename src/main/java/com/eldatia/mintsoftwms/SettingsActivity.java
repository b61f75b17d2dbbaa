/*
 * Hosts the app's settings page and writes the warehouse and zone choice back to shared
 * preferences. The activity only places SettingsFragment; the fragment loads the preference XML,
 * ties five preference keys to actions, and keeps their summaries in step with the ApiManager
 * singleton and the saved printer name. The selection dialogs are shown as child fragments, and
 * when one closes onDismiss saves the current warehouse and zone, under the keys LoginActivity
 * reads, before the summaries are redrawn.
 */
package com.eldatia.mintsoftwms;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.factory.PrinterFactory;
import com.eldatia.mintsoftwms.fragment.PrinterConnectionDialog;
import com.eldatia.mintsoftwms.fragment.WarehouseSelectionDialog;
import com.eldatia.mintsoftwms.fragment.ZoneSelectionDialog;
import com.eldatia.mintsoftwms.oms.OrderDocument;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.nio.charset.StandardCharsets;

/**
 * Settings: the preferences the screens read (xml/pref_settings), the warehouse, zone and printer
 * chosen through their dialogs, a test label, and log out.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second page.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * The settings page. The warehouse, zone and printer dialogs pass their dismiss on to it: the
     * warehouse and zone then held by ApiManager are stored for the next login (LoginActivity reads
     * them back) and the summaries are refreshed.
     */
    public static class SettingsFragment extends PreferenceFragment implements DialogInterface.OnDismissListener {
        /**
         * Default shared preferences, the same store LoginActivity reads the warehouse and zone
         * from.
         */
        private SharedPreferences prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            onClick(R.string.select_warehouse_preference, () -> show(new WarehouseSelectionDialog()));
            onClick(R.string.select_zone_preference, () -> show(new ZoneSelectionDialog()));
            onClick(R.string.connect_printer_key, () -> show(new PrinterConnectionDialog()));
            onClick(R.string.print_test_label_key, this::printTestLabel);
            onClick(R.string.log_out_key, this::logOut);
            refreshSummaries();
        }

        private Preference find(int key) {
            return findPreference(getString(key));
        }

        /**
         * Returning true marks the click as handled.
         */
        private void onClick(int key, final Runnable action) {
            find(key).setOnPreferenceClickListener(preference -> {
                action.run();
                return true;
            });
        }

        private void show(DialogFragment dialog) {
            // The child fragment manager ties each dialog to this fragment; the dialog's class
            // name serves as its tag.
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ApiManager api = ApiManager.getInstance();
            // An id that ApiManager reports as invalid is stored as 0, the same default
            // LoginActivity falls back to when nothing is saved; names are stored as they are.
            prefs.edit()
                    .putString(getString(R.string.selected_warehouse), api.getWarehouseName())
                    .putInt(getString(R.string.selected_warehouse_preference), api.validWarehouseId() ? api.getWarehouseId() : 0)
                    .putString(getString(R.string.selected_zone), api.getZoneName())
                    .putInt(getString(R.string.selected_zone_preference), api.validZoneId() ? api.getZoneId() : 0)
                    .apply();
            refreshSummaries();
        }

        private void refreshSummaries() {
            ApiManager api = ApiManager.getInstance();
            String none = getString(R.string.none_selected);
            find(R.string.select_warehouse_preference).setSummary(api.validWarehouseId() ? api.getWarehouseName() : none);
            find(R.string.select_zone_preference).setSummary(api.validZoneId() ? api.getZoneName() : none);
            // The printer name comes from preferences rather than ApiManager; with none saved the
            // summary shows the none-selected text.
            find(R.string.connect_printer_key).setSummary(prefs.getString(getString(R.string.connected_printer_preference), none));
        }

        /**
         * Prints test_label_zpl_code as a ZPL document on the connected printer.
         */
        private void printTestLabel() {
            final Preference preference = find(R.string.print_test_label_key);
            OrderDocument label = new OrderDocument();
            label.ContentType = "ZPL";
            // The ZPL source is turned into UTF-8 bytes first, and NO_WRAP keeps the Base64 text
            // on one line.
            label.Base64Data = Base64.encodeToString(getString(R.string.test_label_zpl_code).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // Success or failure is written into the test-label preference's own summary.
            PrinterFactory.getPrintTask(getActivity(), label, new TaskListener() {
                @Override
                public void onSuccess(String result) {
                    preference.setSummary(R.string.sent_to_printer);
                }

                @Override
                public void onError(String message) {
                    preference.setSummary(message);
                }
            }).execute();
        }

        /** Ends the session and goes back to the login screen, which starts a new one. */
        private void logOut() {
            ApiManager api = ApiManager.getInstance();
            // Only the session fields and saved key are cleared; the stored warehouse, zone and
            // printer stay, so the next login restores them.
            api.setAPIKey(null);
            api.setCID(null);
            api.setUser(null);
            api.setPermissions(null);
            prefs.edit().remove(getString(R.string.api_key)).apply();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // CLEAR_TASK with NEW_TASK drops every screen of the old session from the back stack,
            // so Back from the login screen leaves the app.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
