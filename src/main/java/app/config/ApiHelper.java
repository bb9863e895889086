package app.config;

import android.os.Parcel;

import ed.w_2;

public class ApiHelper {

    private static final w_2 jsonCodec = new w_2();
    public static Parcel parcel = Parcel.obtain();

    public static String buildUrl(String endpoint){
        return "https://api.appinchinaservices.com" + endpoint;
    }

    public static w_2 getJsonCodec() {
        return jsonCodec;
    }


}
