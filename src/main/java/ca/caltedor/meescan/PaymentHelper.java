/*
 * Builds a payment link from the "ecommerce_url" setting and opens it with a view intent once the
 * patron confirms a dialog. showPaymentDialog checks that a link can be built and that the amount
 * is positive. It then formats the dialog texts from string resources with the amount, and the Yes
 * button calls launchPayment, which builds the URI again for that amount.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ca.caltedor.meescan.c84026941.R;

public class PaymentHelper { 
	static boolean isAvailable() {
       // Availability depends only on whether the ecommerce_url setting exists; the zero amount
       // simply lets the URI be built.
       return buildPaymentUri(0.0)!=null;
    }
	private static android.net.Uri buildPaymentUri(double amount) {
		// For 12.5 this gives "12.50" and the integer form "1250", with a dot in every locale.
		String amountAsString = String.format(Locale.US, "%.2f", amount);
       String amountAsInteger = String.format(Locale.US, "%.0f", amount*100.0);
  
       String url = ScanSession.getInstance().getSetting("ecommerce_url");
       if (url != null) {
           ScanSession session = ScanSession.getInstance();
           // The patron's values are copied as they are, encoded for the URL.
           url = url.replace("<patron_code>", Uri.encode(session.getPatronCode()));
           url = url.replace("<patron_pin>", Uri.encode(session.getPatronPin()));
           // "<amount>" cannot match inside "<amount_integer>", because the character after
           // "amount" differs. The two replacements can therefore run in either order.
           url = url.replaceAll("<amount>", amountAsString);
           url = url.replaceAll("<amount_integer>", amountAsInteger);
           return Uri.parse(url);
       }
       return null;
	}

	private void launchPayment(Context context, double amount) {
		// The returned URI is non-null here, because showPaymentDialog checks availability before
		// it shows the button that leads to this call.
		Intent intent = new Intent(Intent.ACTION_VIEW, buildPaymentUri(amount));
    	context.startActivity(intent);

	}
	@SuppressLint("StringFormatInvalid")
	void showPaymentDialog(final Context context,final double amount ) {
		// Abort if no payment integration is available or the amount isn't valid
		if (!isAvailable() || !(amount > 0.0)) {
			// The check is written as !(amount > 0.0) so that NaN, for which every comparison is
			// false, is rejected along with zero and negative amounts.
			return;
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.payment_title,amount));
        builder.setMessage(context.getString(R.string.payment_text,amount));
        // Back or an outside tap dismisses the dialog without launching payment.
        builder.setCancelable(true);
        // Handle button events
        builder.setPositiveButton(context.getString(R.string.payment_yes,amount),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   launchPayment(context,amount);
                }
        });
        // With no listener, tapping this button only dismisses the dialog.
        builder.setNegativeButton(context.getString(R.string.payment_no,amount), null);
        builder.create().show();
	}
}
