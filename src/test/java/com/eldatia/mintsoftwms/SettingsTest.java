/*
 * Robolectric tests for the settings screen and for behaviour that settings or the screen
 * lifecycle control. They cover a preference that changes which screen opens, warehouse and zone
 * picks restored at the next sign-in, and settings rebuilt after the ApiManager singleton is gone.
 * They also cover dialogs surviving recreation, scan-receiver registration, printer connection,
 * log-out, push topics, notifications and voice prompts. Most tests sign in through TestSupport
 * and open settings with openSettings. Preferences are then changed with tap and dialog choices
 * made with choose, and the results are checked in shared preferences, on ApiManager, or in a
 * shadow of the platform service involved.
 */
package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.fragment.PrinterConnectionDialog;
import com.eldatia.mintsoftwms.fragment.WarehouseSelectionDialog;
import com.eldatia.mintsoftwms.fragment.ZoneSelectionDialog;
import com.eldatia.mintsoftwms.service.EldatiaFirebaseMessagingService;
import com.eldatia.mintsoftwms.voice.VoiceManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the application's default preferences, read directly to see what the screens
     * wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private static SettingsActivity.SettingsFragment openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = TestSupport.follow(main, SettingsActivity.class);
        // Idling lets the settings fragment attach, so it can then be found in the content
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tap(SettingsActivity.SettingsFragment settings, int key) {
        // The click is handled against the preference screen, and idling runs any work it posts.
        settings.findPreference(settings.getString(key)).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference, then the item at position in the list of the dialog it opens, until the dialog closes. */
    private static void choose(SettingsActivity.SettingsFragment settings, int key, Class<? extends DialogFragment> type, int listId, int position) {
        tap(settings, key);
        // Dialogs are looked up in the child fragment manager under their class's simple name.
        DialogFragment dialog = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
        ListView list = dialog.getDialog().findViewById(listId);
        // The list fills in the background, so the test waits until it holds more than position
        // entries before clicking; the row id passed is the position itself.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > position);
        list.performItemClick(null, position, position);
        // The dialog's removal from the fragment manager marks the choice as handled.
        TestSupport.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag(type.getSimpleName()) == null);
    }

    /** Signs in to warehouse 1 with the given preferences and opens the screen behind the menu button, keeping its controller. */
    private static <T extends Activity> ActivityController<T> open(int button, Class<T> type, Object... prefs) {
        // The trailing prefs are passed as given to signInToWarehouse, as key and value pairs such
        // as a string resource id followed by false.
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD, prefs);
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void aPreferenceKeepsItsReadersDefaultAndChangesTheScreenThatReadsIt() {
        MainActivity main = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        SettingsActivity.SettingsFragment settings = openSettings(main);
        main.findViewById(R.id.main_location_contents_button).performClick();
        // With the preference still off, location contents opens StockInLocationActivity; after
        // one tap turns it on, the same main screen opens LocationHierarchyActivity, so the value
        // is read on every click.
        assertEquals(StockInLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.string.location_contents_include_storage_items_key);
        assertTrue(prefs.getBoolean(context.getString(R.string.location_contents_include_storage_items_key), false));
        main.findViewById(R.id.main_location_contents_button).performClick();
        assertEquals(LocationHierarchyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warehouseAndZoneChosenThroughTheDialogsAreRestoredAtTheNextLogin() {
        SettingsActivity.SettingsFragment settings = openSettings(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD));
        ApiManager api = ApiManager.getInstance();
        // A zone is set first so the next step can show that choosing a warehouse resets the zone
        // id to 0.
        api.SetZone("Zone A", 1);
        choose(settings, R.string.select_warehouse_preference, WarehouseSelectionDialog.class, R.id.available_warehouse_list_view, 1);
        assertEquals("North Warehouse", api.getWarehouseName());
        assertEquals(0, (int) api.getZoneId());
        choose(settings, R.string.select_zone_preference, ZoneSelectionDialog.class, R.id.available_zone_list_view, 1);
        assertEquals("Zone D", settings.findPreference(context.getString(R.string.select_zone_preference)).getSummary());

        // Clearing the in-memory warehouse and zone before signing in again shows that the values
        // 2, North Warehouse, 4 and Zone D come back from stored settings.
        api.SetWarehouse("", 0);
        api.SetZone("", 0);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(2, (int) api.getWarehouseId());
        assertEquals("North Warehouse", api.getWarehouseName());
        assertEquals(4, (int) api.getZoneId());
        assertEquals("Zone D", api.getZoneName());
    }

    @Test
    public void settingsReopenedInANewProcessShowNoWarehouseOrZone() throws Exception {
        Field instance = ApiManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the process was ended; Android reopens the screen it showed
        // Settings are built without an intent and without a session, so both summaries fall back
        // to none_selected, yet the printer dialog still works.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        String none = context.getString(R.string.none_selected);
        assertEquals(none, settings.findPreference(context.getString(R.string.select_warehouse_preference)).getSummary());
        assertEquals(none, settings.findPreference(context.getString(R.string.select_zone_preference)).getSummary());
        choose(settings, R.string.connect_printer_key, PrinterConnectionDialog.class, R.id.discovered_printers_list_view, 0);
        assertEquals("00:11:22:33:44:55", settings.findPreference(context.getString(R.string.connect_printer_key)).getSummary());
    }

    @Test
    public void theTypedBarcodeAndTheClientChoiceOutliveARotation() {
        ActivityController<BookInventoryActivity> screen = open(R.id.main_book_inventory_button, BookInventoryActivity.class,
                R.string.book_inventory_suggest_location_key, false);
        screen.get().findViewById(R.id.manual_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        // The manual-input dialog sits in the support fragment manager and survives the recreate,
        // so its text can still be typed and confirmed.
        AlertDialog typed = (AlertDialog) ((androidx.fragment.app.DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("manual-input-dialog")).getDialog();
        ((EditText) typed.findViewById(R.id.dialog_text_input)).setText("5060000000011");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StockSteps.dialog(screen.get(), "ClientSelectionDialog");

        screen.recreate(); // the client list can't be rebuilt, so the choice closes; the scan can be made again
        shadowOf(Looper.getMainLooper()).idle();
        // The client dialog lives in the platform fragment manager and must be gone after the
        // second recreate; scanning again rebuilds it with 2 clients.
        assertNull(screen.get().getFragmentManager().findFragmentByTag("ClientSelectionDialog"));
        TestSupport.scan(screen.get(), "5060000000011");
        ListView clients = StockSteps.dialog(screen.get(), "ClientSelectionDialog").findViewById(R.id.clients_list_view);
        assertEquals(2, clients.getAdapter().getCount());
    }

    @Test
    public void aScannerScreenLeftAndReopenedListensOnceAndLeavingMidScanIsSafe() {
        ActivityController<TransferActivity> screen = open(R.id.main_transfer_inventory_button, TransferActivity.class);
        Intent plScan = new Intent("scan.rcv.message");
        screen.pause().stop().restart().start().resume();
        // After a full pause, stop, restart and resume cycle, exactly one receiver matches the
        // scan action, so registration and unregistration stay paired.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(plScan).size());

        // Back pressed while the scan's receive animation still runs.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A then ENTER arrive as key events of a typed scan, and BACK follows at once.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        // Idling 400 ms runs delayed callbacks queued before destroy; after that, no receiver may
        // remain for the scan action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(plScan).isEmpty());
    }

    @Test
    public void printerFoundAndConnectedPrintsTheTestLabel() {
        SettingsActivity.SettingsFragment settings = openSettings(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD));
        // The recorded sends are cleared first, so only this test's output is compared.
        BluetoothConnection.sent().clear();
        choose(settings, R.string.connect_printer_key, PrinterConnectionDialog.class, R.id.discovered_printers_list_view, 0);
        assertEquals("00:11:22:33:44:55", prefs.getString(context.getString(R.string.connected_printer_preference), null));
        assertEquals("00:11:22:33:44:55", settings.findPreference(context.getString(R.string.connect_printer_key)).getSummary());

        tap(settings, R.string.print_test_label_key);
        TestSupport.waitFor(() -> !BluetoothConnection.sent().isEmpty());
        // The test-label tap must send exactly one payload, equal to the test_label_zpl_code
        // string.
        assertEquals(List.of(context.getString(R.string.test_label_zpl_code)), BluetoothConnection.sent());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToTheLoginScreen() {
        SettingsActivity.SettingsFragment settings = openSettings(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD));
        Activity activity = settings.getActivity();
        tap(settings, R.string.log_out_key);

        // Log-out must clear the key and user in memory and remove the stored api_key preference.
        assertNull(ApiManager.getInstance().getAPIKey());
        assertNull(ApiManager.getInstance().getUser());
        assertFalse(prefs.contains(context.getString(R.string.api_key)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with CLEAR_TASK, and the settings activity finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topicsFollowTheNotificationSettingsAndAMessageShowsANotification() {
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // The returned set is cleared and checked later, so the test relies on it being the live
        // set of subscriptions.
        topics.clear();
        MainActivity main = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        String cid = ApiManager.getInstance().getCID().toString();
        assertTrue(topics.contains("picker.example.com") && topics.contains(cid));

        SettingsActivity.SettingsFragment settings = openSettings(main);
        // Turning off assigned-batch notifications and then returning a result to main is what
        // makes main resync topics; the company topic named by CID stays subscribed.
        tap(settings, R.string.notifications_on_assigned_batch);
        settings.getActivity().finish();
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(topics.contains("picker.example.com"));
        assertTrue(topics.contains(cid));

        Robolectric.buildService(EldatiaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/" + cid, null, "New batch", "Batch 7 is ready to pick"));
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // A message arriving on the CID topic is shown as a single notification on the fallback
        // channel, carrying the message body as its text.
        assertEquals("fcm_fallback_notification_channel", shown.get(0).getChannelId());
        assertEquals("Batch 7 is ready to pick", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withVoicePromptsOnTheTransferScreenSpeaksItsPrompt() throws Exception {
        Field engine = VoiceManager.class.getDeclaredField("_tts");
        engine.setAccessible(true);
        // The engine is cleared so VoiceManager builds a new one once the voice preference is on.
        engine.set(VoiceManager.getInstance(), null);
        MainActivity main = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        tap(openSettings(main), R.string.voice_transfer_pref_key);

        main.findViewById(R.id.main_transfer_inventory_button).performClick();
        TestSupport.follow(main, TransferActivity.class);
        TextToSpeech tts = (TextToSpeech) engine.get(VoiceManager.getInstance());
        // The user signed in without a warehouse, so the transfer screen speaks its no-warehouse
        // prompt.
        assertEquals("No Warehouse Selected - Select one in Settings!", shadowOf(tts).getLastSpokenText());
    }
}
