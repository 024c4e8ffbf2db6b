package ca.caltedor.meescan;

/**
 * Reports whether an action succeeded, with an error message and the patron action involved.
 */
interface ActionCallback {
    // Callback for generic actions which require confirmation of success/failure + error message
    void onComplete(boolean success, String message, String patronAction);
}
