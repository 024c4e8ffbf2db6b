package ca.caltedor.meescan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import apistandin.ApiStandIn;

/**
 * What every test of the app shares: the API stand-in, started once per JVM because ScanSession
 * reads its base URL once, the app's baseUrl setting pointed at it, and a wait for the app's
 * background requests.
 */
public abstract class Harness {
    static ApiStandIn api;

    @Before
    public void pointAppAtStandIn() {
        if (api == null) {
            api = ApiStandIn.start();
        }
        final Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("baseUrl", api.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Lets time pass, 50 ms of the app's clock for every 10 ms of real time given to background
     * requests, until the condition holds; fails after ten seconds of real time.
     */
    static void waitFor(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
