package com.eldatia.mintsoftwms.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.lang.ref.WeakReference;

/**
 * BitmapWorkerTask
 * Task for decoding Base64 encoded data into a Bitmap
 *
 */
class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<Bitmap> bitmapWeakReference;
    private final Context context;
    private String base64Encoded;
    private TaskCompletionHandler handler;

    BitmapWorkerTask(final Context context, final Bitmap resource, final TaskCompletionHandler handler) {
        bitmapWeakReference = new WeakReference<>(resource);
        this.context = context;
        this.handler = handler;
    }

    /**
     * Background Task to decode the Base64 encoded data
     * @param params Not used
     * @return The decoded Bitmap
     */
    @Override
    protected Bitmap doInBackground(final Integer... params) {
        return decodeBase64Image();
    }

    /**
     * Setter Method for the Calling Activties base64encoded data
     * @param base64Encoded String corresponding to Base 64 Encoded Data
     */
    void setEncodedData(String base64Encoded) {
        // Must be set before execute, because decodeBase64Image reads it on the background thread.
        this.base64Encoded = base64Encoded;
    }


    /**
     * Function: decodeBase64Image - Takes the base64 encoded string from imageData and
     *             decodes it back into a bitmap for use in an imageview.
     * @return Bitmap
     */
    private Bitmap decodeBase64Image() {

        // The first decode only fills in the dimensions in options without allocating pixels. No
        // sample size is set, so the second decode is full size.
        final byte[] decodedString = Base64.decode(base64Encoded, Base64.DEFAULT);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
        options.inJustDecodeBounds = false;

        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        // The handler is called only when decoding produced a bitmap, and is passed that bitmap.
        if(result != null) {
            handler.onPostExecute(result);
        }
    }

    private Bitmap decodeSampledBitmapFromResource(final Resources res,
                                                   final int resId,
                                                   final int reqWidth,
                                                   final int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, resId, options);

        // The sample size comes from the dimensions read by the bounds-only pass above.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For example, 4000x3000 with a 500x500 request gives 4, which decodes to 1000x750.
     */
    private int calculateInSampleSize(final BitmapFactory.Options options,
                                      final int reqWidth, final int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Interface for acting upon completion of an async of the calling activity
     */
    public interface TaskCompletionHandler {
        void onPostExecute(Bitmap bitmap);
    }
}
