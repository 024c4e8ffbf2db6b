/*
 * Sends one HTTP request off the main thread and hands the JSON reply to an ApiCallback on the
 * main thread. Callers construct it with a method, a base URL and one path segment, add query
 * parameters, and then call start, which stores the callback and executes the task. doInBackground
 * builds the URL, reads the whole body and parses it, and onPostExecute then calls onSuccess or
 * onFailure. Query parameters must be added before start, because the URL is built in
 * doInBackground.
 */
package ca.caltedor.meescan;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<Void, Void, Boolean> {
    private final String method;
    private final Uri.Builder urlBuilder;
    private String errorMessage = null;
    /**
     * Holds the HTTP status, -2 when the body is not valid JSON, or 0 if an exception comes before
     * the status is read.
     */
    private int responseCode;
    private JSONObject response;
    private ApiCallback callback;

    ApiRequestTask(String method, String baseUrl, String path) {
        this.method = method;
        urlBuilder = Uri.parse(baseUrl).buildUpon();
        // appendPath encodes the path and adds it as one segment after the base URL's own path.
        urlBuilder.appendPath(path);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            Uri uri = urlBuilder.build();

            URL url = new URL(uri.toString());
            Log.d("ApiRequest", method + " " + url);

            connection = (HttpURLConnection) url.openConnection();
            // Sets 60-second connect and read timeouts and turns caching off.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod(method);
            connection.connect();

            responseCode = connection.getResponseCode();

            // The error stream is non-null only for an error status that has a body, so error
            // replies are read and parsed the same way as successes.
            InputStream stream = connection.getErrorStream();
            if (stream == null)
                stream = connection.getInputStream();
            if (stream == null)
                return false;

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String responseString = buffer.toString();

            try {
                // An empty body becomes an empty JSONObject, so callbacks get a non-null response
                // whenever parsing is reached.
                response = responseString.isEmpty() ? new JSONObject() : new JSONObject(responseString);
            } catch (JSONException ignored) {
                responseCode = -2;
                return false;
            }

            // Any status other than 200 is a failure, including other 2xx codes. For example, a
            // 404 with body {"message":"Not found"} ends in onFailure(404, "Not found", body).
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = response.optString("message", null);
                return false;
            }

            return true;

        } catch (Exception e) {
            // Network and read errors end here and fall through to return false; response may
            // still be null in that case.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback is set by start, which must be used instead of
        // calling execute directly.
        if (success)
            callback.onSuccess(response);
        else
            callback.onFailure(responseCode, errorMessage, response);
    }

    void addQueryParameter(String name, String value) {
        urlBuilder.appendQueryParameter(name, value);
    }

    void start(ApiCallback callback) {
        this.callback = callback;
        execute();
    }
}
