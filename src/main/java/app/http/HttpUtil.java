package app.http;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.errors.DeviceException;
import app.errors.TransportException;

import ed.a0_2;
import ed.b0_2;
import ed.s_2;
import ed.u_2;
import ed.w_2;
import ed.z_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Http client utility class.
 * based on okhttp.
 */
public final class HttpUtil {
    /**
     * One client serves every request; its three timeouts are 10, 10 and 15 seconds.
     */
    private static w_2 httpClient = new w_2.b_2()
            .m(10L, TimeUnit.SECONDS)
            .p(10L, TimeUnit.SECONDS)
            .g(15L, TimeUnit.SECONDS)
            .d();
    private static final u_2 jsonMediaType = u_2.d("application/json; charset=utf-8");

    public static String postJson(String url, String json) throws TransportException, DeviceException {
        // A url that s_2.r rejects fails fast, before any request is built.
        if (s_2.r(url) == null) {
            throw new TransportException("not valid url");
        }
        z_2 request = new z_2.a_2()
                .n(url)
                .h(a0_2.create(jsonMediaType, json))
                .b();
        b0_2 response;
        try {
            // Network failures surface as TransportException; failures reading the body below
            // surface as DeviceException.
            response = FirebasePerfOkHttpClient.execute(httpClient.s(request));
        } catch (IOException e) {
            throw new TransportException(e.getMessage());
        }

        try {
            // A response that fails p() yields an empty string, not an exception.
            return response.p() ? response.a().q() : "";
        } catch (IOException e) {
            throw new DeviceException(e.getMessage());
        }
    }

    /**
     * Returns 0 for a null or rejected url, any exception, or a response failing p(), so 0 cannot
     * tell failure from an empty body.
     */
    public static long fetchContentLength(String url) {
        if (url == null || s_2.r(url) == null) {
            return 0;
        }
        z_2 request = new z_2.a_2()
                .n(url)
                .b();

        b0_2 response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.s(request));
            return response.p() ? response.a().f() : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            // The response is closed on every path, including after an exception.
            if (response != null) {
                response.close();
            }
        }
    }

    public static String fetchString(String url) throws IOException {
        // IOException propagates to the caller, unlike in fetchContentLength.
        if (s_2.r(url) == null) {
            return "";
        }
        z_2 request = new z_2.a_2()
                .n(url)
                .b();
        b0_2 response = FirebasePerfOkHttpClient.execute(httpClient.s(request));
        return response.p() ? response.a().q() : "";
    }

    public static byte[] fetchBytes(String url) throws IOException {
        if (s_2.r(url) == null) {
            return null;
        }
        z_2 request = new z_2.a_2()
                .n(url)
                .b();
        b0_2 response = FirebasePerfOkHttpClient.execute(httpClient.s(request));
        return response.p() ? response.a().c() : null;
    }

    /**
     * The returned stream stays open; the caller must close it.
     */
    public static InputStream openStream(String url) throws IOException {
        if (s_2.r(url) == null) {
            return null;
        }
        z_2 request = new z_2.a_2()
                .n(url)
                .b();

        b0_2 response = FirebasePerfOkHttpClient.execute(httpClient.s(request));
        return response.p() ? response.a().a() : null;
    }

}
