package app.config;

import ed.r_2;

public class AppKeys {
    public final static r_2 CREDENTIALS = r_2.i(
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
