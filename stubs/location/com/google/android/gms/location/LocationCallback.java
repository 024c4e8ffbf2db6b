// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: receives each fix the client's updates deliver.
package com.google.android.gms.location;

/**
 * Lacks onLocationAvailability, which Play services' callback has.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
