/*
 * Checks that the e-mail preference on the settings tab drives three things: its own summary, the
 * address ScanSession gives for receipts, and the address sent with patronInfo. It also checks
 * that turning receipts off clears the last two.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The only test of its class: ScanSession reads the settings through this test's preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Harness {

    /**
     * Walks the adapter positions for a Preference with this key and clicks its row as a user
     * would. If no row has the key, it throws AssertionError naming the key, so a renamed key
     * fails here.
     */
    static Preference tap(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return (Preference) item;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Triggers patronInfo and waits for its callback, whatever the outcome. It then returns the
     * email parameter the api received, which is null when the request had none.
     */
    static String emailSent(ScanSession session) {
        final boolean[] done = {false};
        session.loadPatronInfo((ok, m, owing) -> done[0] = true);
        waitFor(() -> done[0]);
        return api.lastParams("patronInfo").get("email");
    }

    /** Job 21: the e-mail set on the settings tab is its summary and the receipt address; receipts off: none. */
    @Test
    public void emailSettingIsUsedForReceipts() {
        final ScanSession session = logIn("CENTRAL", "MAIN", "21000000000001", "1234");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainTabsTest.tapTab(main, 3);
        // The preference list exists only once the settings tab's content is attached, so the test
        // waits before looking it up.
        waitFor(() -> main.findViewById(android.R.id.list) != null);
        final ListView list = main.findViewById(android.R.id.list);
        assertEquals("alex.morgan@example.org", session.getEmailForReceipt());

        final EditTextPreference email = (EditTextPreference) tap(list, "emailAddress");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        email.getEditText().setText("me@example.net");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's positive-button handling and the summary update
        // finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me@example.net", email.getSummary().toString());
        assertEquals("me@example.net", session.getEmailForReceipt());
        assertEquals("me@example.net", emailSent(session));

        // This tap turns receipts off. Afterwards the e-mail field is disabled, and no address is
        // returned or sent.
        tap(list, "emailReceipts");
        assertFalse(email.isEnabled());
        assertNull(session.getEmailForReceipt());
        assertNull(emailSent(session));
    }
}
