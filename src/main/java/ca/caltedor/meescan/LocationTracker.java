/*
 * Feeds the device's position to MeescanApplication through the fused location provider. Each
 * non-null fix, whether from high-accuracy updates or from the last known location read at start,
 * goes to setLocation. startLocationUpdates and stopLocationUpdates work as a pair, and
 * fusedClient and the registered callback are the state held between them.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationTracker {

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;

    /**
     * Null fixes, which getLastLocation can return, are dropped so the stored location is kept.
     */
    private void handleLocation(Location location) {
        if (location != null) {
            MeescanApplication.instance.setLocation(location);
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(final Activity activity) {
        // fusedClient doubles as the running flag, so a repeated start is ignored until
        // stopLocationUpdates clears it.
        if (fusedClient != null) return;
        // Without location permission nothing starts and fusedClient stays null, so a later call
        // can try again.
        if (MeescanApplication.instance.hasLocationPermission(activity)) {
            fusedClient = LocationServices.getFusedLocationProviderClient(activity);
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix every 1000 ms, accepting them as often as every 500 ms.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            // Seeds the last known fix first, so a location is set before the first update
            // arrives, unless the updates have been stopped by then.
            Task<LocationAvailability> task = fusedClient.getLocationAvailability();
            task.addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(LocationAvailability locationAvailability) {
                    if (fusedClient != null && locationAvailability.isLocationAvailable()) {
                        // Registered with the activity, so this listener is removed when the
                        // activity stops.
                        fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                handleLocation(location);
                            }
                        });
                    }
                }
            });
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    handleLocation(location);
                }
            };
            // A null Looper makes the callback run on the calling thread's Looper.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }
    /**
     * Does nothing when not started; clearing fusedClient lets the next start register again.
     */
    public void stopLocationUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient = null;
        }
    }
}
