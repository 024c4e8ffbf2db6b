package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * onSuccess gets a decoded bitmap, never null.
 */
interface BitmapCallback2 {
    public void onSuccess(Bitmap bm);
    public void onError();
}
