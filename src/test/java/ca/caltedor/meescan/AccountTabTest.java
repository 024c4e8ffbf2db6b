/*
 * Tests the main screen's account tab after a login. It checks the patron's details, taps that
 * swap names for codes and then revert, pull to refresh reloading the counts, and a server refusal
 * shown in a dialog. A second test checks which rows hide or show by count, fees owed and the
 * e-mail receipt preferences.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest extends Harness {

    /**
     * Casts without checking: this throws ClassCastException when the id is not a TextView, and
     * NullPointerException when no such view exists.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility, not its ancestors' as isShown would; INVISIBLE and
     * GONE both count as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** MainActivity after a login at MAIN (tabs: checkout, account, My Library, settings), on the account tab. */
    static MainActivity accountTab(String patron, String pin) {
        logIn("CENTRAL", "MAIN", patron, pin);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page beside the checkout tab, which a swipe brings into view, is filled already.
        assertEquals(ScanSession.getInstance().patronName, text(main, R.id.patron_name));
        // Index 1 is the account tab in the tab order listed above.
        MainTabsTest.tapTab(main, 1);
        // The account fragment fills its fields asynchronously, so return only once it shows the
        // session's patron name.
        waitFor(() -> text(main, R.id.patron_name).equals(ScanSession.getInstance().patronName));
        return main;
    }

    /** What SwipeRefreshLayout does at the end of a pull: tells its listener, the tab's fragment. */
    static void pullToRefresh(MainActivity main, int tab) {
        ((SwipeRefreshLayout.OnRefreshListener) main.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab)).onRefresh();
    }

    /** Job 17: the patron's account from the stand-in, the barcode image, taps, pull to refresh, a refusal. */
    @Test
    public void accountTabShowsPatronAndRefreshes() {
        final MainActivity main = accountTab("21000000000004", "4567");
        assertEquals("Central City Library", text(main, R.id.library_name));
        assertEquals("Main Branch", text(main, R.id.branch_name));
        assertEquals("100 Market Street\nCentral City ON K1A 0A1", text(main, R.id.branch_address));
        assertEquals("Overdue items must be returned first", text(main, R.id.patron_message));
        assertEquals("You cannot check out items", text(main, R.id.checkout));
        assertEquals("You can return items", text(main, R.id.checkin));
        assertEquals("riley.chen@example.org", text(main, R.id.email));
        // All four counts are 1 for this patron.
        for (int id : new int[] {R.id.loans, R.id.holds, R.id.overdue, R.id.recalls}) {
            assertEquals("1", text(main, id));
        }
        // The fee amount is followed by " >".
        assertEquals("$1.20 >", text(main, R.id.fees));
        final ImageView barcode = main.findViewById(R.id.patron_barcode);
        // The barcode image is set asynchronously, so wait until a bitmap drawable is in place.
        waitFor(() -> barcode.getDrawable() instanceof BitmapDrawable);
        assertTrue(api.lastParams("CODE_128") != null);
        assertEquals("21000000000004", text(main, R.id.patron_barcode_label));

        main.findViewById(R.id.library_name).performClick();
        assertEquals("Activation code: CENTRAL", text(main, R.id.library_name));
        main.findViewById(R.id.patron_name).performClick();
        assertEquals("Patron ID: 21000000000004", text(main, R.id.patron_name));
        // The patron label reverts to the name on its own after a delay; by then the library label
        // has reverted too, as the next assertion checks.
        waitFor(() -> text(main, R.id.patron_name).equals("Riley Chen"));
        assertEquals("Central City Library", text(main, R.id.library_name));

        // The overdue book is returned; a pull to refresh reloads the counts.
        final boolean[] returned = {false};
        // With itemReturn set, the checkOut call below returns the overdue item instead.
        ScanSession.getInstance().itemReturn = true;
        // ok is stored in a one-element array because a lambda can only capture effectively final
        // locals.
        ScanSession.getInstance().checkOut("31000000000105", (ok, msg) -> returned[0] = ok);
        waitFor(() -> returned[0]);
        pullToRefresh(main, 1);
        // Loans dropping from 1 to 0 marks the reload; the overdue count is then 0, so its row
        // hides.
        waitFor(() -> text(main, R.id.loans).equals("0"));
        assertTrue(!shown(main, R.id.overdue_container));
        assertEquals("Riley Chen", text(main, R.id.patron_name));

        // The PIN kept on the device no longer matches: the refresh is refused.
        ScanSession.getInstance().setPatronPin("0000");
        // The refresh sends the changed PIN, and the server refuses it with status 401.
        pullToRefresh(main, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the server's text followed by the status code in parentheses.
        assertEquals("Invalid PIN (401)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Rows hide on counts of zero (loans on -1 only), fees show a pay prompt when owed, e-mail follows the settings. */
    @Test
    public void accountRowsFollowCountsFeesAndEmailSettings() {
        // commit() writes synchronously, so the preferences are in place before the account tab
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("emailReceipts", false).putString("emailAddress", "me@example.net").commit();
        // With emailReceipts false, the e-mail row stays hidden even though an address is stored.
        MainActivity main = accountTab("21000000000001", "1234");
        assertTrue(!shown(main, R.id.email_container));
        assertEquals("1", text(main, R.id.loans));
        // Holds show the total, with the count not yet available in parentheses.
        assertEquals("3 (1 not yet available)", text(main, R.id.holds));
        // This patron has no overdue items or recalls, so both rows hide.
        assertTrue(!shown(main, R.id.overdue_container) && !shown(main, R.id.recalls_container));
        assertTrue(!shown(main, R.id.fees_container));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("emailReceipts", true).commit();
        // A second login in the same test. The preferences carry over, now with receipts turned
        // on.
        main = accountTab("21000000000002", "2345");
        assertEquals("me@example.net", text(main, R.id.email));
        assertTrue(shown(main, R.id.loans_container));
        // The loans row stays visible at 0, because only -1 hides it.
        assertEquals("0", text(main, R.id.loans));
        assertTrue(!shown(main, R.id.holds_container));
        assertEquals("$4.75 >", text(main, R.id.fees));
        // Fees are owed, so the pay prompt shows.
        assertTrue(shown(main, R.id.tap_here_to_pay_container));
    }
}
