/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (firebase-perf is not served by
 * Maven Central): it hands the call on to OkHttp and measures nothing.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
