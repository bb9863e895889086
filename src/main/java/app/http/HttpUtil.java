/*
 * Static request helpers over one shared OkHttpClient (10 s connect and read, 15 s write), each
 * call executed through FirebasePerfOkHttpClient. Every method first checks the url with
 * HttpUrl.parse. Apart from postJson, a bad url or an unsuccessful status comes back as "", null
 * or 0 rather than an exception. Helpers that read the whole body close the response themselves;
 * openStream instead leaves the body stream open for its caller, such as FrameReader, to close.
 */
package app.http;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.errors.DeviceException;
import app.errors.TransportException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Http client utility class.
 * based on okhttp.
 */
public final class HttpUtil {
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .build();
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    public static String postJson(String url, String json) throws TransportException, DeviceException {
        // A url that HttpUrl.parse rejects fails fast, before any request is built.
        if (HttpUrl.parse(url) == null) {
            throw new TransportException("not valid url");
        }
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonMediaType, json))
                .build();
        Response response;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        } catch (IOException e) {
            // Connection and network failures are reported as TransportException, carrying only
            // the message.
            throw new TransportException(e.getMessage());
        }

        try {
            // A response that is not successful yields an empty string, not an exception.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (IOException e) {
            // A failure while reading the body becomes DeviceException instead, so callers can
            // tell it apart from a network failure.
            throw new DeviceException(e.getMessage());
        } finally {
            // Runs on both paths, so the connection is released even when reading the body throws.
            response.close();
        }
    }

    /**
     * Returns 0 for a null or rejected url, any exception, or a failed response, so 0 cannot
     * tell failure from an empty body.
     */
    public static long fetchContentLength(String url) {
        if (url == null || HttpUrl.parse(url) == null) {
            return 0;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            // OkHttp reports -1 when the server sends no length, so a successful response may
            // still yield -1.
            return response.isSuccessful() ? response.body().contentLength() : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public static String fetchString(String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return "";
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response once the body is read, while an IOException from
        // the call still propagates.
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request))) {
            return response.isSuccessful() ? response.body().string() : "";
        }
    }

    public static byte[] fetchBytes(String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request))) {
            return response.isSuccessful() ? response.body().bytes() : null;
        }
    }

    public static InputStream openStream(String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        // An unsuccessful response is closed here, because no caller receives it to close.
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        // The response stays open; closing the returned stream is what releases it.
        return response.body().byteStream();
    }

}
