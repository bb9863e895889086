/*
 * Stand-in for the Mapbox Maps SDK's entry point (com.mapbox.mapboxsdk.Mapbox): Maven Central
 * serves the SDK's AAR but not its accounts module (mapbox-android-accounts), without which
 * getInstance cannot run. It only keeps the one instance; the location engine LocationService
 * uses is the real one (com.mapbox.mapboxsdk:mapbox-android-core).
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }
}
