/*
 * Callback that delivers a PickupStatus result together with an error message.
 */
package ca.caltedor.meescan;

interface PickupStatusCallback {
    void onResult(PickupStatus status, String errorMessage);
}
