/*
 * Stand-in for HMS Core's fused location client (not served by Maven Central): the services are
 * absent, so every request ends in a failed task and no location ever comes.
 */
package com.huawei.hms.location;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    private static <T> Task<T> absent() {
        return new Task<>(null, new IllegalStateException("Huawei Mobile Services are missing"));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return absent();
    }

    public Task<Location> getLastLocation() {
        return absent();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return absent();
    }
}
