package ca.caltedor.meescan;

/**
 * Reports whether an action succeeded, with the address a receipt went to and a message.
 */
interface ActionCallback {
    // Callback for generic actions which require confirmation of success/failure + error message
    void onComplete(boolean success, String receiptEmail, String message);
}
