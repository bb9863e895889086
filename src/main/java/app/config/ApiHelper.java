package app.config;

import android.os.Parcel;

import okhttp3.OkHttpClient;

public class ApiHelper {

    private static final OkHttpClient jsonCodec = new OkHttpClient();
    public static Parcel parcel = Parcel.obtain();

    /**
     * The shop back end's address is the setting prefShopUrl, by default the shop's own host.
     */
    public static String buildUrl(String endpoint){
        String host = PrefsStore.getPreference("prefShopUrl");
        return (host != null ? host : "https://api.appinchinaservices.com") + endpoint;
    }

    public static OkHttpClient getJsonCodec() {
        return jsonCodec;
    }


}
