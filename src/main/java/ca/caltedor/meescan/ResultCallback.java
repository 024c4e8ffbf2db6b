package ca.caltedor.meescan;

/**
 * Reports success or failure of a request, with an optional message.
 */
interface ResultCallback {
    // Callback for generic requests that return only success/fail
    void onResult(boolean requestSucceeded, String message);
}
