/*
 * Holds process-wide static credentials: two fixed headers built from alternating name and value
 * arguments, plus a session id and access token that stay null until their setters run and are
 * shared by every caller.
 */
package app.config;

import okhttp3.Headers;

public class AppKeys {
    public final static Headers CREDENTIALS = Headers.of(
            "APP_ID", "YOUR_APP_ID",
            "APP_SECRET", "YOUR_APP_SECRET"
    );

    public static String getSessionId() {
        return sessionId;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setSessionId(String sessionId) {
        AppKeys.sessionId = sessionId;
    }

    public static void setAccessToken(String accessToken) {
        AppKeys.accessToken = accessToken;
    }

    private static String sessionId;
    private static String accessToken;
}
