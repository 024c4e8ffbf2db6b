/*
 * Finishes the items-received flow once cancelRequest reports. It restores the items-received and
 * cancel buttons, and after a success, when patrons are to be asked to check out, it selects the
 * main activity's tab 0 and shows the checkout message. The fragment and the checkout choice come
 * through the ItemReceivedListener that created it.
 */
package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84026941.R;

class ItemReceivedCallback implements CurbsidePickupFragment.CancelCallback {
    final ItemReceivedListener listener;

    ItemReceivedCallback(ItemReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success) {
        listener.fragment.itemsReceivedButton.setVisibility(listener.fragment.isHideItemsReceived() ? View.INVISIBLE : View.VISIBLE);
        listener.fragment.cancelRequestButton.setVisibility(View.VISIBLE);
        if (success && listener.askToCheckout) {
            ((MainActivity) listener.fragment.getActivity()).selectTab(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(listener.fragment.getActivity());
            builder.setTitle(listener.fragment.getString(R.string.curbside_itemm_received_title));
            builder.setMessage(R.string.curbside_checkout_message);
            builder.setPositiveButton(R.string.error_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
