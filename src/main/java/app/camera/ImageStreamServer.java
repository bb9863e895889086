/*
 * NanoHTTPD server that exposes camera objects over HTTP GET, picking the object handle from a
 * "handle" query parameter or from the path. Video objects are served as byte ranges read from the
 * camera, at most 512 KiB per response. Anything else is fetched as a bitmap and re-encoded as
 * JPEG at the quality stored in shared preferences. Camera reads complete through a callback:
 * servePartial blocks on lock until onDataReceived stores the bytes in currentStream and
 * contentLength and notifies it. Non-GET requests and any failure in serve yield a null response.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.solnevia.BufferAccessor;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class ImageStreamServer extends NanoHTTPD {
    /**
     * Monitor shared by servePartial, which waits on it, and onDataReceived, which notifies it.
     */
    private final Object lock = new Object();
    private CameraSession camera;
    /**
     * Written by onDataReceived and read by servePartial after it wakes. Cleared to null once the
     * response is built.
     */
    private ByteArrayInputStream currentStream;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Number of bytes actually delivered by the last read. This is used for Content-Length and
     * Content-Range instead of the requested size.
     */
    private int contentLength;

    public ImageStreamServer(Context context, CameraSession camera, String localAddress, int port) {
        super(localAddress, port);
        this.context = context;
        this.camera = camera;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private Response createJpegResponse(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Falls back to quality 85 when the preference is unset. Bitmap.compress expects 0 to 100.
        int level = prefs.getInt("prefJpegQualityInt", 85);
        Log.d("GridActivity", level + "");

        // Returns null when there is no image or encoding fails, and serve passes that null
        // straight back.
        if (image == null || !image.compress(Bitmap.CompressFormat.JPEG, level, stream))
            return null;

        // The whole encoded JPEG is buffered in memory before being sent chunked.
        return newChunkedResponse(Response.Status.OK, "image/jpg", new ByteArrayInputStream(stream.toByteArray()));
    }

    private Response createStreamResponse(Response.Status status, String mimeType, String title, InputStream message) {
        Response res = newChunkedResponse(status, mimeType, message);

        res.addHeader("Accept-Ranges", "bytes");
        // Inline disposition with an unquoted name, unlike the quoted attachment form used for
        // errors.
        res.addHeader("Content-Disposition", "inline; filename=" + title);

        return res;
    }

    private Response createAttachmentResponse(Response.Status status, String mimeType, String title,
            String message) {
        Response res = newFixedLengthResponse(status, mimeType, message);

        res.addHeader("Accept-Ranges", "bytes");
        res.addHeader("Content-Disposition", "attachment; filename=\"" + title + "\"");

        return res;
    }

    /**
     * Runs on the thread that delivers camera data. The fields are set before notify, so the woken
     * request thread sees the new bytes. If data is null, the exception is caught and the waiter
     * is still notified.
     */
    private void onDataReceived(byte[] data) {
        try {
            currentStream = new ByteArrayInputStream(data);
            contentLength = data.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Synchronized on the server, so only one partial read is in flight at a time and the shared
     * stream fields are not overwritten by a concurrent request.
     */
    private synchronized Response servePartial(Map<String, String> headers, int handle, long fileLen, String mimeType, String title) {
        Log.d("NanoHttpd", "servePartObject: " + handle);
        Response res = null;
        try {

            // Change return code and add Content-Range header when skipping is
            // requested
            String etag = BufferAccessor.formatInt(handle);
            // The ETag is the formatted handle, so every range of one object carries the same tag.
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");

            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    // Only "start-end" with a non-empty start is parsed. For "bytes=100-",
                    // startFrom becomes 100 before the empty end throws, leaving endAt at -1
                    // (open-ended). For "bytes=-500", minus is 0, so the request is treated as
                    // starting at 0.
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // A start at or past the end yields 416 with "bytes 0-0/fileLen" and no body.
            if (startFrom >= fileLen) {
                res = createAttachmentResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain",
                        title, "");
                res.addHeader("Content-Range", "bytes " + 0 + "-" + 0 + "/" + fileLen);
                res.addHeader("ETag", etag);
            } else {
                // An open-ended or oversized end is clamped to the last byte, fileLen - 1.
                if (endAt < 0 || endAt >= fileLen)
                    endAt = fileLen - 1;

                // Example: fileLen 2,000,000 and "bytes=100-" give endAt 1,999,999 and newLen
                // 1,999,900. That is then capped to 524,288, so the client must request the
                // following range itself.
                long newLen = endAt - startFrom + 1;
                if (newLen < 0)
                    newLen = 0;

                final int CHUNK_SIZE = 512 * 1024;
                if (newLen > CHUNK_SIZE)
                    newLen = CHUNK_SIZE;

                Log.d("NanoHttpd", startFrom + "");

                // Reset so a length from a previous read cannot leak into this response.
                contentLength = 0;
                // The result arrives through the callback, and this thread blocks on lock until
                // onDataReceived notifies it; the request is made holding the lock, so that the
                // notification cannot come before the wait.
                synchronized (lock) {
                    // newLen is at most 524,288 here, so the int cast keeps its value.
                    camera.readObjectPart(handle, startFrom, (int) newLen, data -> ImageStreamServer.this.onDataReceived(data));
                    lock.wait();
                }

                res = createStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, title, currentStream);
                res.addHeader("Content-Length", contentLength + "");
                // The end is computed from the bytes actually received. A read of 524,288 bytes
                // from offset 100 gives "bytes 100-524387/2000000".
                res.addHeader("Content-Range", "bytes " + startFrom + "-" + (startFrom + contentLength - 1) + "/"
                        + fileLen);
                res.addHeader("ETag", etag);

                // Closing a ByteArrayInputStream has no effect, so the response can still read
                // from the stream it was given.
                currentStream.close();
                currentStream = null;
            }
        } catch (Exception ioe) {
            // Any failure, including an interrupted wait, becomes a 403 plain-text reply.
            res = createAttachmentResponse(Response.Status.FORBIDDEN, "text/plain", title,
                    "FORBIDDEN: Reading file failed.");
        }

        return (res);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers,
            Map<String, String> parms, Map<String, String> files) {
        if (method.equals(Method.GET)) {
            // Strips the leading slash so "/123" parses as handle 123. A non-numeric path throws
            // and ends in a null response.
            if (uri.startsWith("/"))
                uri = uri.substring(1);

            try {
                // The query parameter takes precedence over the path when both are present.
                int handle = parms.containsKey("handle") ? Integer.parseInt(parms.get("handle")) :
                        Integer.valueOf(uri);
                if (camera.isVideo(handle)) {
                    ObjectInfo obj = camera.getObjectInfo(handle);
                    long fileLen = obj.getSize();
                    String title = obj.getFileName();
                    String mimeType = null;
                    int dot = title.indexOf('.');

                    if (dot >= 0)
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(title.substring(dot + 1));

                    if (mimeType == null)
                        mimeType = "video/*";

                    return servePartial(headers, handle, fileLen, mimeType,
                            title);
                } else {
                    // Non-video objects are returned as a whole re-encoded JPEG, with no range
                    // support.
                    Bitmap image = camera.getLargeBitmap(handle);

                    if (image != null)
                        return createJpegResponse(image);
                }

            } catch (Exception ignored) {
            }
        }

        // Reached for non-GET methods, for a null bitmap, and when any step above threw.
        return null;
    }
}
