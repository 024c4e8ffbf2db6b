/*
 * Checks that a login refused for fees leads to a payment offer and that accepting it opens the
 * library's payment page, and that no offer appears when nothing is owed or no payment URL is set.
 * The refusal path runs through the real login screen; the other cases call PaymentHelper directly
 * on an activity that is already built.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends Harness {

    /**
     * Job 18: a login refused for fees offers payment; yes opens ecommerce_url with the placeholders
     * filled, the amount with a dot on a device set to German too.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void refusedLoginOffersPayment() {
        loadLibrary("CENTRAL").selectBranch("MAIN");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.box_code)).setText("21000000000003");
        ((EditText) a.findViewById(R.id.box_pin)).setText("3456");
        a.findViewById(R.id.start).performClick();
        // The dialog appears only after the refusal comes back, so the test waits for it before
        // checking the error.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final TextView error = a.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("(403)"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the button's handler start the view intent.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Under the German locale 25.5 still prints as 25.50 with a dot, and the cents placeholder
        // is the same amount times 100, which gives 2550.
        assertEquals("https://pay.example.org/fees?patron=21000000000003&pin=3456&amount=25.50&cents=2550",
                pay.getDataString());
    }

    /** No dialog when nothing is owed, nor at a library without ecommerce_url. */
    @Test
    public void noDialogWithoutDebtOrUrl() {
        loadLibrary("CENTRAL");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A zero amount shows no dialog, even at a library that has a payment URL.
        new PaymentHelper().showPaymentDialog(a, 0.0);
        assertNull(ShadowDialog.getLatestDialog());
        loadLibrary("SAMPLE");
        // SAMPLE has no payment URL, so no dialog appears even though money is owed.
        new PaymentHelper().showPaymentDialog(a, 4.75);
        assertNull(ShadowDialog.getLatestDialog());
        loadLibrary("CENTRAL");
        new PaymentHelper().showPaymentDialog(a, 4.75);
        // The dialog shows only when there is both a debt and CENTRAL's URL.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
