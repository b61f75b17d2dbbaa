/*
 * Collects the details of a returned item: a reason picked from ApiManager's return reasons, an
 * action out of NONE, REFUND and RESEND, free comments, and up to three camera photos. The photo
 * button creates a temporary .jpg file, stores its path in mLastImagePath and starts the camera to
 * write into it through a FileProvider URI; onActivityResult then loads that file into the first
 * free photo slot and records its path. Add builds a ReturnItemDialogResult with quantity 1 and
 * the paths of the filled slots, passes it to the listener and dismisses. The listener is called
 * without a null check, so setListener must run before Add is tapped.
 */
package com.eldatia.mintsoftwms.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReturnItemDialog extends DialogFragment{
    private static final String TAG = "ReturnItemDialog";

    private ReturnItemDialogListener            mReturnItemDialogListener;

    private Button                              mCancelButton;
    private Button                              mAddButton;
    private Button                              mPhotoButton;

    private Spinner                             mAction;
    private Spinner                             mReason;

    private ImageView                           mPhotoOne;
    private ImageView                           mPhotoTwo;
    private ImageView                           mPhotoThree;
    /**
     * Slots fill in order one, two, three; once mPhotoThreeSet is true the photo button does
     * nothing.
     */
    private Boolean                             mPhotoOneSet;
    private Boolean                             mPhotoTwoSet;
    private Boolean                             mPhotoThreeSet;
    private String                              mPhotoPathOne;
    private String                              mPhotoPathTwo;
    private String                              mPhotoPathThree;

    private TextView                            mComments;

    /**
     * Path of the file last given to the camera, read back in onActivityResult and kept across
     * recreation.
     */
    private String                              mLastImagePath;

    /**
     * Request code that onActivityResult matches to know a result comes from the camera.
     */
    final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * The flags are Boolean objects, so starting them at false keeps the == false checks from
     * unboxing null.
     */
    public ReturnItemDialog() {
        mPhotoOneSet = false;
        mPhotoTwoSet = false;
        mPhotoThreeSet = false;
    }

    public void setListener(ReturnItemDialogListener listener) {
        this.mReturnItemDialogListener = listener;
    }

    public class ReturnItemDialogResult{
        public int      Quantity;
        public String   Reason;
        public String   Comments;
        public String   Action;
        public List<String> Photos;

        @Override
        public String toString(){
            // For example "Quantity:1 Reason:Damaged Action:REFUND"; comments and photos are left
            // out.
            String to_string = "Quantity:" + Quantity + " Reason:" + Reason + " Action:" + Action;
            return to_string;
        }
    }

    public interface ReturnItemDialogListener {
        void confirm(ReturnItemDialogResult result);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a photo that returns after the screen is recreated still finds its file.
        outState.putString("mLastImagePath", mLastImagePath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the path saved in onSaveInstanceState, so a camera result that arrives
            // after recreation still finds its file.
            mLastImagePath = savedInstanceState.getString("mLastImagePath");
        }
        View view = View.inflate(getActivity(), R.layout.dialog_return_item, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);


        builder.setView(view);

        mReason = (Spinner)  view.findViewById(R.id.return_reason_spinner);

        mPhotoButton = (Button) view.findViewById(R.id.dialog_return_item_photo_button);
        mCancelButton = (Button) view.findViewById(R.id.dialog_return_item_cancel_button);
        mAddButton = (Button) view.findViewById(R.id.dialog_return_item_add_button);

        mPhotoOne = (ImageView)view.findViewById(R.id.dialog_return_item_photo_1);
        mPhotoTwo = (ImageView)view.findViewById(R.id.dialog_return_item_photo_2);
        mPhotoThree = (ImageView)view.findViewById(R.id.dialog_return_item_photo_3);

        mComments = (TextView)view.findViewById(R.id.return_comments);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Cancel Button Clicked");

                dismiss();
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Add Button Clicked");

                ReturnItemDialogResult result = new ReturnItemDialogResult();

                // Every result has quantity 1; the dialog offers no way to change it.
                result.Quantity = 1;
                // No reason is selected when the API gave none.
                result.Reason = mReason.getSelectedItem() != null ? mReason.getSelectedItem().toString() : null;
                // mAction is assigned later in onCreateDialog, before the dialog can be tapped,
                // and its fixed three entries mean an item is always selected.
                result.Action = mAction.getSelectedItem().toString();
                result.Comments = mComments.getText().toString();

                result.Photos = new ArrayList<>();

                // Only filled paths are added, in slot order, so with slots one and two filled
                // Photos holds those two paths.
                if(mPhotoPathOne != null && !mPhotoPathOne.isEmpty()){
                    result.Photos.add(mPhotoPathOne);
                }
                if(mPhotoPathTwo != null && !mPhotoPathTwo.isEmpty()){
                    result.Photos.add(mPhotoPathTwo);
                }
                if(mPhotoPathThree != null && !mPhotoPathThree.isEmpty()){
                    result.Photos.add(mPhotoPathThree);
                }

                mReturnItemDialogListener.confirm(result);

                dismiss();
            }
        });

        // On a device with no camera the photo button gets no click listener, so tapping it does
        // nothing.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Yes, this device has a camera
            mPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   Log.d(TAG, "Photo Button Clicked");

                   // Stops at three photos, since only three slots exist.
                   if(mPhotoThreeSet == false) {
                       Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                       String imageFileName = "JPEG_" + timeStamp + "_";

                       File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                       File image = null;
                       try {
                           // createTempFile puts a generated string between the prefix and ".jpg",
                           // so two photos taken in the same second still get different files.
                           image = File.createTempFile(
                                   imageFileName,  /* prefix */
                                   ".jpg",         /* suffix */
                                   storageDir      /* directory */
                           );
                       } catch (IOException e) {
                           e.printStackTrace();
                       }

                       // No file to save the photo into
                       if (image == null) {
                           return;
                       }

                        // The path is stored before the camera starts so that onActivityResult,
                        // which gets no path in the intent, can open the file.
                        mLastImagePath = image.getAbsolutePath();

                       // A content URI from the FileProvider lets the camera app write to a file
                       // in this app's storage; the authority string has to match the provider the
                       // app declares.
                       Uri photoUri = FileProvider.getUriForFile(ReturnItemDialog.this.getContext(),
                               "com.eldatia.mintsoftwms.fileprovider",
                                image);

                       takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                       // Starting the camera from the fragment sends its result to this fragment's
                       // onActivityResult.
                       startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                   }
                }
            });
        }

        // Pick Reason
        List<String> return_reasons = new ArrayList<>();
        // Null reasons become empty strings; with no reason list the spinner is empty and Add
        // reports a null reason.
        if(ApiManager.getInstance().getReturnReasons() != null) {
            for (String reason : ApiManager.getInstance().getReturnReasons()) {
                if (reason == null) {
                    reason = "";
                }
                return_reasons.add(reason);
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, return_reasons);
        mReason.setAdapter(dataAdapter);

        mAction = (Spinner)  view.findViewById(R.id.return_action_spinner);
        List<String> return_actions = new ArrayList<>();
        // Fixed action choices; the first, NONE, is selected until the user changes it.
        return_actions.add("NONE");
        return_actions.add("REFUND");
        return_actions.add("RESEND");
        dataAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, return_actions);
        mAction.setAdapter(dataAdapter);

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled capture or any other request code leaves the slots unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            File image = new File(mLastImagePath);

            Bitmap bitmap = null;
            try {
                // If loading fails, bitmap stays null and the slot below is still marked filled
                // with the path.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContext().getContentResolver(), Uri.fromFile(image));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The photo goes into the first free slot: with slot one filled, it lands in slot two;
            // with all three filled, nothing changes.
            if(mPhotoOneSet == false) {
                mPhotoOne.setImageBitmap(bitmap);
                mPhotoOneSet = true;
                mPhotoPathOne = mLastImagePath;
            } else if(mPhotoTwoSet == false) {
                mPhotoTwo.setImageBitmap(bitmap);
                mPhotoTwoSet = true;
                mPhotoPathTwo = mLastImagePath;
            } else if(mPhotoThreeSet == false) {
                mPhotoThree.setImageBitmap(bitmap);
                mPhotoThreeSet = true;
                mPhotoPathThree = mLastImagePath;
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismissal is passed on only when the parent fragment implements OnDismissListener.
        final Fragment parent = getParentFragment();

        if (parent instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)parent).onDismiss(dialog);
        }
    }
}
