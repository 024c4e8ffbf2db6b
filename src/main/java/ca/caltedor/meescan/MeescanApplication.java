/*
 * Holds process-wide state: the constructor stores the single Application object in a static
 * field, so static helpers such as getContext and getAppLabel can reach resources without being
 * passed a context. It also keeps the last location handed to setLocation and forwards start and
 * stop requests to a LocationTracker. The permission checks report true on platform levels where
 * that permission is not granted at runtime. The static decrypt helper turns a Base64 string back
 * into text.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MeescanApplication extends Application {
    private LocationTracker tracker = new LocationTracker();

    /**
     * Last location passed to setLocation; stays null until the first call.
     */
    public Location location = null;

    /**
     * Base64-decodes the input, decrypts it with Blowfish (ECB, PKCS5 padding) under the fixed key
     * below, and builds a String with the platform charset. Any failure, such as malformed Base64
     * or bad padding, is printed and yields null, so callers must handle a null result.
     */
    public static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("BLOWFISH/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec("O7w7ZhT+c2CBrw+OzB4cBa==".getBytes(), "BLOWFISH");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] encrypted1 = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] original = cipher.doFinal(encrypted1);
            return new String(original);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set once when Android constructs the Application; the static helpers below must only run
     * after that.
     */
    public static MeescanApplication instance = null;
    public static Context getContext() {
        return instance;
    }
    public MeescanApplication() { instance = this; }

    /**
     * Uses the label resource when labelRes is non-zero, otherwise the literal label text from the
     * manifest.
     */
    public static String getAppLabel() {
        ApplicationInfo applicationInfo = instance.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : instance.getString(stringId);
    }

    /**
     * BLUETOOTH_SCAN became a runtime permission in Android 12 (S), so earlier levels report it as
     * granted.
     */
    public boolean hasBluetoothScanPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Camera and fine location are runtime permissions from Android 6.0 (M); below that they are
     * granted at install, so these checks return true.
     */
    public boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public  void startTracking(Activity context) {
        tracker.startLocationUpdates(context);
    }

    public  void stopTracking() {
        tracker.stopLocationUpdates();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
