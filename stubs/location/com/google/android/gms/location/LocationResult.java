// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: one delivered fix.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    /**
     * One fix only, where Play services keeps a list.
     */
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
