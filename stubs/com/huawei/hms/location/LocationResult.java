/*
 * Stand-in for HMS Core's location result (not served by Maven Central).
 */
package com.huawei.hms.location;

import android.location.Location;

public class LocationResult {
    private final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
