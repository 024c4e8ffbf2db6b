/*
 * Handles the reply to a patronInfo request. On failure it passes a described error and any owing
 * amount straight to the BalanceCallback. On success it copies the patron fields into the shared
 * ScanSession, marks the session valid, records a login history entry and reloads the session
 * items. The BalanceCallback is answered only after that reload finishes, through a
 * SessionRefreshCallback that reads this handler's session and callback fields.
 */
package ca.caltedor.meescan;

import org.json.JSONException;
import org.json.JSONObject;

class PatronInfoHandler implements ApiCallback {
    PatronInfoHandler(
        final ScanSession session,
        final BalanceCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onFailure(
        final int errorCode,
        final String errorDescription,
        final JSONObject data) {
        // Failure data can be null, so owing stays 0.0 unless the reply carries amount_owing.
        double owing = 0.0;
        if (data != null) {
            owing = data.optDouble("amount_owing", 0.0);
        }
        callback.onBalance(
            false,
            session.describeError(errorCode, errorDescription),
            owing);
    }

    @Override
    public void onSuccess(final JSONObject data) {
        session.patronEmail = data.optString("email");
        // Any nonzero use_email_instead_of_name setting (a branch value overrides the library
        // value) stores the email as the name. That is why patronEmail has to be assigned first.
        session.setPatronName(
            (session.getSettingInt("use_email_instead_of_name", 0) != 0 ?
            session.patronEmail :
            data.optString("name")));
        session.phoneNumber = data.optString("phone_number");
        session.canCheckOut = data.optBoolean("can_checkout");
        session.canCheckIn = data.optBoolean("can_checkin");
        // Records whether can_checkin was sent at all, because optBoolean reports false both for a
        // missing field and for a false one.
        session.hasCanCheckInField = data.has("can_checkin");
        session.message = data.optString("message");
        // -1 marks a count the server did not send, the same value clearPatronState sets.
        session.chargedItemsCount = data.optInt("charged_items_count", -1);
        session.holdItemsCount = data.optInt("hold_items_count", -1);
        session.unavailableHoldsCount = data.optInt("unavailable_holds_count", -1);
        session.overdueItemsCount = data.optInt("overdue_items_count", -1);
        session.recallItemsCount = data.optInt("recall_items_count", -1);
        session.feeAmount = data.optString("fee_amount");
        session.amountOwing = data.optDouble("amount_owing", 0.0);
        try {
            if (data.has("curbside_pickup_request")) {
                final JSONObject requestData = data.getJSONObject("curbside_pickup_request");
                session.pickupStatus = requestData.optInt("status", -1);
            } else {
                session.pickupStatus = -1;
            }
        } catch (JSONException e) {
            // The exception is only printed, so pickupStatus keeps the -1 that loadPatronInfo set
            // through clearPatronState.
            e.printStackTrace();
        }
        // This must come before loadSessionItems, which fails at once while sessionValid is false.
        session.sessionValid = true;
        final LoginHistoryEntry entry =
            new LoginHistoryEntry(session.patronCode, session.patronDisplayCode, session.patronName,
                session.patronPin, session.usesSso(), session.patronCurbsideEmail, session.patronCurbsidePhone);
        LoginHistory.getInstance().add(entry);
        // The balance is reported by SessionRefreshCallback once this reload ends, not here.
        session.loadSessionItems(new SessionRefreshCallback(this));
    }

    final ScanSession session;
    final BalanceCallback callback;
}
