package ca.caltedor.meescan;

/**
 * Callback that returns a pickup status together with an error message.
 */
interface ResultCallback2 {
    void onResult(PickupStatus status, String errorMessage);
}
