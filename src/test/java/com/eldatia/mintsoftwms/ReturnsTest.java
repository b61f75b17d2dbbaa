/*
 * Robolectric tests that drive the returns screens from sign-in through barcode scans, the item
 * dialog, camera results and put-away. Each test checks both the on-screen prompts and the records
 * left in StandInServer's store. setUp starts the server and clears FileProvider's cache before
 * every test. Tests reach their screen through openReturns or openItems, then use addItem and
 * putAway to act out the steps. The camera is played by takePhoto, which writes a JPEG into the
 * file named by the capture intent's EXTRA_OUTPUT uri, and by answerCamera, which then delivers
 * RESULT_OK back to the activity.
 */
package com.eldatia.mintsoftwms;

import static com.eldatia.mintsoftwms.TestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.eldatia.mintsoftwms.fragment.ReturnItemDialog;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import standin.server.StandInServer;
import standin.server.Stock;

/** Returns: receive an order return, itemise and put it away, confirm it; external returns. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the first test's (temporary) files folder in a static cache; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        TestSupport.startServer();
        // Reports a camera to the shadow package manager, so app code that checks
        // FEATURE_CAMERA_ANY sees one and the photo buttons can start a capture intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void scanningAReturnLabelCreatesTheReturnAndOpensItsItems() {
        ReceiveReturnActivity receive = openReturns();
        TestSupport.scan(receive, "RL801");
        // The order lookup completes later, so the test waits for the prompt before reading the
        // order text; RL801 is expected to resolve to order SO801.
        TestSupport.waitFor(() -> prompt(receive).equals("Order SO801"));
        assertEquals("Order SO801", ((TextView) receive.findViewById(R.id.receive_return_order_text)).getText().toString());

        receive.findViewById(R.id.receive_return_items_button).performClick();
        ReturnItemsActivity items = TestSupport.follow(receive, ReturnItemsActivity.class);

        // The return record is found by OrderId 801 and must already be Open; its ID has to match
        // the return-id extra, which ties the items screen to that server record.
        JsonObject ret = StandInServer.store().find("returns", "OrderId", 801);
        assertEquals("Open", ret.get("Status").getAsString());
        assertEquals(ret.get("ID").getAsString(), items.getIntent().getStringExtra(items.getString(R.string.return_id_tag)));
    }

    @Test
    public void scanNextCreatesTheReturnAndResetsTheScreenForTheNextOne() {
        ReceiveReturnActivity receive = openReturns();
        TestSupport.scan(receive, "RL801");
        TestSupport.waitFor(() -> prompt(receive).equals("Order SO801"));
        // Scan-next creates the return without opening the items screen; the checks below show the
        // screen going back to its first state, with the second layout hidden and the text reset
        // to "Scan Return".
        receive.findViewById(R.id.receive_return_scan_next).performClick();
        TestSupport.waitFor(() -> prompt(receive).equals("Return Added! Scan Next Return"));

        assertEquals("Open", StandInServer.store().find("returns", "OrderId", 801).get("Status").getAsString());
        assertEquals("Scan Return", ((TextView) receive.findViewById(R.id.receive_return_order_text)).getText().toString());
        assertEquals(View.GONE, receive.findViewById(R.id.receive_return_layout_two).getVisibility());
    }

    @Test
    public void anUnknownBarcodeIsRefused() {
        ReceiveReturnActivity receive = openReturns();
        TestSupport.scan(receive, "NOSUCH1");
        TestSupport.waitFor(() -> prompt(receive).equals("No order found for barcode NOSUCH1"));
        assertEquals(View.GONE, receive.findViewById(R.id.receive_return_layout_two).getVisibility());
        // An unknown barcode must leave the returns collection empty, so no record is created
        // before the order is found.
        assertTrue(StandInServer.store().all("returns").isEmpty());
    }

    @Test
    public void anItemWithReasonAndPhotoIsPutAwayIntoStockAndTheReturnConfirmed() throws IOException {
        ReturnItemsActivity items = openItems();
        addItem(items, true);

        // With Damaged chosen and action position 1, this fixture stores ReturnReasonId 1 and
        // Action REFUND, plus one photo from the simulated camera.
        JsonObject item = StandInServer.store().find("returnItems", "ProductId", 101);
        assertEquals(1, item.get("ReturnReasonId").getAsInt());
        assertEquals("REFUND", item.get("Action").getAsString());
        assertEquals(1, item.getAsJsonArray("ReturnPhotos").size());

        // Not yet put away: the return can't be confirmed.
        items.findViewById(R.id.return_items_complete_return).performClick();
        // No wait is used here, so the refusal shows up as soon as the click is handled.
        assertEquals("All Items must be put away first", prompt(items));

        putAway(items, "RETURNS");
        TestSupport.waitFor(() -> prompt(items).equals("Item Successfully Put Away"));
        // One unit of product 101 is now counted at the location that Stock.qty is asked about,
        // showing the put-away reached stock.
        assertEquals(1, Stock.qty(StandInServer.store(), 101, 7));

        items.findViewById(R.id.return_items_complete_return).performClick();
        // Completing the return goes back to the receive screen with "Return Complete" and sets
        // the server record to Confirmed.
        assertEquals("Return Complete", prompt(TestSupport.follow(items, ReceiveReturnActivity.class)));
        assertEquals("Confirmed", StandInServer.store().find("returns", "OrderId", 801).get("Status").getAsString());
    }

    @Test
    public void aRefusedPutAwayShowsTheServersMessage() throws IOException {
        ReturnItemsActivity items = openItems();
        addItem(items, false);
        // Put away meanwhile from elsewhere.
        StandInServer.store().find("returnItems", "ProductId", 101).addProperty("PutAwayQuantity", 1);

        putAway(items, "RETURNS");
        // The message text comes from the server's refusal, and stock stays at zero because the
        // request was refused.
        TestSupport.waitFor(() -> prompt(items).equals("Only 0 of this item left to put away"));
        assertEquals(0, Stock.qty(StandInServer.store(), 101, 7));
    }

    @Test
    public void aFailedPutAwayShowsTheErrorAndCanBeRetried() throws IOException {
        ReturnItemsActivity items = openItems();
        addItem(items, false);
        // failNext makes only the next call to this endpoint fail, so the first put-away below
        // fails and the second one succeeds.
        StandInServer.failNext("api_return_allocate_item_location");
        putAway(items, "RETURNS");
        // The stop-put-away button going GONE shows put-away mode was left, and a prompt other
        // than "Scan Location" shows the error replaced it.
        TestSupport.waitFor(() -> items.findViewById(R.id.return_items_stop_putaway_button).getVisibility() == View.GONE);
        assertNotEquals("Scan Location", prompt(items));

        putAway(items, "RETURNS");
        TestSupport.waitFor(() -> prompt(items).equals("Item Successfully Put Away"));
        assertEquals(1, Stock.qty(StandInServer.store(), 101, 7));
    }

    @Test
    public void anExternalReturnIsCreatedWithClientWarehouseAndPhoto() throws IOException {
        ReceiveReturnActivity receive = openReturns();
        receive.findViewById(R.id.add_external_return_button).performClick();
        ReceiveExternalReturnActivity external = TestSupport.follow(receive, ReceiveExternalReturnActivity.class);
        Spinner clients = external.findViewById(R.id.receive_external_return_client_spinner);
        Spinner warehouses = external.findViewById(R.id.receive_external_return_warehouse_spinner);
        // Both spinners fill in the background; the test waits for 3 client entries and 2
        // warehouse entries, then picks client position 1, which the record below stores as
        // ClientId 2.
        TestSupport.waitFor(() -> clients.getCount() == 3 && warehouses.getCount() == 2);
        clients.setSelection(1);

        external.findViewById(R.id.external_return_photo_button).performClick();
        answerCamera(external);
        external.findViewById(R.id.create_external_return_button).performClick();
        // Idling the main looper lets the create click finish and show its confirmation dialog;
        // the positive button confirms, and that leads to the items screen.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ReturnItemsActivity items = TestSupport.follow(external, ReturnItemsActivity.class);

        JsonObject ret = StandInServer.store().find("returns", "ClientId", 2);
        assertEquals(1, ret.get("WarehouseId").getAsInt());
        assertEquals(1, ret.getAsJsonArray("Photos").size());
        assertEquals(ret.get("ID").getAsString(), items.getIntent().getStringExtra(items.getString(R.string.return_id_tag)));
    }

    @Test
    public void anItemWhosePhotoReturnsAfterTheScreenIsRecreatedIsAdded() throws IOException {
        ReceiveReturnActivity receive = openReturns();
        TestSupport.scan(receive, "SO801");
        TestSupport.waitFor(() -> receive.findViewById(R.id.receive_return_layout_two).getVisibility() == View.VISIBLE);
        receive.findViewById(R.id.receive_return_items_button).performClick();
        // The launch is only peeked here, and the activity is built from it, so the test keeps an
        // ActivityController it can recreate later.
        TestSupport.waitFor(() -> shadowOf(receive).peekNextStartedActivity() != null);
        ActivityController<ReturnItemsActivity> items = Robolectric.buildActivity(ReturnItemsActivity.class,
                shadowOf(receive).getNextStartedActivity()).setup();
        TestSupport.scan(items.get(), "5012345678900");
        TestSupport.waitFor(() -> items.get().getFragmentManager().findFragmentByTag("ReturnItemDialog") != null);
        ((ReturnItemDialog) items.get().getFragmentManager().findFragmentByTag("ReturnItemDialog")).getDialog()
                .findViewById(R.id.dialog_return_item_photo_button).performClick();
        // The photo file is written now, but the result is held back until after the recreate.
        ShadowActivity.IntentForResult request = takePhoto(items.get());

        // Turned while the camera is open: the screen and its dialog are rebuilt before the photo returns.
        items.recreate();
        // The result goes to the rebuilt activity, so the dialog is looked up again from its new
        // fragment manager; a drawable in photo slot 1 shows the photo reached the rebuilt dialog.
        shadowOf(items.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Dialog dialog = ((ReturnItemDialog) items.get().getFragmentManager().findFragmentByTag("ReturnItemDialog")).getDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_return_item_photo_1)).getDrawable());
        dialog.findViewById(R.id.dialog_return_item_add_button).performClick();
        TestSupport.waitFor(() -> ((LinearLayout) items.get().findViewById(R.id.return_item_list_view)).getChildCount() == 1);
        assertNotNull(StandInServer.store().find("returnItems", "ProductId", 101));
    }

    private static ReceiveReturnActivity openReturns() {
        // Every returns test starts from a full sign-in with the shared test user, followed by the
        // main screen's returns button.
        MainActivity main = TestSupport.signInToWarehouse(TestSupport.USER, TestSupport.PASSWORD);
        main.findViewById(R.id.main_returns_button).performClick();
        return TestSupport.follow(main, ReceiveReturnActivity.class);
    }

    private static ReturnItemsActivity openItems() {
        ReceiveReturnActivity receive = openReturns();
        // Here the order barcode SO801 is scanned directly, and the test waits for the second
        // layout to appear rather than for a prompt.
        TestSupport.scan(receive, "SO801");
        TestSupport.waitFor(() -> receive.findViewById(R.id.receive_return_layout_two).getVisibility() == View.VISIBLE);
        receive.findViewById(R.id.receive_return_items_button).performClick();
        return TestSupport.follow(receive, ReturnItemsActivity.class);
    }

    /** Scans product 101 and adds it through the item dialog as Damaged, REFUND, with a photo if asked. */
    private static void addItem(ReturnItemsActivity items, boolean photo) throws IOException {
        TestSupport.scan(items, "5012345678900");
        TestSupport.waitFor(() -> items.getFragmentManager().findFragmentByTag("ReturnItemDialog") != null);
        Dialog dialog = ((ReturnItemDialog) items.getFragmentManager().findFragmentByTag("ReturnItemDialog")).getDialog();
        Spinner reasons = dialog.findViewById(R.id.return_reason_spinner);
        // The reason is chosen by its label rather than by a fixed position; with no "Damaged"
        // entry the selection is left as it was, and with several, the last match wins.
        for (int i = 0; i < reasons.getCount(); i++) {
            if (reasons.getItemAtPosition(i).equals("Damaged")) {
                reasons.setSelection(i);
            }
        }
        ((Spinner) dialog.findViewById(R.id.return_action_spinner)).setSelection(1);
        if (photo) {
            dialog.findViewById(R.id.dialog_return_item_photo_button).performClick();
            answerCamera(items);
        }
        dialog.findViewById(R.id.dialog_return_item_add_button).performClick();
        LinearLayout list = items.findViewById(R.id.return_item_list_view);
        // The wait expects exactly one row, so a second call in the same test would wait for a
        // count the list has already passed.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
    }

    private static void putAway(ReturnItemsActivity items, String location) {
        LinearLayout list = items.findViewById(R.id.return_item_list_view);
        // Only the first row's put-away button is used, and nothing waits after the location scan,
        // so callers wait for the prompt that follows.
        list.getChildAt(0).findViewById(R.id.return_list_item_putaway_button).performClick();
        TestSupport.scan(items, location);
    }

    /** Plays the camera: writes a small JPEG into the file the capture intent names, then answers RESULT_OK. */
    private static void answerCamera(Activity activity) throws IOException {
        shadowOf(activity).receiveResult(takePhoto(activity).intent, Activity.RESULT_OK, new Intent());
    }

    /** Writes a small JPEG into the file the capture intent names; the request, to answer. */
    private static ShadowActivity.IntentForResult takePhoto(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Reads the same launch from the plain started-activity queue to check that it asks for an
        // image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is placed in the app's external pictures folder under the uri's last path
        // segment, where the app is expected to look for it.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4×4 bitmap compressed as JPEG at quality 90 gives a decodable image, which lets
            // the dialog's ImageView get a drawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return request;
    }
}
