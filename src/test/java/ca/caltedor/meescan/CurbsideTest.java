/*
 * Robolectric tests that drive MainActivity's curbside-pickup tab through a patron's request and
 * check both the screens and what `api` recorded. The helpers build on one another: `curbsideTab`
 * logs in at LAKESIDE and opens the tab, `request` walks the start, request and status panels in
 * that order, and `confirm` answers the latest dialog. Status changes are made on the server side
 * with `api.setPickupStatus`, and the app only sees them on a later poll. For that reason each
 * check on the screen sits behind `waitFor` rather than being made straight away. One test calls
 * the session's pickup methods directly, with a second patron.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.AccountTabTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class CurbsideTest extends Harness {
    /**
     * Patron code for most tests; `api.pickupRequest` is looked up by the same code to read back
     * what this patron's session sent.
     */
    static final String ALEX = "21000000000001";

    /**
     * The timeline's progress is compared exactly: 0.25 right after sending, then 1.25, 2.25 and 3
     * for statuses 1 to 3. It is the tests' signal that a polled status has reached the screen.
     */
    static float progress(MainActivity a) {
        return ((TimelineView) a.findViewById(R.id.timeline)).getProgress();
    }

    /** MainActivity after a login at LAKESIDE (curbside pickup), on the curbside tab. */
    static MainActivity curbsideTab(String patron, String pin) {
        // Logging in before the activity is built means MainActivity starts with a valid session
        // at LAKESIDE, the branch whose `curbsidePickup` flag LibraryRulesTest checks.
        logIn("CENTRAL", "LAKESIDE", patron, pin);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 is the curbside tab; index 0 is the pager page that "my items are here" sends
        // the patron to.
        MainTabsTest.tapTab(main, 1);
        return main;
    }

    /** From the start panel: get started, give instructions, send the request. */
    static void request(MainActivity main, String instructions) {
        // Each wait checks that the new panel is shown and the old one hidden, so the next click
        // never lands on a panel still in transition.
        waitFor(() -> shown(main, R.id.startView));
        main.findViewById(R.id.getStarted).performClick();
        waitFor(() -> shown(main, R.id.requestView) && !shown(main, R.id.startView));
        ((EditText) main.findViewById(R.id.instructionsEdit)).setText(instructions);
        main.findViewById(R.id.requestPickup).performClick();
        waitFor(() -> shown(main, R.id.statusView) && !shown(main, R.id.requestView));
    }

    /**
     * Presses the positive button of the most recent dialog, so the caller must have just opened
     * one; with no dialog yet, `dialog` is null and the call throws.
     */
    static void confirm() {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Job 19: start, prefilled form, request, statuses set by staff on the next polls, close. */
    @Test
    public void pickupRequestFollowsStatuses() {
        final MainActivity main = curbsideTab(ALEX, "1234");
        waitFor(() -> shown(main, R.id.startView));
        main.findViewById(R.id.getStarted).performClick();
        waitFor(() -> shown(main, R.id.requestView) && !shown(main, R.id.startView));
        // Email and phone come prefilled from the patron info that `logIn` loaded.
        assertEquals("alex.morgan@example.org", ((EditText) main.findViewById(R.id.emailEdit)).getText().toString());
        assertEquals("555-0111", ((EditText) main.findViewById(R.id.phoneEdit)).getText().toString());
        assertEquals("Where are you parked?", ((TextView) main.findViewById(R.id.instructionsTitle)).getText().toString());
        final EditText instructions = main.findViewById(R.id.instructionsEdit);
        final View send = main.findViewById(R.id.requestPickup);
        // Send stays disabled while the instructions are empty, turns on with any text, and turns
        // off again once the text is cleared.
        assertFalse(send.isEnabled());
        instructions.setText("Spot 4");
        assertTrue(send.isEnabled());
        instructions.setText("");
        assertFalse(send.isEnabled());
        instructions.setText("Spot 4, blue hatchback");
        send.performClick();
        waitFor(() -> shown(main, R.id.statusView) && !shown(main, R.id.requestView));
        // 0.25 is the progress with the request sent but before any status from staff.
        assertEquals(0.25f, progress(main), 0f);
        final JsonObject sent = api.pickupRequest(ALEX);
        assertEquals("Spot 4, blue hatchback", sent.get("instructions").getAsString());
        assertEquals("alex.morgan@example.org", sent.get("contact_email").getAsString());
        assertEquals("555-0111", sent.get("contact_phone").getAsString());
        assertEquals("2", sent.get("number_of_items").getAsString()); // 3 holds, 1 not yet available

        // Expected progress after statuses 1, 2 and 3, indexed by status minus one.
        final float[] steps = {1.25f, 2.25f, 3f};
        for (int status = 1; status <= 3; status++) {
            api.setPickupStatus(ALEX, status, null);
            // A final copy is needed because the lambda below cannot capture the changing loop
            // variable.
            final float p = steps[status - 1];
            waitFor(() -> progress(main) == p);
        }
        // After status 3 only closing is offered; cancelling no longer is.
        assertTrue(shown(main, R.id.closeRequest) && !shown(main, R.id.cancelRequest));
        main.findViewById(R.id.closeRequest).performClick();
        waitFor(() -> shown(main, R.id.startView) && !shown(main, R.id.statusView));
        // Closing on the phone is recorded on the server as `closed`.
        assertTrue(api.pickupRequest(ALEX).get("closed").getAsBoolean());
    }

    /** The library cancels with a message; the patron cancels (asked first); "my items are here" moves to checkout. */
    @Test
    public void pickupCancelledOrReceived() {
        final MainActivity main = curbsideTab(ALEX, "1234");
        request(main, "Spot 1");
        // Status 4 with a message is a cancel from the library; the message becomes the completed
        // panel's description.
        api.setPickupStatus(ALEX, 4, "Your holds are not ready yet");
        waitFor(() -> shown(main, R.id.closeRequest));
        assertEquals("Cancelled", ((TextView) main.findViewById(R.id.statusCompletedTitle)).getText().toString());
        assertEquals("Your holds are not ready yet",
                ((TextView) main.findViewById(R.id.statusCompletedDescription)).getText().toString());
        // Closing returns to the start panel, which the next `request` call waits for.
        main.findViewById(R.id.closeRequest).performClick();

        request(main, "Spot 2");
        // Cancelling by the patron first asks in a dialog; nothing is sent until `confirm`.
        main.findViewById(R.id.cancelRequest).performClick();
        assertEquals("Your pickup request will be cancelled.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor(() -> shown(main, R.id.startView) && !shown(main, R.id.statusView));
        // A cancel by the patron is stored with the same status 4 as a cancel by the library.
        assertEquals(4, api.pickupRequest(ALEX).get("status").getAsInt());

        request(main, "Spot 3");
        // Receiving items is also confirmed first; after that the pager moves to page 0 and a
        // dialog tells the patron to scan each item.
        main.findViewById(R.id.itemsReceived).performClick();
        confirm();
        waitFor(() -> ((ViewPager) main.findViewById(R.id.container)).getCurrentItem() == 0);
        final AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(told.isShowing());
        assertEquals("Scan each item you received to check it out.",
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        final JsonObject closed = api.pickupRequest(ALEX);
        // Received items close the request with status 3.
        assertEquals(3, closed.get("status").getAsInt());
        assertTrue(closed.get("closed").getAsBoolean());
    }

    /** While a request is active, LocationTracker's fixes reach activePickupRequest. */
    @Test
    public void trackingSendsLocationWhileActive() throws Exception {
        logIn("CENTRAL", "LAKESIDE", ALEX, "1234");
        // The controller is kept so the activity can be paused and resumed mid-test.
        final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = c.get();
        // A fix is simulated before any request exists; the test expects these exact coordinates
        // to be sent once tracking starts.
        GeoActivationTest.fix(44.2201, -76.5102, 8);
        MainTabsTest.tapTab(main, 1);
        waitFor(() -> shown(main, R.id.startView));
        main.findViewById(R.id.getStarted).performClick();
        waitFor(() -> shown(main, R.id.requestView));
        ((EditText) main.findViewById(R.id.instructionsEdit)).setText("Spot 5");
        main.findViewById(R.id.requestPickup).performClick();
        // The request shows and starts tracking; the app pauses before the tracker's first answer.
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Unlike `waitFor`, which moves the looper clock 50 ms every round, this loop runs a task
        // only when one is due within 50 ms. Otherwise, including when the next time reads zero,
        // it sleeps 10 ms of real time. The request view can therefore leave without later
        // scheduled work firing.
        final long deadline = System.currentTimeMillis() + 10000;
        while (shown(main, R.id.requestView)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            final long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > SystemClock.uptimeMillis() + 50) Thread.sleep(10); else looper.runOneTask();
        }
        // The pause and resume come before the tracker's first answer, so the fix below must still
        // arrive after the activity is resumed.
        c.pause();
        looper.idle();
        c.resume();
        waitFor(() -> api.pickupRequest(ALEX).has("latitude"));
        JsonObject r = api.pickupRequest(ALEX);
        // 1e-9 allows for rounding as the double is sent and parsed back.
        assertEquals(44.2201, r.get("latitude").getAsDouble(), 1e-9);
        assertEquals(-76.5102, r.get("longitude").getAsDouble(), 1e-9);
        // A second fix must replace the stored position, which shows that tracking keeps sending
        // after the resume.
        GeoActivationTest.fix(44.2210, -76.5120, 8);
        waitFor(() -> api.pickupRequest(ALEX).get("latitude").getAsDouble() == 44.2210);
        assertEquals(-76.5120, api.pickupRequest(ALEX).get("longitude").getAsDouble(), 1e-9);
    }


    /** fetchActivePickupRequest parses the stand-in's dates; createPickupRequest sends no count without holds. */
    @Test
    public void pickupDatesAndItemCount() throws Exception {
        // A second patron, for whom the app sends no item count.
        final ScanSession session = logIn("CENTRAL", "LAKESIDE", "21000000000002", "2345");
        final boolean[] made = {false};
        // The callback's first argument is success; only that is recorded.
        session.createPickupRequest("j@example.org", "555", "Door", null, (ok, m) -> made[0] = ok);
        waitFor(() -> made[0]);
        // With no count to send, the `number_of_items` key is absent, not zero.
        assertFalse(api.pickupRequest("21000000000002").has("number_of_items"));
        api.setPickupStatus("21000000000002", 1, null);
        PickupStatus s = fetch(session);
        // This pattern matches the server's timestamp strings. Formatting the parsed dates back
        // with it checks the parse down to the second, with `Locale.US` keeping the digits fixed.
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final JsonObject r = api.pickupRequest("21000000000002");
        assertEquals(1, s.statusCode);
        assertEquals(r.get("created_at").getAsString(), f.format(s.startDate));
        assertEquals(r.get("in_progress_at").getAsString(), f.format(s.inProgressDate));
        // At status 1, the dates of later stages stay null.
        assertTrue(s.deliveryDate == null && s.completedDate == null && s.cancelledDate == null);
        api.setPickupStatus("21000000000002", 4, "Closed today");
        s = fetch(session);
        assertEquals(api.pickupRequest("21000000000002").get("cancelled_at").getAsString(), f.format(s.cancelledDate));
        assertEquals("Closed today", s.message);
        // A fetch also updates the session's own `pickupStatus`, here to 4.
        assertEquals(4, session.pickupStatus);
    }

    /**
     * Turns the asynchronous fetch into a return value. If the callback only ever gives a null
     * status, `waitFor` fails after ten seconds.
     */
    static PickupStatus fetch(ScanSession session) {
        final PickupStatus[] got = {null};
        session.fetchActivePickupRequest((status, message) -> got[0] = status);
        waitFor(() -> got[0] != null);
        return got[0];
    }
}
