/*
 * Hooks to stop status polling or to reload the pending request.
 */
package ca.caltedor.meescan;

public interface CurbsidePickupCallback {
    void stopRefresh();
    void onRequestPending();
}
