// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: fixes come from whichever of the GPS, network and fused providers are
// enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The newest fix of the enabled providers (the earlier provider on a tie), or null.
    private Location best() {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location l = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(best());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    // Available when an enabled provider holds a fix.
    public Task<LocationAvailability> getLocationAvailability() {
        try {
            return Tasks.forResult(new LocationAvailability(best() != null));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    // Listens on every provider enabled now, at the request's interval; a null looper delivers on
    // the calling thread's looper. A repeated callback keeps its listener, re-registered.
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = listeners.computeIfAbsent(callback,
                c -> location -> c.onLocationResult(new LocationResult(location)));
        try {
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    // Only the request's interval is passed on, with no minimum distance. The real
                    // fused provider also applies the request's priority and smallest
                    // displacement.
                    manager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
                }
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Returns nothing here. Play services' removeLocationUpdates returns a Task<Void>.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
