package app.config;

import android.os.Parcel;

import okhttp3.OkHttpClient;

public class ApiHelper {

    private static final OkHttpClient jsonCodec = new OkHttpClient();
    public static Parcel parcel = Parcel.obtain();

    public static String buildUrl(String endpoint){
        return "https://api.appinchinaservices.com" + endpoint;
    }

    public static OkHttpClient getJsonCodec() {
        return jsonCodec;
    }


}
