/*
 * Stand-in for HMS Core's location callback (not served by Maven Central).
 */
package com.huawei.hms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
