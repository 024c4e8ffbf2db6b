/*
 * Tests the feedback form reached from the opening screen. `openFeedback` follows the button's
 * recorded intent into FeedbackActivity. `send` fills the fields, clicks a user-type radio by
 * child index and presses the view labelled "Send", then waits for any new dialog. One test
 * follows a send that the library records, through the thank-you dialog to the form finishing. The
 * other uses a library code the service rejects, expecting an error dialog, the form and its text
 * kept, and nothing recorded.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends Harness {

    /** The opening screen, with the library activated, opens the feedback form from its button. */
    static FeedbackActivity openFeedback() {
        // The button appears only after the opening screen's background work for a known library,
        // so the code is set first and the test waits for it to show.
        ScanSession.getInstance().setLibraryCode("CENTRAL");
        final OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        final View button = opening.findViewById(R.id.sendFeedback);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Robolectric records the started activity instead of launching it, so the form is built
        // from that intent by hand.
        final Intent intent = shadowOf(opening).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    static void send(Activity form, String comments, String contact, int type) {
        ((EditText) form.findViewById(R.id.comments)).setText(comments);
        ((EditText) form.findViewById(R.id.contact)).setText(contact);
        final RadioGroup types = form.findViewById(R.id.user_type_selector);
        // `type` is a child index; in the first test index 2 is sent as user type "2".
        types.getChildAt(type).performClick();
        final ArrayList<View> found = new ArrayList<>();
        // The first view whose text contains "Send" is pressed; if none matches, `get(0)` throws.
        form.getWindow().getDecorView().findViewsWithText(found, "Send", View.FIND_VIEWS_WITH_TEXT);
        // Waiting for any dialog other than the previous latest one lets the same helper serve
        // both a thank-you and an error.
        final Dialog before = ShadowDialog.getLatestDialog();
        found.get(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
    }

    /** Job 22: comments, contact and user type reach the library; the thank-you dialog's dismissal closes the form. */
    @Test
    public void feedbackIsSentAndFormCloses() {
        final FeedbackActivity form = openFeedback();
        send(form, "More DVDs please", "alex@example.org", 2);
        final Map<String, String> got = api.feedback().get(0);
        assertEquals("More DVDs please", got.get("user_comments"));
        assertEquals("alex@example.org", got.get("user_contact"));
        assertEquals("2", got.get("user_type"));
        final AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for your feedback!",
                ((TextView) thanks.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The form stays open until the thank-you dialog's positive button is pressed; the idle
        // runs the handling of that dismissal.
        assertFalse(form.isFinishing());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    /** A refused send shows the error and keeps the form and its text. */
    @Test
    public void failedFeedbackKeepsForm() {
        final FeedbackActivity form = openFeedback();
        ScanSession.getInstance().setLibraryCode("CLOSED"); // a code the library service no longer knows
        send(form, "Hello", "", 0);
        final AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The error reads as a message followed by the HTTP code in brackets, the form
        // `describeError` gives.
        assertEquals("Unknown library (404)", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertEquals("Hello", ((EditText) form.findViewById(R.id.comments)).getText().toString());
        // A rejected send leaves the recorded feedback list empty.
        assertTrue(api.feedback().isEmpty());
    }
}
