/*
 * Answers the patronInfo caller once the item reload ends. A failed reload marks the session
 * invalid, and the balance reported is the stored amountOwing.
 */
package ca.caltedor.meescan;

class SessionRefreshCallback implements ResultCallback {
    SessionRefreshCallback(final PatronInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(final boolean success, final String message) {
        if (!success) {
            handler.session.sessionValid = false;
        }
        handler.callback.onBalance(success, message, handler.session.amountOwing);
    }

    final PatronInfoHandler handler;
}
