/*
 * Talks to a camera's HTTP web API. Each RPC method builds a JSON request with method, params, id
 * and version fields, finds the base URL in the HttpCameraDevice directory through getServiceUrl,
 * and posts it with HttpUtil.postJson. It then parses the reply, passes it to checkError, and
 * copies the result array into app objects such as MediaFile, CameraSettings, PairList,
 * NamedValues or ModeSettings. All requests share one id counter, and getEvent also reads the
 * version string set by setApiVersion. A camera error reply becomes CameraErrorException, and any
 * JSONException raised while building, parsing or reading becomes DeviceException.
 */
package app.camera.data;

import android.util.Log;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;
import app.http.HttpUtil;
import app.logging.Logger;

// Camera API HTTP client
public class CameraApiClient {
    /**
     * Tag for the android.util.Log warnings that checkError writes when a reply carries an error.
     */
    private final static String TAG = "g";

    /**
     * The directory is searched by getServiceUrl on every request instead of being cached, so each
     * call resolves its "camera" or "avContent" base URL afresh.
     */
    private HttpCameraDevice serviceDirectory;
    /**
     * Read only by getEvent as its version field and changed only by setApiVersion. Every other
     * request writes its own literal version, such as "1.0", "1.1", "1.2" or "1.3".
     */
    private String apiVersion = "1.0";

    /**
     * Keeps the directory for later URL lookups. No request is sent while constructing.
     */
    public CameraApiClient(HttpCameraDevice directory) {
        serviceDirectory = directory;
        // Starting at 1 means the first request carries id 1, the second id 2, and so on.
        requestId = 1;
    }

    /**
     * Post-increment returns the current value and then advances it. With requestId at 5, the call
     * returns 5 and leaves 6 for the next request. An id is used up as soon as a request object is
     * built, even if the post or the parsing fails afterwards.
     */
    private int nextRequestId() {
        return requestId++;
    }

    /**
     * Null-safe. Only the presence of an "error" key counts, and its value is checked later by
     * checkError.
     */
    private static boolean hasError(JSONObject response) {
        return response != null && response.has("error");
    }

    private void logDebug(String msg) {
        Logger.log(msg);
    }

    /**
     * Returns quietly for replies without an error key. Otherwise it expects the value to be an
     * array [code, message], logs it, and always ends by throwing CameraErrorException. Because
     * every RPC method calls this before reading "result", an error reply surfaces as a camera
     * error rather than as a JSON failure on a missing key.
     */
    private void checkError(JSONObject response) throws CameraErrorException, JSONException {
        if (!hasError(response)) {
            return;
        }
        JSONArray error = response.getJSONArray("error");
        // The cast keeps only the low 16 bits of the int. An incoming 65539 would become 3, while
        // 403 and -25135 fit in a short and pass through unchanged.
        short code = (short) error.getInt(0); // JSONArray don't have getShort
        // With a one-element error array, getString(1) throws JSONException. The caller then
        // reports DeviceException, not CameraErrorException.
        String message = error.getString(1);
        Log.w(TAG, "Error:" + code + " " + message);
        // The switch only adds a readable log line for known codes. Control always falls out of it
        // to the throw below, and a code not listed, such as 500, gets only the generic "Error:"
        // line.
        switch (code) {
            case 1:
                Log.w(TAG, "Any");
                break;
            case 403:
                Log.w(TAG, "Forbidden");
                break;
            case 7:
                Log.w(TAG, "Illegal state");
                break;
            case 2:
                Log.w(TAG, "Timeout");
                break;
            case 3:
                Log.w(TAG, "Illegal argument");
                break;
            case 10:
                Log.w(TAG, "No such element");
                break;
            case 11:
                Log.w(TAG, "No such field");
                break;
            case 12:
                Log.w(TAG, "No such method");
                break;
            case 14:
                Log.w(TAG, "Unsupported version");
                break;
            case 15:
                Log.w(TAG, "Unsupported operation");
                break;
            case -25135:
                Log.w(TAG, "Camera Not Ready");
                break;

        }
        // Only the numeric code goes into the exception. The message text from the reply is logged
        // but not carried on.
        throw new CameraErrorException(code);
    }

    /**
     * The counter behind nextRequestId. Java lets a field be declared after the methods that use
     * it; the constructor sets it to 1.
     */
    private int requestId;

    // --- RPC Methods ---

