package ca.caltedor.meescan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import apistandin.ApiStandIn;

/**
 * What every test of the app shares: the API stand-in, started once per JVM because ScanSession
 * reads its base URL once, the app's baseUrl setting pointed at it, and a wait for the app's
 * background requests. ScanSession and LoginHistory outlive a test inside the JVM: each test
 * starts with no library, branch or patron (set through ScanSession's own setters) and the
 * stand-in's data as its file gives it. They keep the first test's preferences object, so a test
 * that needs the app's settings read through them is the only test of its class.
 */
public abstract class Harness {
    static ApiStandIn api;

    @Before
    public void pointAppAtStandIn() {
        if (api == null) {
            api = ApiStandIn.start();
        }
        api.reset();
        final Application app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the setting is written before the test's first line runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("baseUrl", api.baseUrl()).commit();
        // Granted up front, so no screen stops at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        final ScanSession session = ScanSession.getInstance();
        // The singleton outlives each test, so every field a test may set is cleared here.
        session.setLibraryCode(null);
        session.resetSession();
        session.selectBranch(null);
        session.setPatronCode(null);
        session.setPatronPin(null);
        session.setPatronName(null);
        session.setUseLoginProvider(false);
        session.itemReturn = false;
    }

    /** The library profile loaded for this library code, as the opening screen loads it. */
    static ScanSession loadLibrary(String library) {
        final ScanSession session = ScanSession.getInstance();
        session.setLibraryCode(library);
        // A one-element array because the callback lambda may only capture effectively final
        // locals.
        final boolean[] done = {false};
        session.loadLibraryProfile((success, error, appUrl) -> done[0] = true);
        waitFor(() -> done[0]);
        // Fails at once if the profile did not load, rather than later in the test.
        assertTrue(session.libraryReady);
        return session;
    }

    /** A patron logged in at a branch, as LoginActivity logs in: patron info, then the items. */
    static ScanSession logIn(String library, String branch, String patron, String pin) {
        final ScanSession session = loadLibrary(library);
        session.selectBranch(branch);
        session.setPatronCode(patron);
        session.setPatronPin(pin);
        final boolean[] done = {false};
        session.loadPatronInfo((success, message, owing) -> done[0] = true);
        waitFor(() -> done[0]);
        assertTrue(session.sessionValid);
        return session;
    }

    /** A finger's tap, down and up, dispatched to the activity's window at the view's on-screen centre. */
    static void tap(Activity activity, View view) {
        // Runs pending layout and posts first, so the view's position and size are current.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view at (100, 200) sized 80 x 40 is tapped at (140, 220).
        final float x = at[0] + view.getWidth() / 2f;
        final float y = at[1] + view.getHeight() / 2f;
        // Both events share this down time, so the pair reads as one gesture.
        final long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            activity.dispatchTouchEvent(event);
            // Returns the event to the platform's pool; it must not be used after this.
            event.recycle();
        }
        // Runs the click handlers the tap posted before the test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass, 50 ms of the app's clock for every 10 ms of real time given to background
     * requests, until the condition holds; fails after ten seconds of real time.
     */
    static void waitFor(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before time moves, so a condition that already holds returns without
            // advancing the app's clock.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than silently ending the wait.
                throw new AssertionError(e);
            }
        }
    }
}
