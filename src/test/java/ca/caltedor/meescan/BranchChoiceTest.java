package ca.caltedor.meescan;

import static ca.caltedor.meescan.GeoActivationTest.fix;
import static ca.caltedor.meescan.GeoActivationTest.open;
import static ca.caltedor.meescan.GeoActivationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import ca.caltedor.meescan.c84026941.R;

/** Job 5: the branch is chosen by location or beacon, or picked from BranchSelectActivity. */
@RunWith(RobolectricTestRunner.class)
public class BranchChoiceTest extends Harness {

    /** The opening screen for a library with a fix at a place. */
    static OpeningActivity openAt(String library, double lat, double lon) {
        // The library code and the fix are set before the screen is built, so its first look for a
        // branch finds both.
        ScanSession.getInstance().setLibraryCode(library);
        fix(lat, lon, 20);
        return open(new Intent()).get();
    }

    /** Past NearbyBranchScanner's 60 s limit, where it decides on what it has. */
    static void pastScanLimit(Activity a) {
        // Waiting for the progress view first keeps the clock from jumping before the scan and its
        // limit are running; 61 s is one second past the limit.
        waitFor(() -> a.findViewById(R.id.progress_branch).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The progress view going away marks the scanner's decision having reached the screen.
        waitFor(() -> a.findViewById(R.id.progress_branch).getVisibility() != View.VISIBLE);
    }

    @Test
    public void fixOrBeaconPicksBranchInReach() {
        final OpeningActivity a = openAt("CENTRAL", 44.2201, -76.5101);
        waitFor(() -> text(a, R.id.branch).equals("Lakeside Branch"));
        // Out of the nearest branch's reach, inside a farther one's wide radius.
        final OpeningActivity county = openAt("NORTHVIEW", 44.4, -76.695);
        waitFor(() -> text(county, R.id.branch).equals("County Reading Room"));
        // Out of every branch's reach, an iBeacon advert of the library's UUID, major 1, names MAIN.
        final Application app = RuntimeEnvironment.getApplication();
        // BLE support and an enabled adapter are set only from here on, so the two cases above
        // decide by location alone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final ShadowBluetoothAdapter bt = shadowOf(((BluetoothManager)
                app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        bt.setEnabled(true);
        final OpeningActivity b = openAt("CENTRAL", 44.0, -76.0);
        // The advert is delivered only once the scan shows as running, so the scan callbacks exist
        // to receive it.
        waitFor(() -> b.findViewById(R.id.progress_branch).getVisibility() == View.VISIBLE);
        final byte[] advert = new byte[30];
        final String head = "0201061AFF4C0002150E6F5A3C1B2D4C8E9A7F3D2C1B0A9E8F0001";
        // Two hex digits make each byte: the 54-digit head fills bytes 0 to 26, and bytes after it
        // keep Java's default value.
        for (int i = 0; i < head.length() / 2; i++) {
            advert[i] = (byte) Integer.parseInt(head.substring(2 * i, 2 * i + 2), 16);
        }
        // Every callback the scanner registered hears the advert at an RSSI of -60; no device
        // object is given.
        for (BluetoothAdapter.LeScanCallback c : bt.getLeScanCallbacks()) {
            c.onLeScan(null, -60, advert);
        }
        waitFor(() -> text(b, R.id.branch).equals("Main Branch"));
    }

    @Test
    public void severalInReachListedTapSelectsAndOpensLogin() {
        // Enforced location, a fix between EAST and WEST: both in reach, DEPOT not, so not listed.
        final OpeningActivity a = openAt("NORTHVIEW", 44.3, -76.6012);
        // Two branches in reach are not enough to decide, so only the limit ends the scan.
        pastScanLimit(a);
        assertEquals(a.getString(R.string.branch_not_selected), text(a, R.id.branch));
        a.findViewById(R.id.start).performClick();
        final Intent next = shadowOf(a).getNextStartedActivity();
        final BranchSelectActivity s = Robolectric.buildActivity(BranchSelectActivity.class, next).setup().get();
        final ListView list = s.findViewById(R.id.list);
        // Only EAST and WEST are listed, with WEST second.
        assertEquals(2, list.getCount());
        assertEquals("WEST", ((LibraryInfo) list.getItemAtPosition(1)).code);
        shadowOf(list).performItemClick(1);
        // Tapping a row sets the branch in the session before login starts.
        assertEquals("WEST", ScanSession.getInstance().getBranchCode());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap on the chosen branch's line lists the branches with it checked; a tap picks another. */
    @Test
    public void branchLineChangesChosenBranch() {
        final OpeningActivity a = openAt("CENTRAL", 44.2201, -76.5101);
        waitFor(() -> text(a, R.id.branch).equals("Lakeside Branch"));
        tap(a, a.findViewById(R.id.branch));
        final Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BranchSelectActivity.class.getName(), next.getComponent().getClassName());
        final BranchSelectActivity s = Robolectric.buildActivity(BranchSelectActivity.class, next).setup().get();
        final ListView list = s.findViewById(R.id.list);
        // The list opens with the currently chosen branch checked.
        assertEquals("LAKESIDE", ((LibraryInfo) list.getItemAtPosition(list.getCheckedItemPosition())).code);
        assertEquals("MAIN", ((LibraryInfo) list.getItemAtPosition(1)).code);
        tap(s, list.getChildAt(1));
        waitFor(() -> "MAIN".equals(ScanSession.getInstance().getBranchCode()));
    }

    @Test
    public void enforcedOutOfReachNotAtBranchOrOffsite() {
        final OpeningActivity a = openAt("NORTHVIEW", 44.0, -76.0);
        pastScanLimit(a);
        // NORTHVIEW enforces location, so being out of reach blocks the start and offers retry and
        // help instead.
        assertEquals(a.getString(R.string.not_at_branch), text(a, R.id.branch));
        assertEquals(View.VISIBLE, a.findViewById(R.id.try_again).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gps_help).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.start).getVisibility());
        // HILLCREST, with the same out-of-reach fix, falls back to the OFFSITE branch instead.
        final OpeningActivity b = openAt("HILLCREST", 44.0, -76.0);
        pastScanLimit(b);
        assertEquals("Away from the library", text(b, R.id.branch));
        assertEquals("OFFSITE", ScanSession.getInstance().getBranchCode());
    }

    @Test
    public void scannerDecidesOnOneCandidate() {
        loadLibrary("CENTRAL");
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[2];
        // A last known fix decides on a single candidate, even one that only overlaps: 200 m north
        // of MAIN (radius 250) with 100 m accuracy.
        fix(44.2318, -76.48, 100);
        // The callback gets a failure flag and the guessed code; 5000 is the limit handed to this
        // scanner.
        new NearbyBranchScanner().start(a, 5000, (failed, guess) -> result[0] = failed + " " + guess);
        waitFor(() -> result[0] != null);
        assertEquals("false MAIN", result[0]);
        // Without a last known fix, an update that only overlaps waits for another; one wholly
        // inside decides at once.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        result[0] = null;
        new NearbyBranchScanner().start(a, 5000, (failed, guess) -> result[0] = failed + " " + guess);
        // This fix arrives as an update after start, not as the last known fix.
        fix(44.2318, -76.48, 100);
        // Half a second with no answer shows that the overlapping update did not decide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(result[0]);
        fix(44.23, -76.48, 10);
        waitFor(() -> result[0] != null);
        assertEquals("false MAIN", result[0]);
    }
}
