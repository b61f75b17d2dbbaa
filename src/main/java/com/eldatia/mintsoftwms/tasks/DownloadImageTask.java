/*
 * Downloads an image from the URL passed as the first execute argument on a background thread and
 * decodes it into a bitmap. Back on the UI thread, it optionally sets a background drawable, then
 * shows the bitmap scaled to a fixed size, or a placeholder icon when nothing was decoded. In
 * either case it plays a fade-in animation.
 */
package com.eldatia.mintsoftwms.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.eldatia.mintsoftwms.R;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView bmImage;
    private final Animation myFadeInAnimation;
    private Drawable background = null;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;

        // load the animation
        myFadeInAnimation = AnimationUtils.loadAnimation(bmImage.getContext(), R.anim.fade_in);
    }

    public DownloadImageTask(ImageView bmImage, Drawable background) {
        this.bmImage = bmImage;
        this.background = background;

        // load the animation
        myFadeInAnimation = AnimationUtils.loadAnimation(bmImage.getContext(), R.anim.fade_in);
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap image = null;
        // Any failure here (bad URL, network error or decode error) is printed and leaves image
        // null, so onPostExecute falls back to the placeholder icon.
        try (InputStream in = new URL(urldisplay).openStream()) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    protected void onPostExecute(Bitmap result) {
        try {
            if(background != null) {
                bmImage.setBackground(background);
            }
            Bitmap scaledBitmap = null;
            if(result != null){
                int targetWidth = 100;
                int targetHeight = 100;
                // The bitmap is forced to 100x100 without keeping its aspect ratio, e.g. a 400x200
                // image becomes 100x100.
                scaledBitmap = Bitmap.createScaledBitmap(result, targetWidth, targetHeight, false);
            }
            if(scaledBitmap != null){
                bmImage.setImageBitmap(scaledBitmap);
            }else {
                bmImage.setImageResource(R.drawable.ic_tag_black_48px);
            }

            // The fade-in runs for both the downloaded image and the placeholder.
            bmImage.startAnimation(myFadeInAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
