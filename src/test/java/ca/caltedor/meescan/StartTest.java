/*
 * Starts the app from the launcher intent and checks the opening flow. The app asks for camera,
 * Bluetooth scan and fine location permissions in that order, then tries geo-activation. The flow
 * ends on the welcome panel, or, with a stored patron and a location fix, on an account panel
 * filled from the library's answers. answer() plays the system's side of each request by returning
 * a result intent with the permission names and grant codes.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.GeoActivationTest.fix;
import static ca.caltedor.meescan.GeoActivationTest.nextDialog;
import static ca.caltedor.meescan.GeoActivationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.caltedor.meescan.c84026941.R;

/** Job 1: the launcher starts the app: intro, permissions, geo-activation try, then a panel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
    /**
     * These extra keys carry the permission names and grant results in a permission request and
     * its result.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * The activity class comes from the package manager's launch intent, so the manifest's
     * launcher entry is what gets tested. The cast fails if that entry is not OpeningActivity.
     */
    static OpeningActivity launch() throws Exception {
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeescanApplication);
        return (OpeningActivity) activity;
    }

    /** Answers the permission request the app makes next, which must be for this permission. */
    static void answer(OpeningActivity a, String permission, boolean grant) {
        // Each request arrives as a started activity. Waiting for the next one keeps the answers
        // in the order the app asks.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        final Intent request = shadowOf(a).getNextStartedActivity();
        // Only the first name is checked, so each request is expected to ask for a single
        // permission.
        assertEquals(permission, request.getStringArrayExtra(NAMES)[0]);
        if (grant) {
            // The shadow application is granted the permission before the result arrives, so any
            // permission check after the result agrees with it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, new String[] {permission}).putExtra(RESULTS, new int[] {grant
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void permissionsAskedRefusedLocationWarnsOnWelcomePanel() throws Exception {
        // All three permissions start denied, so the app has to ask for each of them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        final OpeningActivity a = launch();
        answer(a, Manifest.permission.CAMERA, true);
        answer(a, Manifest.permission.BLUETOOTH_SCAN, true);
        answer(a, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.logo).getVisibility());
        final int[] logo = new int[2];
        a.findViewById(R.id.logo).getLocationOnScreen(logo);
        // The logo's top is at least the action bar's height, so the bar does not cover it.
        assertTrue(logo[1] >= a.getSupportActionBar().getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.background).getVisibility());
        // No location, so no library found: the failed dialog, then the welcome panel.
        nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.welcome).getVisibility() == View.VISIBLE);
        // Location was refused, so the welcome panel shows the location warning.
        assertEquals(View.VISIBLE, a.findViewById(R.id.location_disabled_warning).getVisibility());
    }

    @Test
    public void accountPanelFilledFromStandIn() throws Exception {
        // The library code, patron code and PIN are set before launch, so the app can fill the
        // account panel without a login screen.
        final ScanSession session = ScanSession.getInstance();
        session.setLibraryCode("CENTRAL");
        session.setPatronCode("21000000000001");
        session.setPatronPin("1234");
        // A location fix lets geo-activation resolve a service point, whose library the app then
        // asks for.
        fix(44.2301, -76.4801, 15);
        final OpeningActivity a = launch();
        waitFor(() -> text(a, R.id.patron).equals("Alex Morgan"));
        assertEquals("Central City Library", text(a, R.id.library));
        assertEquals("Main Branch", text(a, R.id.branch));
        // Checks that the fix resolved to service point 101, the value sent to
        // libraryCodeForServicePoint.
        assertEquals("101", api.lastParams("libraryCodeForServicePoint").get("service_point"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.start).getVisibility());
        // Location was available, so the warning stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.location_disabled_warning).getVisibility());
    }
}
