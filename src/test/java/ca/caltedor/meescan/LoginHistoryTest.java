/*
 * Drives the login history screen from the opening screen and checks the history's order, its
 * one-entry-per-patron rule, its ten-entry cap and its persistence. Three logins seed the history,
 * and a simulated location fix is fed to the location service before the opening screen is built.
 * Each round opens the history through the opening screen's button, reads every row's name line,
 * picks a row and hands the history screen's result back to the opening screen by hand. The round
 * trips cover, in order, switching patron, logging out through a confirm dialog and opening the
 * login screen.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

/** One test: LoginHistory keeps the first test's preferences within a JVM. */
@RunWith(RobolectricTestRunner.class)
public class LoginHistoryTest extends Harness {

    /**
     * Maps entries to their patron codes in list order, so order checks compare plain strings.
     */
    static List<String> codes(List<LoginHistoryEntry> entries) {
        final List<String> codes = new ArrayList<>();
        entries.forEach(e -> codes.add(e.patronCode));
        return codes;
    }

    /** The history rows (name lines) the opening's history button shows, and the screen itself. */
    static LoginHistoryActivity openHistory(OpeningActivity o, List<String> rows) {
        // The click only records the started intent; the history activity is then built from that
        // same intent so it sees whatever extras the opening screen set.
        o.findViewById(R.id.loginHistoryButton).performClick();
        final LoginHistoryActivity h = Robolectric.buildActivity(LoginHistoryActivity.class,
                shadowOf(o).getNextStartedActivity()).setup().get();
        final ListView list = h.findViewById(R.id.login_history_list);
        // Each row is built straight from the adapter with no view to reuse, so every row is read
        // even though nothing is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.patron_name)).getText().toString());
        }
        return h;
    }

    /** Picks a row and hands the result back to the opening screen. */
    static void pick(OpeningActivity o, LoginHistoryActivity h, int row) {
        final ListView list = h.findViewById(R.id.login_history_list);
        // A null view is passed because the click is routed by position and id only.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        // The result is delivered by hand, using the intent the history screen set, since
        // Robolectric does not pass results between activities on its own.
        shadowOf(o).receiveResult(new Intent(o, LoginHistoryActivity.class), Activity.RESULT_OK, shadowOf(h).getResultIntent());
    }

    /** Job 9 and LoginHistory's rules: newest first, one entry a patron, ten kept, saved. */
    @Test
    public void historySwitchesAndLogsOut() throws Exception {
        final LoginHistory history = LoginHistory.getInstance();
        logIn("CENTRAL", "MAIN", "21000000000004", "4567");
        logIn("CENTRAL", "MAIN", "21000000000002", "2345");
        logIn("CENTRAL", "MAIN", "21000000000001", "1234");
        // The most recent login comes first, so the three codes appear in reverse login order.
        assertEquals(List.of("21000000000001", "21000000000002", "21000000000004"), codes(history.entries));
        final Location fix = new Location("gps");
        fix.setLatitude(44.23);
        fix.setLongitude(-76.48);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final OpeningActivity o = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        final TextView patron = o.findViewById(R.id.patron);
        waitFor(() -> "Alex Morgan".equals(patron.getText().toString()));
        List<String> rows = new ArrayList<>();
        LoginHistoryActivity h = openHistory(o, rows);
        // The current patron is offered log out, not listed among the others.
        assertEquals(List.of("Log in", "Log out Alex Morgan", "Jordan Lee", "Riley Chen"), rows);
        // Row 3 is the second listed patron below the log-in and log-out rows; picking it makes
        // that patron current and moves its entry to the top.
        pick(o, h, 3);
        assertEquals("21000000000004", ScanSession.getInstance().getPatronCode());
        waitFor(() -> "Riley Chen".equals(patron.getText().toString()));
        assertEquals(List.of("21000000000004", "21000000000001", "21000000000002"), codes(history.entries));
        h = openHistory(o, rows = new ArrayList<>());
        assertEquals(List.of("Log in", "Log out Riley Chen", "Alex Morgan", "Jordan Lee"), rows);
        // Row 1 is the log-out row; the confirm dialog must be accepted and the main looper
        // drained before the session's patron code is cleared.
        pick(o, h, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ScanSession.getInstance().getPatronCode());
        // Logging out also removes the current patron's entry from the history.
        assertEquals(List.of("21000000000001", "21000000000002"), codes(history.entries));
        h = openHistory(o, rows = new ArrayList<>());
        assertEquals(List.of("Log in", "Alex Morgan", "Jordan Lee"), rows);
        // Row 0 opens the login screen instead of switching patron.
        pick(o, h, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
        // Ten new entries push out every earlier one, leaving the last one added at index 0 and
        // the first at index 9.
        for (int i = 0; i < 10; i++) {
            history.add(new LoginHistoryEntry("P" + i, null, "Patron " + i, null, false, null, null));
        }
        assertEquals(10, history.entries.size());
        assertEquals("P9", history.entries.get(0).patronCode);
        assertEquals("P0", history.entries.get(9).patronCode);
        // A fresh start reads the same list back from the preferences.
        final Constructor<LoginHistory> restart = LoginHistory.class.getDeclaredConstructor();
        restart.setAccessible(true);
        assertEquals(codes(history.entries), codes(restart.newInstance().entries));
    }
}
