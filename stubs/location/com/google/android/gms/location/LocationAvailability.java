// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: whether an enabled provider holds a fix.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
