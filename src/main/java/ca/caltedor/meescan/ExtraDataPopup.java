/*
 * Default popup: reports success at once with no extra parameters.
 */
package ca.caltedor.meescan;

import android.content.Context;

public class ExtraDataPopup {
    public void showPopup(final Context context, final ExtraDataCallback callback) {
        callback.onResult(true, null);
    }
}
