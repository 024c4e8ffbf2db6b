package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * Delivers a loaded bitmap, which may be null when loading fails.
 */
interface BitmapCallback {
    // Callback for Bitmap image requests
    void onBitmapLoaded(Bitmap image);
}
