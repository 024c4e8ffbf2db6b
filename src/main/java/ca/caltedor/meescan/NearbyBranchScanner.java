/*
 * Guesses which library branch the device is at and reports through a LookupCallback whether the
 * lookup failed and which branch code it found. start clears each branch's fix fields. When the
 * session allows location, it requests fused updates and the last known fix, starts a BLE scan and
 * arms a 60-second timeout. Each fix goes to evaluate, which stores distance and accuracy on the
 * shared session branches, sorts them by distance and counts the matches; decide turns the counts
 * into a result. A beacon naming a branch reports it directly, and finish lets only the first
 * result through before cleanup stops everything.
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

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Collections;
import java.util.Comparator;

class NearbyBranchScanner implements LocationListener
{
	private Activity activity;
	private LookupCallback callback;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	private Handler timeoutHandler = null;
	private Runnable timeoutRunnable = null;
	/**
	 * Time of the first update in this run, or 0 while no window is open; a last known fix that is
	 * not a single match resets it to 0.
	 */
	private long firstMatchTime;
	/**
	 * How long after the first update evaluate keeps waiting when the fix is anything other than
	 * one exact match with no overlap.
	 */
	private long windowMillis;

    // BLE scanning.
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothAdapter.LeScanCallback scanCallback = null;

    /**
     * Set once by finish and never cleared by start, so each instance reports at most once.
     */
    private boolean finished = false;

    /**
     * Counts from the latest evaluate call; decide reads them, so the timeout judges only the most
     * recent fix.
     */
    private int exactCount = 0;
    private int overlapCount = 0;
    /** The code of the latest branch counted, which decide reports when it is the only one. */
    private String candidate;

	// Measures the distance to each branch, sorts the branches by distance and counts
	// those whose radius surely (exact) or possibly (overlap) contains the location.
    private void evaluate(Location location, boolean complete)
	{
		// For each branch, fixDistance holds the distance to the fix and fixAccuracy holds the
		// accuracy; both are null when unknown.
		MeescanApplication.instance.setLocation(location);
		Location branchLocation = new Location("internal");
        exactCount = 0;
        overlapCount = 0;
		for (LibraryInfo branch : ScanSession.getInstance().branches) {
			// A branch is measured only when it has a positive radius and coordinates other than
			// 0,0; any other branch stays null and is skipped by the counting loop.
			if (branch.radius > 0.0 && (branch.latitude != 0 || branch.longitude != 0)) {
				branchLocation.setLatitude(branch.latitude);
				branchLocation.setLongitude(branch.longitude);
				branch.fixDistance = (double)location.distanceTo(branchLocation);
                // A fix without accuracy counts as 0 meters, which makes every in-range branch an
                // exact match.
                branch.fixAccuracy = location.hasAccuracy() ? (double)location.getAccuracy() : 0.0;
			} else {
				branch.fixDistance = null;  // null means don't know.
                branch.fixAccuracy = null;
            }
		}
		// The sort reorders the session's own list, so other readers see it nearest first.
		// Unmeasured branches go last because they compare as Double.MAX_VALUE.
		Collections.sort(ScanSession.getInstance().branches, new Comparator<LibraryInfo>() {
            @Override
            public int compare(LibraryInfo lhs, LibraryInfo rhs) {
				double  lhsDistance, rhsDistance;

				lhsDistance = lhs.fixDistance != null ? (double)lhs.fixDistance : Double.MAX_VALUE;
				rhsDistance = rhs.fixDistance != null ? (double)rhs.fixDistance : Double.MAX_VALUE;

				return lhsDistance < rhsDistance ? -1 : lhsDistance > rhsDistance ? 1 : 0;
            }
        });

        for (LibraryInfo branch : ScanSession.getInstance().branches) {
            if (branch.fixDistance == null || branch.radius <= 0.0 || branch.fixAccuracy == null) continue;
            // A nearer branch can be out of reach while a farther one with a wider radius is not.
            if (branch.fixDistance > branch.radius + branch.fixAccuracy) continue;
            // Because the list is sorted nearest first, candidate ends as the farthest counted
            // branch, and it keeps its earlier value when no branch is counted.
            candidate = branch.code;
            // Example: radius 100, accuracy 30: distance 60 is exact, 80 is overlap, 140 is out of
            // reach.
            if (branch.fixDistance + branch.fixAccuracy > branch.radius) {
                ++overlapCount;
                continue;
            }
            ++exactCount;
        }

		if (complete) {
            // A last known location only decides when it matches exactly one branch.
		    if (exactCount + overlapCount != 1) {
		        // Reset the waiting window.
                firstMatchTime = 0;
                return;
            }
        } else {
            // The window opens at the first update, whether or not that update matched anything.
            long currentTime = System.currentTimeMillis();

            // Remember when the waiting window started.
            if (firstMatchTime == 0) firstMatchTime = currentTime;

            // Unless there is a single exact match, wait until the window has passed.
            if (exactCount != 1 || overlapCount != 0) {
                // Example with windowMillis 3000: a fix 2500 ms after the window opened with two
                // overlaps returns and waits. One at 3100 ms goes on to decide, which reports
                // failure for two branches.
                long dt = currentTime - firstMatchTime;
                if (dt <= windowMillis)
                    return;
            }
        }
        // Reached for a single match from the last known fix, a single exact match from updates,
        // or any result once the window has passed.
        decide();
	}

    private void decide()
    {
        // Reports the branch when exactly one candidate remains.
        String guess = null;
        // One counted branch gives no failure and its code, none gives no failure and a null
        // guess, and two or more give failure with a null guess.
        Boolean failed = true;
        if (exactCount + overlapCount == 1) {
            failed = false;
            guess = candidate;
        } else if (exactCount + overlapCount == 0) {
            failed = false;
        }
        finish(failed, guess);
    }

	/**
	 * Synchronized because the BLE callback, the location callbacks and the timeout can race; the
	 * callback and cleanup then run together on the UI thread.
	 */
	private synchronized void finish(final Boolean failed, final String guess)
	{
		if (!finished) {
			finished = true;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(failed, guess);
                    NearbyBranchScanner.this.cleanup();
                }
            });
		}
	}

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
					// The header test and UUID layout match GeoactivationManager's parsing. major
					// is read big-endian from bytes 25 and 26; for example, 0x00 and 0x07 give 7.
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
						major = (scanRecord[25] & 0xFF) * 0x100 + (scanRecord[26] & 0xFF);
						// The minor bytes are read but not used.
						byte minorHigh = scanRecord[27];
						byte minorLow = scanRecord[28];
					}
					// Only a beacon whose UUID equals the session's beaconUuid is matched against
					// the branches; any other record is ignored.
					if (uuidstr != null && uuidstr.equals(ScanSession.getInstance().beaconUuid)) {
						// It's ours!  Find the location.
						for (LibraryInfo branch : ScanSession.getInstance().branches) {
							// A beacon whose major equals a branch's beacon id names that branch,
							// and it wins over location.
							if (branch.beaconId == major) {
							    // Several branches may share this beacon id, but only the first
							    // finish call reports, so the first branch in list order wins.
							    finish(false, branch.code);
                            }
                        }
					}
				}
			};
			bluetoothAdapter.startLeScan(scanCallback);
			return true;

		} else {
			bluetoothAdapter = null;
			bluetoothManager = null;
			return false;
		}
	}

	/**
	 * Cancels the timeout, stops updates, and stops the scan on API 18 and above, nulling each
	 * field so a repeated call is harmless.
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
	 * @param act Activity context.
     * @param windowMillis Time in milliseconds to wait for another neighbour when one is available.
	 * @param callback The callback the receives notification and status.
	 */
	@SuppressLint("MissingPermission")
	void start(Activity act, int windowMillis, LookupCallback callback)
	{
		this.callback = callback;
		activity = act;

        // Clearing leaves no distance from an earlier run on the shared branches if no fix arrives
        // this time.
        for (LibraryInfo branch : ScanSession.getInstance().branches) {
            branch.fixDistance = null;
            branch.fixAccuracy = null;
        }
		exactCount = 0;
        overlapCount = 0;
        firstMatchTime = 0;
        this.windowMillis = windowMillis;

        // With location disabled for the session, the result is no failure and no guess, before
        // any sensor or timeout starts.
        if (!ScanSession.getInstance().enableLocation) {
            finish(false, null);
            return;
        }

        // Without location permission, only a beacon or the timeout can produce a result; the
        // timeout then sees zero counts and reports no failure and no guess.
        if (MeescanApplication.instance.hasLocationPermission(activity)) {
            locationClient = LocationServices.getFusedLocationProviderClient(activity);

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

            locationClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(LocationAvailability locationAvailability) {
                    if (locationAvailability.isLocationAvailable()) {
                        // The last known fix is evaluated as complete, so it decides only when it
                        // matches exactly one branch; otherwise the updates take over.
                        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    evaluate(location, true);
                                }
                            }
                        });
                    }
                }
            });

            locationClient.requestLocationUpdates(request, locationCallback, null);
        }

        if (MeescanApplication.instance.hasBluetoothScanPermission(activity)) {
            // BLE needs both the system feature and API 18; without either, the scan is skipped.
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startBleScan();
                }
            }
        }

        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                decide();
            }
        };

        // After 60 seconds, decide reports from the counts of the latest fix, however many
        // branches matched.
        timeoutHandler.postDelayed(timeoutRunnable, 60000);
	}

	// LocationListener interface.

	@Override
	public void onLocationChanged(Location location) {
        // Fused updates arrive here as incomplete fixes; the other LocationListener methods are
        // empty.
        if (location != null) {
            evaluate(location, false);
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