    // Get Content List Information
    public ArrayList<MediaFile> getContentList(String uriBase, int offset, int limit, SimpleDateFormat ftDateTaken) throws TransportException, DeviceException, CameraErrorException {
        // Cap the page size at 100 entries per request.
        final int MAX_LIMIT = 100;

        // A limit of 250 is lowered to 100. Zero or negative limits pass through unchanged, and
        // offset is never checked.
        if (limit > MAX_LIMIT) {
            limit = MAX_LIMIT;
        }

        // Only entries carrying at least one JPEG, RAW or matching movie original are added. The
        // returned size can therefore be smaller than the number of entries the camera sent for
        // the page.
        ArrayList<MediaFile> result = new ArrayList<>();
        try {
            // The params array holds one object naming the parent uri, the start index and the
            // count. It also asks for the flat view and sends sort as an empty string.
            JSONArray params = new JSONArray();
            params.put(new JSONObject()
                    .put("uri", uriBase)   // request with specified parent directory uri.
                    .put("stIdx", offset)     // start index
                    .put("cnt", limit)        // count; number of directory entries to return
                    .put("view", "flat")
                    .put("sort", "")
            );
            // The version here is fixed at "1.3" and does not follow apiVersion.
            JSONObject requestObject = new JSONObject()
                    .put("method", "getContentList")
                    .put("params", params)
                    .put("version", "1.3")
                    .put("id", nextRequestId());
            // Content listing goes to the avContent service. Camera control methods use the camera
            // service instead.
            String url = getServiceUrl("avContent") + "/avContent";

            logDebug("Request:  " + requestObject.toString());
            // Only JSONException is caught in this method, so a TransportException or other
            // declared exception raised by the post passes through unchanged.
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            logDebug("Response: " + responseString);
            JSONObject response = new JSONObject(responseString);

            // Checked before touching "result", so an error reply throws CameraErrorException
            // instead of failing on a missing key.
            checkError(response);

            // The reply nests the entries one level down, as result: [[item, item, ...]]. An empty
            // inner array produces an empty list.
            JSONArray resultObject = response.getJSONArray("result").getJSONArray(0);
            for (int i = 0; i < resultObject.length(); i++) {
                MediaFile media = new MediaFile();
                JSONObject item = resultObject.getJSONObject(i);
                JSONObject content = item.getJSONObject("content");

                // contentKind and thumbnailUrl are required. If either is missing, the
                // JSONException fails the whole page, not just this entry.
                media.tag = item.getString("contentKind");
                media.uploader = content.getString("thumbnailUrl");

                // A kind starting with "movie" marks the entry as a movie. This local flag drives
                // the original-file matching below and is separate from media.isVideo, which comes
                // from isPlayable.
                boolean isVideo = media.tag.startsWith("movie");
                // Still entries must supply both smallUrl and largeUrl. Movie entries skip these
                // reads, so the two fields keep whatever MediaFile starts with.
                if (!isVideo) {
                    media.model = content.getString("smallUrl");
                    media.camera = content.getString("largeUrl");
                }

                String uri = null;
                try {
                    // Decodes percent escapes as UTF-8, and a '+' turns into a space. A malformed
                    // escape such as "%zz" makes URLDecoder throw IllegalArgumentException, which
                    // the catch below handles.
                    uri = java.net.URLDecoder.decode(item.getString("uri"), StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    // Falls back to the raw string. If "uri" is missing altogether, this second
                    // read throws JSONException, which escapes the loop and fails the page.
                    uri = item.getString("uri");
                }

                media.directory = uri;
                media.title = item.getString("title");
                // folderNo is kept as a string. A missing key fails the page, because no per-field
                // default is used here.
                media.note = item.getString("folderNo");
                try {
                    // "0012" parses to 12. A non-numeric value such as "abc" falls back to i, the
                    // position within this page only: the third entry gets 2 whatever offset was
                    // requested. A missing fileNo key is a JSONException, not a
                    // NumberFormatException, so it is not covered by this fallback.
                    media.orientation = Integer.parseInt(item.getString("fileNo"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    media.orientation = i;
                }

                try {
                    // getBoolean throws when isPlayable is missing or is not a boolean, so these
                    // optional flags default to false instead of failing the entry.
                    media.isVideo = item.getBoolean("isPlayable");
                } catch (JSONException e) {
                    media.isVideo = false;
                }

                try {
                    // isBrowsable is stored in locked, defaulting to false on a missing or
                    // non-boolean value.
                    media.locked = item.getBoolean("isBrowsable");
                } catch (JSONException e) {
                    media.locked = false;
                }

                try {
                    // isProtected is stored in favorite, with the same false default.
                    media.favorite = item.getBoolean("isProtected");
                } catch (JSONException e) {
                    media.favorite = false;
                }

                // Every entry must have an "original" array inside content. An entry without one
                // fails the page before the inclusion filter is reached.
                JSONArray originalArray = content.getJSONArray("original");

                for (int j = 0; j < originalArray.length(); j++) {
                    JSONObject original = originalArray.getJSONObject(j);
                    // stillObject is read before the fileName check, so an original lacking
                    // stillObject fails the page even though it would otherwise be skipped.
                    String stillObject = original.getString("stillObject");

                    // Originals without a fileName carry nothing to download and are ignored.
                    if (!original.has("fileName"))
                        continue;

                    // An empty stillObject counts only for movie entries. A movie entry with a
                    // "jpeg" or "raw" original still reaches the later branches. When several
                    // originals of the same kind appear, the last one's file name and URL win.
                    if (stillObject.isEmpty() && isVideo) {
                        media.deleted = true;
                        media.subFileName = original.getString("fileName");
                        media.subFilePath = original.getString("url");
                    } else if ("raw".equals(stillObject)) {
                        media.hidden = true;
                        media.thumbFileName = original.getString("fileName");
                        media.thumbFilePath = original.getString("url");
                    } else if ("jpeg".equals(stillObject)) {
                        media.verified = true;
                        media.mainFileName = original.getString("fileName");
                        media.mainFilePath = original.getString("url");
                    }
                }

                // The three flags double as "has a usable file" markers. An entry with none of
                // them is dropped, and its createdTime is never read.
                if (media.verified || media.hidden || media.deleted) {
                    // The raw createdTime string is kept in ownerId before parsing, so the
                    // original text survives even when parsing fails.
                    media.ownerId = item.getString("createdTime");

                    try {
                        // ftDateTaken must be non-null, because a NullPointerException here is not
                        // caught. The caller's pattern has to match the camera's createdTime text
                        // for the real date to be kept.
                        media.dateTaken = ftDateTaken.parse(media.ownerId);
                    } catch (ParseException e) {
                        // An unparsable timestamp is replaced by the current time, so the entry
                        // stays listed but sorts as if just taken.
                        media.dateTaken = new Date();
                    }

                    result.add(media);
                }
            }
        } catch (JSONException e) {
            // Converts any JSON shape problem into DeviceException. The message falls back to
            // "json error" when the exception has none, and results gathered so far are discarded.
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }

        return result;
    }

    /**
     * Sends the mode string as the only param to the camera service. Success means the reply has
     * no error key; nothing else is read from it.
     */
    public void setCameraFunction(String mode) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "setCameraFunction")
                    .put("params", new JSONArray()
                            .put(mode))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            // The reply must still be valid JSON even though only its error key matters. An empty
            // or non-JSON body becomes DeviceException.
            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Shares the setWhiteBalance RPC with setColorTemperature. This one sends [mode, false, 0],
     * while setColorTemperature sends ["Color Temperature", true, ct].
     */
    public void setWhiteBalanceMode(String whiteBalanceMode) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray()
                    .put(whiteBalanceMode)
                    .put(false)
                    .put(0);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setWhiteBalance")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Asks avContent for the sources of one scheme. The reply is expected as result: [[{source:
     * ...}, ...]], and the source strings are returned in reply order.
     */
    public ArrayList<String> getSourceList(String scheme) throws TransportException, DeviceException, CameraErrorException {
        ArrayList<String> sourceList = new ArrayList<>();

        try {
            // put(0, ...) on a new empty array fills index 0, which here is the same as appending
            // the single {scheme} object.
            JSONObject requestObject = new JSONObject()
                    .put("method", "getSourceList")
                    .put("params", new JSONArray().put(0, new JSONObject().put("scheme", scheme)))
                    .put("version", "1.0")
                    .put("id", nextRequestId());
            // send request to camera service
            String url = getServiceUrl("avContent") + "/avContent";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            // Only the first element of result is read. Each of its entries must have a "source"
            // string, or the whole call fails.
            JSONArray resultList = response.getJSONArray("result");
            JSONArray listArray = resultList.getJSONArray(0);
            for (int i = 0; i < listArray.length(); i++) {
                JSONObject entry = listArray.getJSONObject(i);
                sourceList.add(entry.getString("source"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return sourceList;
    }

    /**
     * Takes no params. The reply is expected as result: [[{scheme: ...}, ...]], and each scheme
     * string is collected in order.
     */
    public ArrayList<String> getSchemeList() throws TransportException, DeviceException, CameraErrorException {
        ArrayList<String> schemeList = new ArrayList<>();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getSchemeList")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("avContent") + "/avContent";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultList = response.getJSONArray("result");
            JSONArray listArray = resultList.getJSONArray(0);
            for (int i = 0; i < listArray.length(); i++) {
                JSONObject entry = listArray.getJSONObject(i);
                schemeList.add(entry.getString("scheme"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return schemeList;
    }

    /**
     * Unlike the list methods, the result array here is flat, and each of its elements is copied
     * in order as a string.
     */
    public ArrayList<String> getApplicationInfo() throws TransportException, DeviceException, CameraErrorException {
        ArrayList<String> result = new ArrayList<>();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getApplicationInfo")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            for (int i = 0; i < resultArray.length(); i++) {
                result.add(resultArray.getString(i));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * Counts everything (target "all", flat view) under the given uri using version "1.2". The
     * value is read from result[0].count.
     */
    public int getContentCount(String uri) throws TransportException, DeviceException, CameraErrorException {
        // The initial 0 is returned only when the camera reports 0. Every failure path throws
        // instead.
        int count = 0;

        try {
            JSONArray params = new JSONArray();
            params.put(0, new JSONObject()
                    .put("uri", uri)
                    .put("target", "all")
                    .put("view", "flat"));

            JSONObject requestObject = new JSONObject()
                    .put("method", "getContentCount")
                    .put("params", params)
                    .put("version", "1.2")
                    .put("id", nextRequestId());
            // send request to camera service
            String url = getServiceUrl("avContent") + "/avContent";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            JSONObject resultObject = resultArray.getJSONObject(0);
            count = resultObject.getInt("count");

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return count;
    }

    /**
     * Sends the long-polling flag as the single param, with apiVersion as the version. Builds a
     * fresh CameraSettings on each call, so anything the reply does not mention keeps
     * CameraSettings' starting values. The result is a positional array whose slots are either
     * objects tagged by "type" or arrays.
     */
    public CameraSettings getEvent(boolean longPollingMode) throws TransportException, DeviceException, CameraErrorException {
        CameraSettings newStatus = new CameraSettings();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getEvent")
                    .put("params", new JSONArray().put(longPollingMode))
                    .put("id", nextRequestId())
                    .put("version", apiVersion);
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
            // Slots are looked up by position. Slots 5 and 10 get dedicated handling, and every
            // other slot is routed by its "type" field.
            JSONArray returnArray = response.getJSONArray("result");

            for (int i = 0; i < returnArray.length(); i++) {
                // Null slots mean the camera has nothing to report for that position, so they are
                // skipped.
                if (returnArray.isNull(i)) continue;
                // Slot 10 lists storage entries, and recordable-image counts from every
                // "storageInformation" entry are added onto imageHeight. For example, 120 and 35
                // on two cards add 155. The continue keeps this array slot out of the object
                // handling below.
                if (i == 10 && !returnArray.isNull(i)) {
                    // recordable images per storage
                    JSONArray infoArray = returnArray.getJSONArray(i);
                    for (int j = 0; j < infoArray.length(); j++) {
                        JSONObject infoObject = infoArray.getJSONObject(j);
                        if ("storageInformation".equals(infoObject.getString("type"))) {
                            newStatus.imageHeight += infoObject.getInt("numberOfRecordableImages");
                        }
                    }
                    continue;
                } else if (i == 5 && !returnArray.isNull(i)) {
                    // takePicture URLs
                    JSONArray eventArray = returnArray.getJSONArray(i);
                    // Slot 5 lists events. URLs from each "takePicture" event are appended to
                    // supportedResolutions, and each event object must carry a "type" string.
                    for (int j = 0; j < eventArray.length(); j++) {
                        JSONObject eventObject = eventArray.getJSONObject(j);
                        if ("takePicture".equals(eventObject.getString("type"))) {
                            JSONArray urlArray = eventObject.getJSONArray("takePictureUrl");
                            for (int k = 0; k < urlArray.length(); k++) {
                                newStatus.supportedResolutions.add(urlArray.getString(k));
                            }
                        }
                    }
                }

                // optJSONObject returns null when the slot holds an array or another non-object,
                // which routes it to the array branch instead of failing.
                JSONObject item = returnArray.optJSONObject(i);
                if (item != null) {
                    logDebug(item.toString());
                    // Each object slot must carry a "type" string. A missing type fails the whole
                    // event call.
                    String type = item.getString("type");
                    if ("availableApiList".equals(type)) {
                        JSONArray names = item.getJSONArray("names");
                        for (int j = 0; j < names.length(); j++) {
                            // The available API names go into supportedSizes in reply order.
                            newStatus.supportedSizes.add(names.getString(j));
                        }
                    } else if ("cameraStatus".equals(type)) {
                        // The camera status text is stored in currentSize.
                        newStatus.currentSize = item.getString("cameraStatus");
                    } else if ("liveviewStatus".equals(type)) {
                        // The liveview status must be a boolean, and it is stored in flashEnabled.
                        newStatus.flashEnabled = item.getBoolean("liveviewStatus");
                    } else if ("cameraFunction".equals(type)) {
                        // The current camera function goes into currentFlashMode, and its
                        // candidates are appended to supportedFlashModes.
                        newStatus.currentFlashMode = item.getString("currentCameraFunction");
                        JSONArray candidates = item.getJSONArray("cameraFunctionCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedFlashModes.add(candidates.getString(j));
                        }
                    } else if ("shutterSpeed".equals(type)) {
                        // The shutter speed and its candidates fill currentWhiteBalance and
                        // supportedWhiteBalances.
                        newStatus.currentWhiteBalance = item.getString("currentShutterSpeed");
                        JSONArray candidates = item.getJSONArray("shutterSpeedCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedWhiteBalances.add(candidates.getString(j));
                        }
                    } else if ("exposureMode".equals(type)) {
                        // The exposure mode and its candidates fill currentIso and supportedIsos.
                        newStatus.currentIso = item.getString("currentExposureMode");
                        JSONArray candidates = item.getJSONArray("exposureModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedIsos.add(candidates.getString(j));
                        }
                    } else if ("fNumber".equals(type)) {
                        // The F-number and its candidates fill currentExposure and
                        // supportedExposures.
                        newStatus.currentExposure = item.getString("currentFNumber");
                        JSONArray candidates = item.getJSONArray("fNumberCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedExposures.add(candidates.getString(j));
                        }
                    } else if ("isoSpeedRate".equals(type)) {
                        // The ISO rate and its candidates fill currentFocusMode and
                        // supportedFocusModes.
                        newStatus.currentFocusMode = item.getString("currentIsoSpeedRate");
                        JSONArray candidates = item.getJSONArray("isoSpeedRateCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedFocusModes.add(candidates.getString(j));
                        }
                    } else if ("focusMode".equals(type)) {
                        // The focus mode and its candidates fill currentColorEffect and
                        // supportedColorEffects.
                        newStatus.currentColorEffect = item.getString("currentFocusMode");
                        JSONArray candidates = item.getJSONArray("focusModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedColorEffects.add(candidates.getString(j));
                        }
                    } else if ("stillQuality".equals(type)) {
                        Logger.log(item);
                        // For still quality, the current value sits under the key "stillQuality"
                        // and the options under "candidate", rather than the current/Candidates
                        // naming used above.
                        newStatus.currentScene = item.getString("stillQuality");
                        JSONArray candidates = item.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedScenes.add(candidates.getString(j));
                        }
                    } else if ("exposureCompensation".equals(type)) {
                        // All four compensation values must be ints. They go to minZoom (current),
                        // maxZoom (max), zoomLevel (min) and brightness (step index).
                        newStatus.minZoom = item.getInt("currentExposureCompensation");
                        newStatus.maxZoom = item.getInt("maxExposureCompensation");
                        newStatus.zoomLevel = item.getInt("minExposureCompensation");
                        newStatus.brightness = item.getInt("stepIndexOfExposureCompensation");
                    } else if ("whiteBalance".equals(type)) {
                        // Acts as a presence check: a whiteBalance item without a boolean
                        // checkAvailability fails the whole call. The mode string is stored in
                        // currentQuality and the color temperature in imageWidth.
                        item.getBoolean("checkAvailability");
                        newStatus.currentQuality = item.getString("currentWhiteBalanceMode");
                        newStatus.imageWidth = item.getInt("currentColorTemperature");
                    } else if ("numberOfShots".equals(type)) {
                        // ignored
                    } else if ("selfTimer".equals(type)) {
                        // Self-timer values are ints: the current one goes to frameRate, and each
                        // candidate must be an int for supportedFrameRates.
                        newStatus.frameRate = item.getInt("currentSelfTimer");
                        JSONArray candidates = item.getJSONArray("selfTimerCandidates");
                        for (int j = 0 ; j < candidates.length(); j++) {
                            newStatus.supportedFrameRates.add(candidates.getInt(j));
                        }
                    } else if ("shootMode".equals(type)) {
                        // The shoot mode and its candidates fill currentRecordingMode and
                        // supportedRecordingModes.
                        newStatus.currentRecordingMode = item.getString("currentShootMode");
                        JSONArray candidates = item.getJSONArray("shootModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedRecordingModes.add(candidates.getString(j));
                        }
                    } else if ("contShootingMode".equals(type)) {
                        // Continuous-shooting mode uses the key "contShootingMode" for the current
                        // value and "candidate" for the options.
                        newStatus.currentMeteringMode = item.getString("contShootingMode");
                        JSONArray candidates = item.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedMeteringModes.add(candidates.getString(j));
                        }
                    } else if ("contShootingSpeed".equals(type)) {
                        // Continuous-shooting speed follows the same key pattern and fills
                        // currentCaptureMode and supportedCaptureModes.
                        newStatus.currentCaptureMode = item.getString("contShootingSpeed");
                        JSONArray candidates = item.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            newStatus.supportedCaptureModes.add(candidates.getString(j));
                        }
                    } else if ("contShooting".equals(type)) {
                        // contShootingUrl is an array of objects, and only each object's
                        // postviewUrl is kept in supportedFormats.
                        JSONArray urls = item.getJSONArray("contShootingUrl");
                        for (int j = 0; j < urls.length(); j++) {
                            JSONObject elem = urls.getJSONObject(j);
                            newStatus.supportedFormats.add(elem.getString("postviewUrl"));
                        }
                    } else if ("sceneSelection".equals(type)) {
                        Logger.log(item);
                    } else if ("colorSetting".equals(type)) {
                        Logger.log(item);
                    } else if ("recordingTime".equals(type)) {
                        int rt = item.getInt("recordingTime");
                        Logger.log("rec time: " + rt);
                    } else if ("zoomInformation".equals(type)) {
                        int zp = item.getInt("zoomPosition");
                        // Any non-negative zoom position sets supportsLiveView. A position of 0
                        // gives true and -1 gives false.
                        newStatus.supportsLiveView = (zp >= 0);
                    } else if ("batteryInfo".equals(type)) {
                        Logger.log(item);
                        // Each battery entry gives a fraction as levelNumer and levelDenom.
                        JSONArray batteryArray = item.getJSONArray("batteryInfo");
                        for (int j = 0; j < batteryArray.length(); j++) {
                            JSONObject batteryObject = batteryArray.getJSONObject(j);
                            int levelNumer = batteryObject.getInt("levelNumer");
                            int levelDenom = batteryObject.getInt("levelDenom");
                            // Entries with a zero or negative part are skipped, which also avoids
                            // dividing by zero.
                            if ((0 < levelNumer) && (0 < levelDenom)) {
                                // The integer percentage is 100 * numerator / denominator, so 3 of
                                // 4 gives 75 and 2 of 3 gives 66. With packs at 75 and 40,
                                // jpegQuality ends as the larger value, compared against whatever
                                // CameraSettings starts with.
                                newStatus.jpegQuality = Math.max(newStatus.jpegQuality, 100 * levelNumer / levelDenom);
                            }
                        }
                    } else {
                        // Unrecognized types are only logged, so new event kinds from the camera
                        // do not break the call.
                        Logger.log("type: " + type);
                        Logger.log("json: " + item);
                    }
                } else {
                    JSONArray array = returnArray.optJSONArray(i);
                    for (int j = 0; array != null && j < array.length(); j++) {
                        item = array.getJSONObject(j);
                        String type = item.getString("type");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        // Returns the filled settings object. A JSON problem anywhere above throws instead, so a
        // partially filled object is never returned.
        return newStatus;
    }

    /**
     * The result array is positional. result[0] is the current {aspect, size} object, and
     * result[1] is the list of available sizes.
     */
    public PairList getAvailableStillSize() throws TransportException, DeviceException, CameraErrorException {
        PairList result = new PairList();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getAvailableStillSize")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            JSONObject currentObject = resultArray.getJSONObject(0);
            // Writes into the Pair object that result.current already holds, so the current size
            // is filled in place rather than by replacing the reference.
            PairList.Pair currentSize = result.current;
            currentSize.key = currentObject.getString("aspect");
            currentSize.value = currentObject.getString("size");

            JSONArray listOfResultsArray = resultArray.getJSONArray(1);
            for (int i = 0; i < listOfResultsArray.length(); i++) {
                JSONObject pairObject = listOfResultsArray.getJSONObject(i);
                String key = pairObject.getString("aspect");
                String value = pairObject.getString("size");
                PairList.Pair item = new PairList.Pair(key, value);
                // Available sizes are appended to history in reply order, and duplicates are kept.
                result.history.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * Reads result[0] only. That object holds the current quality under "stillQuality" and its
     * options under "candidate".
     */
    public NamedValues getAvailableStillQuality() throws TransportException, DeviceException, CameraErrorException {
        NamedValues result = new NamedValues();
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getAvailableStillQuality")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            JSONObject currentObject = resultArray.getJSONObject(0);
            result.label = currentObject.getString("stillQuality");

            JSONArray listOfResultsArray = currentObject.getJSONArray("candidate");
            for (int i = 0; i < listOfResultsArray.length(); i++) {
                result.items.add(listOfResultsArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * result[0] holds the current mode and color temperature, and result[1] lists each mode with
     * its colorTemperatureRange.
     */
    public ModeSettings getAvailableWhiteBalance() throws TransportException, DeviceException, CameraErrorException {
        ModeSettings wb = new ModeSettings();
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getAvailableWhiteBalance")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            JSONObject currentObject = resultArray.getJSONObject(0);
            wb.name = currentObject.getString("whiteBalanceMode");
            // colorTemperature must be present as an int even when the current mode does not use
            // one, or the whole call fails.
            wb.index = currentObject.getInt("colorTemperature");

            JSONArray listOfResultsArray = resultArray.getJSONArray(1);
            for (int i = 0; i < listOfResultsArray.length(); i++) {
                JSONObject optionObject = listOfResultsArray.getJSONObject(i);
                String name = optionObject.getString("whiteBalanceMode");
                // The mode name is added before its range is checked, so modes without a usable
                // range still appear in options.
                wb.options.add(name);

                // optionIndices collects values from every mode's range into one list. Modes
                // sharing the same range therefore contribute duplicate values.
                JSONArray rangeArray = optionObject.getJSONArray("colorTemperatureRange");
                // The range is expected as exactly [max, min, step]. Any other length, including
                // an empty array, adds no values for that mode.
                if (rangeArray.length() != 3) continue;
                int maxCt = rangeArray.getInt(0);
                int minCt = rangeArray.getInt(1);
                int stepCt = rangeArray.getInt(2);
                // A zero or negative step would never move k past maxCt, so such ranges are
                // skipped.
                if (stepCt <= 0) continue;
                // The long counter cannot overflow when maxCt lies near Integer.MAX_VALUE. For
                // example, [9900, 2500, 100] yields 2500, 2600, up to 9900, which is 75 values. If
                // min is above max, the loop adds nothing.
                for (long k = minCt; k <= maxCt; k += stepCt) {
                    wb.optionIndices.add((int) k);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return wb;
    }

    /**
     * apiFamily serves both as the service name to look up and as the last path segment of the
     * URL.
     */
    public HashMap<String, KeyValue> getMethodTypes(String apiFamily) throws TransportException, DeviceException, CameraErrorException {
        HashMap<String, KeyValue> result = new HashMap<String, KeyValue>();
        String serviceUrl = getServiceUrl(apiFamily);

        // An unknown service returns an empty map before any request is built, so no request id is
        // used up.
        if (serviceUrl == null) {
            // if the service name is not available, then return empty list
            return result;
        }

        try {
            // The single empty-string param is sent as-is.
            JSONObject requestObject = new JSONObject()
                    .put("method", "getMethodTypes")
                    .put("params", new JSONArray().put(""))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = serviceUrl + "/" + apiFamily;
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            // Get the array of the array
            JSONArray resultArray = response.getJSONArray("results");
            // Unlike the other replies, this one is read from "results". Each entry is an array of
            // at least four elements: index 0 is taken as the key and index 3 as the value. A
            // repeated key replaces the earlier entry in the map.
            for (int i = 0; i < resultArray.length(); i++) {
                JSONArray item = resultArray.getJSONArray(i);
                KeyValue kv = new KeyValue();
                kv.key = item.getString(0);
                kv.value = item.getString(3);
                result.put(kv.key, kv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * Takes effect from the next getEvent call. The string is sent as given, without validation.
     */
    public void setApiVersion(String version) {
        apiVersion = version;
    }

    /**
     * Same reply shape as getAvailableStillQuality. result[0] holds the current value under
     * "colorSetting" and its options under "candidate".
     */
    public NamedValues getAvailableColorSetting() throws TransportException, DeviceException, CameraErrorException {
        NamedValues result = new NamedValues();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "getAvailableColorSetting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            JSONObject currentObject = resultArray.getJSONObject(0);
            result.label = currentObject.getString("colorSetting");

            JSONArray listOfResultsArray = currentObject.getJSONArray("candidate");
            for (int i = 0; i < listOfResultsArray.length(); i++) {
                result.items.add(listOfResultsArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * The reply is expected as result: [[url, ...]]. Every string in the inner array is returned
     * in order.
     */
    public ArrayList<String> takePicture() throws TransportException, DeviceException, CameraErrorException {
        ArrayList<String> result = new ArrayList<>();

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "actTakePicture")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result").getJSONArray(0);
            for (int i = 0; i < resultArray.length(); i++) {
                result.add(resultArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * A plain command with no params. Success means only that the reply carries no error key.
     */
    public void startRecMode() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "startRecMode")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Another no-param command. The reply is checked for an error and nothing else is read.
     */
    public void halfPressShutter() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "actHalfPressShutter")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sent with no params; nothing is read from the reply beyond the error check.
     */
    public void cancelHalfPressShutter() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "cancelHalfPressShutter")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Unlike the other commands, this one hands the caller the whole parsed reply, including its
     * id, after the error check passes.
     */
    public JSONObject stopRecMode() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "stopRecMode")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Scans the directory in order and returns the first entry whose name matches exactly, or null
     * if none does. Callers append "/camera" or "/avContent" to the result themselves.
     */
    public String getServiceUrl(String servicename) {
        for (HttpCameraDevice.ServiceEntry s : serviceDirectory.getServices()) {
            if (s.getName().equals(servicename)) return s.getUrl();
        }
        return null;
    }

    /**
     * Returns result[0] as a string. Since every failure throws, a normal return always carries
     * the value read from the reply.
     */
    public String startLiveview() throws TransportException, DeviceException, CameraErrorException {
        String result = null;

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "startLiveview")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultList = response.getJSONArray("result");
            result = resultList.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
        return result;
    }

    /**
     * A no-param command whose reply is only checked for an error.
     */
    public void stopLiveview() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "stopLiveview")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sent with no params; nothing beyond the error check is read from the reply.
     */
    public void cancelTouchAutoFocus() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "cancelTouchAFPosition")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            // JSON failures here are rethrown as DeviceException. Camera errors
            // still throw from checkError.
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sends the two coordinates as [x, y]. JSONArray.put(double) rejects NaN and infinite values
     * with JSONException, so such input becomes DeviceException before a request id is even taken.
     * That happens because the params array is built before nextRequestId runs.
     */
    public boolean touchAutoFocus(double x, double y) throws TransportException, DeviceException, CameraErrorException {
        boolean result = false;

        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "setTouchAFPosition")
                    .put("params", new JSONArray().put(x).put(y))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);

            JSONArray resultArray = response.getJSONArray("result");
            // Only result[1] is read, and it must be an object with a boolean AFResult.
            JSONObject entry = resultArray.getJSONObject(1);
            result = entry.getBoolean("AFResult");
        } catch (JSONException e) {
            // A malformed reply is rethrown as DeviceException rather than leaving the result
            // false. Camera errors still throw from checkError.
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }

        return result;
    }

    /**
     * No params are sent. An error reply throws, and any other reply means the command was
     * accepted.
     */
    public void startContShooting() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "startContShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * A no-param command whose reply is only checked for an error.
     */
    public void stopContShooting() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "stopContShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sent with no params and checked only for an error key.
     */
    public void startBulbShooting() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "startBulbShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * A no-param command; nothing beyond the error check is read.
     */
    public void stopBulbShooting() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "stopBulbShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Uses the same setWhiteBalance RPC as setWhiteBalanceMode, with the mode fixed to "Color
     * Temperature", the flag set to true and ct passed as the third param.
     */
    public void setColorTemperature(int ct) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray()
                    .put("Color Temperature")//whiteBalance
                    .put(true)
                    .put(ct);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setWhiteBalance")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The mode is wrapped in an object keyed "contShootingMode" instead of being sent as a bare
     * string.
     */
    public void setContShootingMode(String mode) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray()
                    .put(new JSONObject().put("contShootingMode", mode));
            JSONObject requestObject = new JSONObject()
                    .put("method", "setContShootingMode")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Like setContShootingMode, the speed is wrapped in an object, here keyed "contShootingSpeed".
     */
    public void setContShootingSpeed(String speed) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray()
                    .put(new JSONObject().put("contShootingSpeed", speed));
            JSONObject requestObject = new JSONObject()
                    .put("method", "setContShootingSpeed")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sends {frameInfo: onoff} as the only param.
     */
    public void setLiveviewFrameInfo(boolean onoff) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray()
                    .put(new JSONObject()
                            .put("frameInfo", onoff));
            JSONObject requestObject = new JSONObject()
                    .put("method", "setLiveviewFrameInfo")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The rate string is sent as the single param, unchecked.
     */
    public void setIsoSpeedRate(String rate) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray().put(rate);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setIsoSpeedRate")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The compensation step is sent as a plain int. Its valid range comes from the camera, as
     * reported through getEvent.
     */
    public void setExposureCompensation(int ec) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray().put(ec);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setExposureCompensation")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The F-number string is sent as the single param, unchecked.
     */
    public void setFNumber(String fnumber) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray().put(fnumber);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setFNumber")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Unlike the other setters, this one writes no log lines.
     */
    public void setShutterSpeed(String speed) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray params = new JSONArray().put(speed);
            JSONObject requestObject = new JSONObject()
                    .put("method", "setShutterSpeed")
                    .put("params", params)
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // An empty reply body counts as success without any error check. A non-empty body must
            // parse as JSON and is then checked as usual.
            if (0 < responseString.length()) {
                JSONObject response = new JSONObject(responseString);
                checkError(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Direction and movement are sent as two string params, in that order.
     */
    public void zoom(String zoomDirection, String zoomMovement) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "actZoom")
                    .put("params", new JSONArray().put(zoomDirection).put(zoomMovement))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sends {uri: [filepath]} to avContent with version "1.1", so exactly one path is deleted per
     * call.
     */
    public void deleteContent(String filepath) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONArray uris = new JSONArray().put(filepath);
            JSONArray futureArray = new JSONArray().put(new JSONObject().put("uri", uris));
            JSONObject requestObject = new JSONObject()
                    .put("method", "deleteContent")
                    .put("params", futureArray)
                    .put("version", "1.1")
                    .put("id", nextRequestId());
            // send request to camera service
            String url = getServiceUrl("avContent") + "/avContent";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The focus mode string is sent as the single param.
     */
    public void setFocusMode(String focusMode) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "setFocusMode")
                    .put("params", new JSONArray().put(focusMode))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());

            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * The duration is sent as an int param. Only the error key of the reply is checked.
     */
    public void setSelfTimer(int duration) throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "setSelfTimer")
                    .put("params", new JSONArray().put(duration))
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * A no-param command sent to the camera service.
     */
    public void stopMovieRec() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "stopMovieRec")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

    /**
     * Sent with no params; any reply without an error key counts as success.
     */
    public void startMovieRec() throws TransportException, DeviceException, CameraErrorException {
        try {
            JSONObject requestObject = new JSONObject()
                    .put("method", "startMovieRec")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId()).put("version", "1.0");
            // send request to camera service
            String url = getServiceUrl("camera") + "/camera";
            // debug
            logDebug("Request:  " + requestObject.toString());
            String responseString = HttpUtil.postJson(url, requestObject.toString());
            // debug
            logDebug("Response: " + responseString);

            JSONObject response = new JSONObject(responseString);
            checkError(response);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            throw new DeviceException(msg != null ? msg : "json error");
        }
    }

}
