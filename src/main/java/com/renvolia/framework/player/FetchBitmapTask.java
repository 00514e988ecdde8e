/*
 * Fetches one image over HTTP on the AsyncTask's background thread, decodes it, and scales it to
 * fit within the preferred width and height while keeping its aspect ratio. Smaller images are
 * enlarged only when allowEnlargement is set, and any failure yields null.
 */
package com.renvolia.framework.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it no larger than the preferred size (keeping its aspect
 * ratio); the result, or null on failure, goes to onPostExecute.
 */
public class FetchBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

    private static final String TAG = "FetchBitmapTask";

    private final int preferredWidth;
    private final int preferredHeight;
    private final boolean allowEnlargement;

    /**
     * @param allowEnlargement scale a smaller image up to the preferred size as well
     */
    public FetchBitmapTask(int preferredWidth, int preferredHeight, boolean allowEnlargement) {
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.allowEnlargement = allowEnlargement;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // Exactly one non-null Uri is expected.
        if (uris.length != 1 || uris[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0].toString()).openConnection();
            connection.setDoInput(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // A task cancelled during the download returns null instead of scaling.
            if (bitmap == null || isCancelled()) {
                return null;
            }
            return scale(bitmap);
        } catch (IOException e) {
            Log.e(TAG, "Cannot fetch " + uris[0] + ": " + e.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap scale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A zero preferred size turns scaling off.
        if (width <= 0 || height <= 0 || preferredWidth <= 0 || preferredHeight <= 0) {
            return bitmap;
        }
        // The smaller ratio keeps both sides within bounds: 800x400 into 200x200 gives min(0.25,
        // 0.5) = 0.25 and so 200x100.
        float factor = Math.min((float) preferredWidth / width, (float) preferredHeight / height);
        // A factor of 1 or more means the image already fits; 100x50 into 200x200 gives factor 2,
        // and it becomes 200x100 only when enlargement is allowed.
        if (factor >= 1 && !allowEnlargement) {
            return bitmap;
        }
        // Rounding can reach 0 for a very thin image, such as 1000x2 scaled by 0.1; max keeps each
        // side at least 1.
        int newWidth = Math.max(1, Math.round(width * factor));
        int newHeight = Math.max(1, Math.round(height * factor));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
