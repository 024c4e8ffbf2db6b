/*
 * Tests activation by location on the opening screen, which starts with no library code because
 * Harness clears it. `fix` pushes a GPS location through Robolectric's LocationManager shadow, and
 * `open` starts OpeningActivity without its intro animation. A fix inside a service point,
 * accurate enough, makes the app look up that point's library. A fix that is too coarse is ignored
 * until a failure dialog shows. From that dialog the negative button brings another failure
 * dialog, the neutral one starts a link, and the positive one shows the welcome view.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

/** Job 4: with no library code, a location fix inside a service point's radius activates the app. */
@RunWith(RobolectricTestRunner.class)
public class GeoActivationTest extends Harness {
    /** A GPS fix, as the device's location service would deliver it. */
    static void fix(double lat, double lon, float accuracy) {
        // Both timestamps are taken from Robolectric's clock at the moment of the call.
        final Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // `simulateLocation` hands the fix to the shadow LocationManager's registered listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The opening screen, started without its intro animation as the app restarts it. */
    static ActivityController<OpeningActivity> open(Intent intent) {
        // The extra is put on the intent the caller passed in, and that same intent is used.
        return Robolectric.buildActivity(OpeningActivity.class,
                intent.putExtra("ca.caltedor.meescan.opening.no_animation", true)).setup();
    }

    /**
     * A hidden view reads as "" (INVISIBLE or GONE), so waits on its text never match before it
     * shows.
     */
    static String text(Activity a, int id) {
        final TextView view = a.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The next alert dialog after the one given, once it shows. */
    static AlertDialog nextDialog(Dialog after) {
        // Requires a dialog other than `after` that is also showing; passing null waits for the
        // first dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fixInsideServicePointActivatesLibrary() {
        // Accuracy 20 is within the limit, and the point is inside service point 301, whose lookup
        // gives SAMPLE.
        fix(44.2405, -76.4502, 20);
        final OpeningActivity a = open(new Intent()).get();
        waitFor(() -> text(a, R.id.library).equals("Sample Demo Library"));
        assertEquals("301", api.lastParams("libraryCodeForServicePoint").get("service_point"));
        assertEquals("SAMPLE", ScanSession.getInstance().getLibraryCode());
    }

    @Test
    public void fixOutsideOrInaccurateLeavesFailedDialog() {
        // Inside point 301 but no better than the 500 m asked for: ignored until the timeout.
        fix(44.24, -76.45, 600);
        final OpeningActivity a = open(new Intent()).get();
        // The failure dialog only appears after the app's timeout, which `waitFor` reaches by
        // moving the looper clock.
        AlertDialog dialog = nextDialog(null);
        assertEquals(a.getString(R.string.geoactivation_failed_text), message(dialog));
        // A new fix outside every service point is in place before the retry, so the retry also
        // fails without a lookup.
        fix(44.0, -76.0, 10);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog = nextDialog(dialog);
        assertNull(api.lastParams("libraryCodeForServicePoint"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The idle runs the neutral button's handling, which starts a view intent with the link.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.docs.example/android-gps.html",
                shadowOf(a).getNextStartedActivity().getDataString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.welcome).getVisibility() == View.VISIBLE);
    }
}
