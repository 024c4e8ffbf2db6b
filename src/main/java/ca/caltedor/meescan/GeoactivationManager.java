/*
 * Picks a service point for the device from its location and reports through a BoolCallback
 * whether a library code was set. start loads the session's service points. It then asks the fused
 * location provider for the last known fix and for frequent updates, starts a BLE scan that only
 * logs beacons when permitted, and arms a timeout. Each fix goes through onLocationChanged to
 * handleLocation, and a match, a give-up or the timeout calls activate. activate lets at most one
 * outcome through, on the UI thread, and cleanup then stops the timer, the location updates and
 * the scan.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Map;

class GeoactivationManager implements LocationListener
{
	private Activity activity;
	private BoolCallback callback;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	private Handler timeoutHandler = null;
	private Runnable timeoutRunnable = null;
	/**
	 * A fix is ignored unless its accuracy in meters is below this value. A fix without accuracy
	 * counts as 0, which passes whenever maxAccuracy is positive.
	 */
	private double maxAccuracy;

	/**
	 * Set by the first activate call, so later calls from further fixes or the timeout do nothing.
	 */
	private boolean done = false;

	// Looks for a service point whose radius contains the location, provided the fix is accurate enough.
	// The first matching service point is used.

	private void handleLocation(Location location)
	{
		if (location != null) {
            Log.d("Geoactivator", "Location(" + location.getProvider() + "): LAT=" + String.valueOf(location.getLatitude())
                    + " LON=" + String.valueOf(location.getLongitude()) + " ACCURACY=" + String.valueOf(location.getAccuracy()));

			double accuracy = location.hasAccuracy() ? (double)location.getAccuracy() : 0.0;
			// Example with maxAccuracy 50: a fix with accuracy 30 is checked against the service
			// points, while one with accuracy 50 or more is dropped and the search waits for a
			// later fix or the timeout.
			if (accuracy >= 0.0 && accuracy < maxAccuracy) {
				// Iteration follows the map's own order, so when radii overlap, the order decides
				// the winner, not which point is nearer.
				for (Map.Entry<Integer, ServicePoint> entry : ScanSession.getInstance().servicePoints.entrySet()) {
					Integer servicePointId = entry.getKey();
					ServicePoint sp = entry.getValue();

					Location spLocation = new Location("internal");
					spLocation.setLatitude(sp.latitude);
					spLocation.setLongitude(sp.longitude);
					double distance = spLocation.distanceTo(location);
					// distanceTo gives meters, and the test is inclusive, so a fix exactly on the
					// radius still matches.
					if (distance <= sp.radius) {
						Log.d("Geoactivator", String.format("Distance to [%d]: %fm", servicePointId, distance));
						// Only consider the first service point.
						activate(true, servicePointId);
						return;
					}
				}
				// No match.  If the app is already activated, give up.
				if (ScanSession.getInstance().hasLibraryCode()) {
					// Without a library code the unmatched fix is simply dropped, and the search
					// goes on until a later fix matches or the timeout fires.
					Log.d("Geoactivator", "Location not identified but app already activated, aborting....");
					activate(false, null);
				}
			}
		}
	}

	/**
	 * Synchronized because fixes, the timeout and the start path can call this from different
	 * threads.
	 */
	private synchronized void activate(boolean matched, final Integer servicePointId)
	{
		if (!this.done) {
			// Report only once.
			this.done = true;

			Log.d("Geoactivator", "Service point id: " + servicePointId);
			if (servicePointId != null && matched) {
				// The callback and cleanup wait for this lookup to answer. Meanwhile the timeout
				// may still fire, but it cannot report because done is already set.
				ScanSession.getInstance().fetchLibraryCodeForServicePoint(servicePointId, new ResultCallback() {
                    @Override
                    public void onResult(final boolean success, final String code) {
                    	activity.runOnUiThread(new Runnable() {
                    		@Override
                    		public void run() {
                                if (success) {
                                    Log.d("Geoactivator", "Geoactivation result: " + code);
                                    // The code is stored in the session before the callback fires,
                                    // so the receiver can read it from ScanSession.
                                    ScanSession.getInstance().setLibraryCode(code);
                                    callback.onResult(true);
                                } else {
                                    Log.d("Geoactivator", "Lookup failed");
                                    callback.onResult(false);
                                }
                                cleanup();
							}
						});
                    }
                });
			} else {
                // A false match and a null id both end here, with the callback followed by cleanup
                // on the UI thread.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(false);
                        cleanup();
                    }
                });
			}
		}
	}

	private BluetoothManager bluetoothManager;
	/**
	 * Kept from startBleScan until cleanup; a null adapter tells cleanup there is no scan to stop.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothAdapter.LeScanCallback scanCallback;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean startBleScan()
	{
		bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// With no adapter, or with Bluetooth off, nothing is scanned and both fields are cleared,
		// so cleanup skips stopLeScan.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

			scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					String uuidstr = null;
					int major = 0;
					int minor = 0;
					// A record is parsed only when every listed header byte matches. Bytes 9 to 24
					// become a dashed hex UUID string, and major and minor are read big-endian
					// from bytes 25 to 28.
					if (scanRecord[0] == (byte)0x02
							&& scanRecord[1] == (byte)0x01
							&& scanRecord[3] == (byte)0x1A
							&& (scanRecord[4] & 0xFF) == 0xFF
							&& scanRecord[5] == (byte)0x4C
							&& scanRecord[6] == (byte)0x00
							&& scanRecord[7] == (byte)0x02
							&& scanRecord[8] == (byte)0x15) {
						// Apple advertisement
						uuidstr = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
								scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12],
								scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16],
								scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20],
								scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]
								);
						// Masking with 0xFF keeps the signed bytes non-negative; for example,
						// bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
						major = (scanRecord[25] & 0xFF) * 0x100 + (scanRecord[26] & 0xFF);
						minor = (scanRecord[27] & 0xFF) * 0x100 + (scanRecord[28] & 0xFF);
					}
					if (uuidstr != null) {
						Log.d("Geoactivator", "Beacon: " + uuidstr + " " + major + ":" + minor);
						if (uuidstr.equals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6")) {
							// Recognised beacon; no action is taken on it.
						}
					}
				}
			};
			// The scan runs until cleanup but never calls activate, so beacons do not affect the
			// result.
			bluetoothAdapter.startLeScan(scanCallback);
			return true;

		} else {
			Log.w("Geoactivator", "Bluetooth not enabled");
			bluetoothAdapter = null;
			bluetoothManager = null;
			return false;
		}

	}

	/**
	 * Every caller runs this on the UI thread after the callback. Each step nulls what it
	 * released, so a repeated call finds nothing to stop.
	 */
	private void cleanup()
	{
		if (timeoutHandler != null && timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		timeoutHandler = null;
		timeoutRunnable = null;

		if (locationClient != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}
		locationClient = null;

		if (bluetoothAdapter != null) {
			// startBleScan, and with it a non-null adapter, only happens on API 18 or later, the
			// same level stopLeScan needs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				stopBleScan();
			}
			bluetoothAdapter = null;
			bluetoothManager = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void stopBleScan()
	{
		bluetoothAdapter.stopLeScan(scanCallback);
	}

	/**
	 *
	 * @param act Activity context.
	 * @param timeoutMillis Timeout in milliseconds.
	 * @param maxAccuracy Maximum acceptable accuracy in meters.
	 * @param callback The callback the receives notification and status.
	 */
	void start(Activity act, int timeoutMillis, double maxAccuracy, BoolCallback callback)
	{
		this.callback = callback;
		activity = act;
		this.maxAccuracy = maxAccuracy;

		// Everything below waits for the service points to load. With none, the result is false at
		// once, before any sensor or timeout is set up.
		ScanSession.getInstance().loadServicePoints(new ServicePointCallback() {
            @SuppressLint("MissingPermission")
			@Override
			public void onLoaded() {
				if (ScanSession.getInstance().servicePoints.size() < 1) {
                    activate(false, null);
                    return;
                }

				// Without location permission no fixes arrive, and since beacons are only logged,
				// only the timeout can end the search.
				if (MeescanApplication.instance.hasLocationPermission(activity)) {
                    Log.d("Geoactivator", "Initiating geoactivation");

                    locationClient = LocationServices.getFusedLocationProviderClient(activity);

                    // High accuracy, a 100 ms interval with updates at most 10 ms apart, and at
                    // most 100 ms of batching, so fixes are delivered almost at once.
                    LocationRequest request = LocationRequest.create();
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(100);
                    request.setFastestInterval(10);
                    request.setMaxWaitTime(100);

                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            onLocationChanged(location);
                        }
                    };

                    // The last known fix is requested only when the provider reports a location as
                    // available. It takes the same onLocationChanged path, and its listener is
                    // tied to the activity's lifecycle.
                    locationClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess(LocationAvailability locationAvailability) {
                            if (locationAvailability.isLocationAvailable()) {
                                Log.d("Geoactivator", "Location should be avaiable...");
                                locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        Log.d("Geoactivator", "Most recent location retrieved");
                                        onLocationChanged(location);
                                    }
                                });
                            }
                        }
                    });

                    locationClient.requestLocationUpdates(request, locationCallback, null);
                }

				if (MeescanApplication.instance.hasBluetoothScanPermission(activity)) {
                    Log.w("Geoactivator", "Starting scan for BLE beacons");
                    String errmsg = null;
                    if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            startBleScan();
                        } else {
                            errmsg = "Bluetooth LE requires API 18";
                        }
                    } else {
                        errmsg = "Bluetooth LE not available";
                    }
                    if (errmsg != null) {
                        Log.w("Geoactivator", errmsg);
                    }
                }

                // new Handler() binds to the looper of the thread running onLoaded. The timeout is
                // posted even when neither location nor BLE started, so activate is reached no
                // later than timeoutMillis after loading.
                timeoutHandler = new Handler();
                timeoutRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("Geoactivator", "Timeout");
                        activate(false, null);
                    }
                };

                timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
			}
        });
	}

	// LocationListener interface.

	@Override
	public void onLocationChanged(Location location) {
        // Fused updates and the last known fix both arrive here, and null fixes are dropped; the
        // other LocationListener methods are empty.
        if (location != null) {
            handleLocation(location);
        }
    }

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}
}
