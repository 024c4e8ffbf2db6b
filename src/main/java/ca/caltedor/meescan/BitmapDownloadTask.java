/*
 * Downloads an image from a URL off the main thread and hands the result to a callback. The
 * callback is passed to load, which also starts the task, so load must run before onPostExecute
 * can use the callback.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapDownloadTask extends AsyncTask<Void,Void,Bitmap>  {

    private String url;
    private BitmapDownloadCallback callback;

    BitmapDownloadTask(String url) {
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            URL imageUrl = new URL(url);
            URLConnection con = imageUrl.openConnection();
            // try-with-resources closes the stream even when decoding throws. decodeStream returns
            // null for data it cannot decode, and that case also ends in onError.
            try (InputStream in = con.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onError();
        }
    }

    void load(BitmapDownloadCallback callback) {
        this.callback = callback;
        execute();
    }
}
