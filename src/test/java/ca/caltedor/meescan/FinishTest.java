/*
 * Tests the end of a checkout session and the rating screen that follows. `finish` reuses
 * CheckoutTest's helpers to scan items and waits for the row summary. It has `api` deactivate each
 * item until the finish bar appears, then presses the bar. `answer` checks the print dialog and
 * presses one of its buttons, and `rating` checks the intent that opens RatingActivity. The second
 * test builds RatingActivity directly and checks what each of its buttons sends and where it
 * leads.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.CheckoutTest.ALEX;
import static ca.caltedor.meescan.CheckoutTest.main;
import static ca.caltedor.meescan.CheckoutTest.rows;
import static ca.caltedor.meescan.CheckoutTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class FinishTest extends Harness {

    /** Checks items out until the library deactivates them, then presses the finish bar. */
    static MainActivity finish(String... items) {
        final ActivityController<MainActivity> c = main(ALEX, "1234");
        final MainActivity main = c.get();
        String shown = "";
        for (String item : items) {
            scan(c, item);
            // `substring(11)` keeps the last three characters of a fourteen-digit code:
            // "31000000000101" adds " 101" to the expected list.
            shown += " " + item.substring(11);
        }
        // A final copy is needed because the lambdas capture it.
        final String list = shown;
        // The exact summary strings come from `CheckoutTest.rows`. One form is expected while
        // items are pending, and another once all are deactivated.
        waitFor(() -> rows(main).equals("-0" + list + " -2"));
        final View bar = main.findViewById(R.id.finish);
        // The bar must stay hidden before each deactivation. Waiting for the rows to change makes
        // sure the app has seen one deactivation before the next.
        for (String item : items) {
            // No finish bar while an item is still pending.
            assertFalse(bar.getVisibility() == View.VISIBLE);
            final String before = rows(main);
            api.deactivate(ALEX, item);
            waitFor(() -> !rows(main).equals(before));
        }
        waitFor(() -> rows(main).equals("-3" + list));
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        return main;
    }

    /** The print dialog, answered with one of its buttons; then the rating screen opens. */
    static Intent answer(MainActivity main, int button) {
        // The dialog is only read once it is showing, since `finish` returns straight after the
        // click.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the email line, a blank line, then the printer prompt.
        assertEquals(main.getString(R.string.print_email_address, "alex.morgan@example.org") + "\n\n" + main.getString(R.string.print_select_printer),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Only the print path picks a printer: it expects two and chooses position 1, the second.
        // That printer's id is what the test then expects as `printer_mac`.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            final ListView printers = dialog.findViewById(R.id.list);
            assertEquals(2, printers.getCount());
            printers.performItemClick(null, 1, 0);
        }
        dialog.getButton(button).performClick();
        return rating(main);
    }

    /**
     * Waits for the started activity, then checks that it is RatingActivity and carries the
     * patron's email.
     */
    static Intent rating(MainActivity main) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alex.morgan@example.org", next.getStringExtra("ca.caltedor.meescan.rating.email"));
        return next;
    }

    /** Job 13: the finish bar's print dialog; print, no receipt and never print all end the session. */
    @Test
    public void finishEndsSessionAndOpensRating() {
        // Print sends the chosen printer; no receipt and never print send no `printer_mac`.
        answer(finish("31000000000101", "31000000000102"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("00:1A:2B:3C:4D:02", api.lastParams("endSession").get("printer_mac"));
        answer(finish("31000000000103"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(api.lastParams("endSession").get("printer_mac"));
        answer(finish("31000000000201"), DialogInterface.BUTTON_NEUTRAL);
        assertNull(api.lastParams("endSession").get("printer_mac"));
        // Never print: no dialog the next time.
        ShadowDialog.reset();
        rating(finish("31000000000202"));
        assertNull(ShadowDialog.getLatestDialog());
        // `item_return` is expected as "0", with `itemReturn` left false by Harness.
        assertEquals("0", api.lastParams("endSession").get("item_return"));
    }

    /**
     * Finds the first view whose text matches the string resource; if none is found, `get(0)`
     * throws.
     */
    static View button(Activity activity, int text) {
        final ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Job 14: 1, 3 or 5 sends that rating and goes back to the opening screen; close sends none. */
    @Test
    public void ratingSendsAndReturns() {
        // A loaded library and a selected branch give each rating its library and branch codes.
        loadLibrary("CENTRAL").selectBranch("MAIN");
        final Intent start = new Intent().putExtra("ca.caltedor.meescan.rating.email", "alex.morgan@example.org");
        // Close comes first, so the ratings sent are poor, okay and great, in that order.
        final int[] buttons = {R.string.rating_close, R.string.rating_poor, R.string.rating_okay, R.string.rating_great};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh RatingActivity is built for each button from the same start intent.
            final RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, start).setup().get();
            assertEquals(rating.getString(R.string.rating_receipt, "alex.morgan@example.org"),
                    ((TextView) rating.findViewById(R.id.rating_email)).getText().toString());
            button(rating, buttons[i]).performClick();
            final Intent next = shadowOf(rating).getNextStartedActivity();
            assertEquals(OpeningActivity.class.getName(), next.getComponent().getClassName());
            // `FLAG_ACTIVITY_CLEAR_TOP` returns to the opening screen rather than stacking a new
            // one.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // Close sends nothing, so after round i exactly i ratings exist: 0 after close, then
            // 1, 2 and 3.
            final int sent = i;
            waitFor(() -> api.ratings().size() == sent);
        }
        // Poor, okay and great are sent as 1, 3 and 5; the last rating also carries CENTRAL and
        // MAIN.
        assertEquals("1 3 5 CENTRAL MAIN", api.ratings().get(0).get("rating") + " " + api.ratings().get(1).get("rating")
                + " " + api.ratings().get(2).get("rating") + " " + api.ratings().get(2).get("library_code")
                + " " + api.ratings().get(2).get("branch_code"));
        assertFalse(api.ratings().size() > 3);
    }
}
