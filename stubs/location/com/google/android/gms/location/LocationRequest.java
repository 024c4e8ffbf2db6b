// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: a request's settings. Every request is served by all enabled
// providers, so at high accuracy; only the interval reaches the platform, which has no knob for
// the fastest interval or the maximum wait, so those are accepted and not used.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * Negative intervals are kept here; Play services throws instead.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
