/*
 * Creates a return that has no order behind it and hands off to its items screen. onCreate fills
 * the client and warehouse spinners from two API requests, enables the photo button when a camera
 * exists, and routes the create button through a confirmation dialog. Photos pass from takePhoto,
 * which opens the camera on a new file, to onActivityResult, which shows the picture in the next
 * free slot and records its path; createExternalReturn reads those paths back, compresses each
 * into Base64 and posts them with the chosen ids. Scanned barcodes are ignored here.
 */
package com.eldatia.mintsoftwms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.dialogs.ConfirmationDialogFragment;
import com.eldatia.mintsoftwms.misc.StringWithId;
import com.eldatia.mintsoftwms.oms.ExternalReturn;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for a return that comes with no order: the client and warehouse it is for and up to three
 * photos of it. Once created, the return's items screen opens, as for an order return.
 */
public class ReceiveExternalReturnActivity extends ScannerActivityBase {

    private final String TAG = "ReceiveExternalReturnActivity";
    /**
     * Request code for the camera; onActivityResult acts only on results that carry it.
     */
    final int REQUEST_IMAGE_CAPTURE = 1;

    private APITask mCreateExternalReturnTask;

    private Spinner clientSpinner, warehouseSpinner;
    private ImageView[] mPhotoViews;
    // Paths of the photos taken, in slot order.
    private List<String> mPhotoPaths = new ArrayList<>();
    /**
     * Path of the file handed to the camera by the last takePhoto; onActivityResult reads it back
     * and only then adds it to mPhotoPaths, so a cancelled shot records no path.
     */
    private String mLastImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_receive_external_return);
        setTitle(getResources().getString(R.string.title_activity_receive_external_return));

        // Read from the returns voice preference, false when unset, and passed along with the
        // error prompts that take it.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_returns_pref_key), false);

        SetupSelectAdapters();

        mPhotoViews = new ImageView[]{findViewById(R.id.external_return_photo_1),
                findViewById(R.id.external_return_photo_2), findViewById(R.id.external_return_photo_3)};
        Button photoButton = findViewById(R.id.external_return_photo_button);
        // The photo button works only on devices with a camera.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Without a camera no listener is set, so the button is still shown but a tap does
            // nothing.
            photoButton.setOnClickListener(view -> takePhoto());
        }

        Button createButton = findViewById(R.id.create_external_return_button);
        // The create runs only through the confirmation dialog, which is given
        // createExternalReturn as its action.
        createButton.setOnClickListener(view -> new ConfirmationDialogFragment(R.string.create_external_return_confirm,
                this::createExternalReturn).show(getSupportFragmentManager(), "create_external_return_confirm"));

        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        scanningPromptFragment.resetDisplay(getString(R.string.receive_external_return_prompt));
    }

    /**
     * Fills the client and warehouse spinners from the API's selection lists. The warehouse
     * chosen in settings is selected once the list arrives.
     */
    private void SetupSelectAdapters() {
        clientSpinner = findViewById(R.id.receive_external_return_client_spinner);
        warehouseSpinner = findViewById(R.id.receive_external_return_warehouse_spinner);
        // One TypeToken serves both lists, since Gson needs the generic type to build
        // ArrayList<StringWithId> rather than a list of maps.
        final Type collectionType = new TypeToken<ArrayList<StringWithId>>() {
        }.getType();

        // Each adapter starts empty and is filled when its request returns, so until then its
        // spinner has no selected item.
        final ArrayAdapter<StringWithId> clientAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientSpinner.setAdapter(clientAdapter);
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_get_client_selection), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                List<StringWithId> clients = new Gson().fromJson(response, collectionType);
                clientAdapter.addAll(clients);
            }

            @Override
            public void onError(String error) {
                scanningPromptFragment.displayError(error);
            }
        }).execute();

        final ArrayAdapter<StringWithId> warehouseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        warehouseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        warehouseSpinner.setAdapter(warehouseAdapter);
        // The two requests run independently and either may finish first.
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_get_warehouse_selection), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                List<StringWithId> warehouses = new Gson().fromJson(response, collectionType);
                warehouseAdapter.addAll(warehouses);
                // Every match sets the selection, so the last matching id wins; with no match the
                // spinner keeps the entry it already shows.
                for (int i = 0; i < warehouses.size(); i++) {
                    if (warehouses.get(i).id.equals(ApiManager.getInstance().getWarehouseId())) {
                        warehouseSpinner.setSelection(i);
                    }
                }
            }

            @Override
            public void onError(String error) {
                scanningPromptFragment.displayError(error);
            }
        }).execute();
    }

    /**
     * Asks the camera for a photo into a new file of the app's pictures folder, shared through the
     * FileProvider. Once three are taken, further taps do nothing.
     */
    private void takePhoto() {
        // mPhotoPaths.size() counts the photos kept and is also the index of the next free view;
        // with three views, a fourth tap returns here.
        if (mPhotoPaths.size() >= mPhotoViews.length) {
            return;
        }
        // createTempFile adds its own random part after this prefix, so two photos taken in the
        // same second still get different files.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File image;
        try {
            // If the file cannot be made, the camera is not opened and nothing changes.
            image = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mLastImagePath = image.getAbsolutePath();
        // The camera app writes through a content URI from the FileProvider, whose authority
        // string has to match the provider declared for the app.
        Uri photoUri = FileProvider.getUriForFile(this, "com.eldatia.mintsoftwms.fileprovider", image);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(mLastImagePath)));
                // The view is picked before the path is added: with one photo kept, the new one
                // goes to photo_2 and the count becomes 2.
                mPhotoViews[mPhotoPaths.size()].setImageBitmap(bitmap);
                mPhotoPaths.add(mLastImagePath);
            } catch (IOException e) {
                // A failed read leaves the slot empty and the path unrecorded, so the next photo
                // tries the same slot.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the return with its photos, each a Base64 JPEG at quality 25, then opens its items
     * screen.
     */
    private void createExternalReturn() {
        StringWithId client = (StringWithId) clientSpinner.getSelectedItem();
        StringWithId warehouse = (StringWithId) warehouseSpinner.getSelectedItem();
        // Covers either list not having arrived yet or having come back empty.
        if (client == null || warehouse == null) {
            scanningPromptFragment.displayError("Choose a client and a warehouse", m_VOICE);
            return;
        }
        ExternalReturn externalReturn = new ExternalReturn(client.id, warehouse.id);
        // Photos are read back from their files at send time; one that fails to load is skipped,
        // so the return can carry fewer photos than were shown.
        for (String path : mPhotoPaths) {
            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(path)));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 25 of 100 keeps each JPEG small inside the JSON body; Base64.DEFAULT
                // output contains line breaks.
                photo.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
                externalReturn.photos.add(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mCreateExternalReturnTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                getString(R.string.api_create_external_return), new Gson().toJson(externalReturn), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                // On success the new return's ID goes to the items screen as a string extra;
                // finish comes first so Back from there does not reach this form.
                ToolkitResult result = new Gson().fromJson(response, ToolkitResult.class);
                if (result.Success) {
                    Intent intent = new Intent(ReceiveExternalReturnActivity.this, ReturnItemsActivity.class);
                    intent.putExtra(getString(R.string.return_id_tag), result.ID.toString());
                    finish();
                    startActivity(intent);
                } else {
                    // A rejected create leaves the selections and photos in place, so it can be
                    // confirmed again.
                    scanningPromptFragment.displayError(result.Message, m_VOICE);
                }
            }

            @Override
            public void onError(String response) {
                scanningPromptFragment.displayError(response);
            }
        });
        mCreateExternalReturnTask.execute();
    }

    /**
     * Scans do nothing on this screen; client and warehouse come only from the spinners.
     */
    @Override
    public void handleBarcode(final String barcode, final Integer reference) {
    }
}
