/*
 * Confirms the items-received dialog: hides both action buttons and clears the request without
 * notifying the library, sliding back only when askToCheckout is false. ItemReceivedCallback then
 * finishes the flow.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

class ItemReceivedListener implements DialogInterface.OnClickListener {
    final CurbsidePickupFragment fragment;
    final boolean askToCheckout;

    ItemReceivedListener(CurbsidePickupFragment fragment, boolean askToCheckout) {
        this.fragment = fragment;
        this.askToCheckout = askToCheckout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.itemsReceivedButton.setVisibility(View.INVISIBLE);
        fragment.cancelRequestButton.setVisibility(View.INVISIBLE);
        fragment.cancelRequest(false, !askToCheckout, new ItemReceivedCallback(this));
    }
}
