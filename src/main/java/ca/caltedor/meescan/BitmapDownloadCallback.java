/*
 * Receives the outcome of a bitmap download: the decoded image, or a failure.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

interface BitmapDownloadCallback {
    public void onSuccess(Bitmap bm);
    public void onError();
}
