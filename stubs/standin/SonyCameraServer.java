// Stand-in for a Sony camera on Wi-Fi answering the Camera Remote API (HTTP JSON-RPC), bound to
// 127.0.0.1 only: the "camera" and "avContent" services under /sony with the methods the app
// calls, the camera's pictures (real JPEGs drawn by Pictures) at content URLs, and the live-view
// stream of JPEG frames with frame-info records (focus boxes). Used by tests.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The camera: its settings, its memory card and its live view, served on 127.0.0.1:port (0 = any
 * free port). The API's base address is getBaseUrl().
 */
public class SonyCameraServer extends NanoHTTPD {
    private static final List<String> API = Arrays.asList("getApplicationInfo", "getMethodTypes", "getEvent",
            "setCameraFunction", "startLiveview", "stopLiveview", "setLiveviewFrameInfo", "actTakePicture",
            "actHalfPressShutter", "cancelHalfPressShutter", "setTouchAFPosition", "cancelTouchAFPosition", "actZoom",
            "startContShooting", "stopContShooting", "startBulbShooting", "stopBulbShooting", "startMovieRec",
            "stopMovieRec", "setShutterSpeed", "setFNumber", "setIsoSpeedRate", "setFocusMode",
            "setExposureCompensation", "setSelfTimer", "setWhiteBalance", "setContShootingMode",
            "setContShootingSpeed", "getAvailableWhiteBalance");
    private static final List<String> AV_CONTENT = Arrays.asList("getMethodTypes", "getSchemeList", "getSourceList",
            "getContentCount", "getContentList", "deleteContent");
    private static final List<String> WHITE_BALANCE = Arrays.asList("Auto WB", "Daylight", "Shade", "Cloudy",
            "Incandescent", "Color Temperature");
    /** Each setting the API writes: its current value and its candidates. */
    private final Map<String, Object> current = new HashMap<>();
    private final Map<String, List<?>> candidates = new HashMap<>();
    /** The memory card: file number to the original JPEG. */
    private final TreeMap<Integer, byte[]> card = new TreeMap<>();
    private String version = "2.1.4";
    private String function = "Contents Transfer";
    private String status = "IDLE";
    private boolean liveView;
    private boolean frameInfo;
    private boolean focused;
    private int focusX = 5000;
    private int focusY = 5000;
    private int zoom;
    private int colorTemperature = 5500;

    public SonyCameraServer(int port) {
        super("127.0.0.1", port);
        setting("shutterSpeed", "1/125", "BULB", "30\"", "1/60", "1/125", "1/250");
        setting("fNumber", "5.6", "2.8", "4.0", "5.6", "8.0");
        setting("isoSpeedRate", "AUTO", "AUTO", "100", "400", "1600");
        setting("exposureMode", "Manual", "Program Auto", "Aperture", "Shutter", "Manual");
        setting("focusMode", "AF-S", "AF-S", "AF-C", "MF");
        setting("shootMode", "still", "still", "movie");
        setting("contShootingMode", "Single", "Single", "Continuous");
        setting("contShootingSpeed", "Hi", "Hi", "Low");
        setting("whiteBalance", "Auto WB", WHITE_BALANCE.toArray());
        setting("selfTimer", 0, 0, 2, 10);
        setting("exposureCompensation", 0, -3, -2, -1, 0, 1, 2, 3);
        shoot();
        shoot();
    }

    private void setting(String name, Object value, Object... allowed) {
        current.put(name, value);
        candidates.put(name, Arrays.asList(allowed));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/sony";
    }

    /** The version getApplicationInfo reports. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** A setting turned on the camera itself (its mode dial), as the next getEvent reports it. */
    public synchronized void turnDial(String name, Object value) {
        current.put(name, value);
    }

    public synchronized Object getSetting(String name) {
        return current.get(name);
    }

    /** The original JPEG on the card, null once deleted. */
    public synchronized byte[] getOriginal(int fileNo) {
        return card.get(fileNo);
    }

    public synchronized int getContentCount() {
        return card.size();
    }

    /** A new picture on the card; its file number. */
    private int shoot() {
        int fileNo = card.isEmpty() ? 1 : card.lastKey() + 1;
        card.put(fileNo, Pictures.jpeg(1024, 768, fileNo));
        return fileNo;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (session.getMethod() == Method.POST && uri.startsWith("/sony/")) {
                Map<String, String> body = new HashMap<>();
                session.parseBody(body);
                String reply = call(uri.substring(6), JSON.parseObject(body.get("postData")));
                return newFixedLengthResponse(Response.Status.OK, "application/json", reply);
            }
            if (uri.equals("/liveview")) {
                return newChunkedResponse(Response.Status.OK, "image/jpeg", new LiveViewStream());
            }
            String[] parts = uri.split("/");
            byte[] picture = parts.length == 4 && parts[1].equals("content") ? picture(Integer.parseInt(parts[2]), parts[3]) : null;
            if (picture != null) {
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new java.io.ByteArrayInputStream(picture), picture.length);
            }
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    /** The original, or a smaller copy drawn again (large, small, thumbnail). */
    private synchronized byte[] picture(int fileNo, String kind) {
        if (!card.containsKey(fileNo)) {
            return null;
        }
        switch (kind) {
            case "original": return card.get(fileNo);
            case "large": return Pictures.jpeg(640, 480, fileNo);
            case "small": return Pictures.jpeg(320, 240, fileNo);
            default: return Pictures.jpeg(160, 120, fileNo);
        }
    }

    private static String error(int code, String message, Object id) {
        return new JSONObject().fluentPut("error", new JSONArray().fluentAdd(code).fluentAdd(message)).fluentPut("id", id).toJSONString();
    }

    /** One JSON-RPC request to a service; the reply, or the API's error. */
    private synchronized String call(String service, JSONObject request) {
        String method = request.getString("method");
        JSONArray params = request.getJSONArray("params");
        Object id = request.get("id");
        if (!(service.equals("camera") ? API : AV_CONTENT).contains(method)) {
            return error(12, "No Such Method", id);
        }
        if (method.equals("getMethodTypes")) {
            JSONArray results = new JSONArray();
            for (String name : service.equals("camera") ? API : AV_CONTENT) {
                // Each method is listed with empty parameter-type and result-type lists and
                // version 1.0, where the camera's getMethodTypes fills in the type strings of each
                // method it offers.
                results.add(new JSONArray().fluentAdd(name).fluentAdd(new JSONArray()).fluentAdd(new JSONArray()).fluentAdd("1.0"));
            }
            return new JSONObject().fluentPut("results", results).fluentPut("id", id).toJSONString();
        }
        boolean shooting = function.equals("Remote Shooting");
        if (service.equals("avContent") && shooting || method.matches("(start|stop|act|set(?!CameraFunction)).*") && !shooting) {
            return error(7, "Illegal State", id);
        }
        JSONArray result = new JSONArray();
        switch (method) {
            case "getApplicationInfo":
                result.fluentAdd("Smart Remote Control").fluentAdd(version);
                break;
            // The long-polling flag in params is ignored here, so getEvent always answers at once
            // with the whole state; on the camera, getEvent with true holds the reply until
            // something changes or the poll times out.
            case "getEvent":
                result = event();
                break;
            case "setCameraFunction":
                function = params.getString(0);
                liveView = false;
                result.add(0);
                break;
            case "startLiveview":
                liveView = true;
                result.add(url("/liveview"));
                break;
            case "stopLiveview":
                liveView = false;
                break;
            case "setLiveviewFrameInfo":
                frameInfo = params.getJSONObject(0).getBooleanValue("frameInfo");
                break;
            case "actTakePicture":
                result.add(new JSONArray().fluentAdd(url("/content/" + shoot() + "/large")));
                break;
            case "actHalfPressShutter":
                focused = true;
                break;
            case "cancelHalfPressShutter":
            case "cancelTouchAFPosition":
                focused = false;
                break;
            case "setTouchAFPosition":
                current.put("touchAFPosition", params);
                focusX = (int) (params.getDoubleValue(0) * 100);
                focusY = (int) (params.getDoubleValue(1) * 100);
                focused = true;
                result.fluentAdd(0).fluentAdd(new JSONObject().fluentPut("AFResult", true).fluentPut("AFType", "Touch"));
                break;
            case "actZoom":
                int step = params.getString(1).equals("1shot") ? 25 : params.getString(1).equals("start") ? 100 : 0;
                zoom = Math.max(0, Math.min(100, zoom + (params.getString(0).equals("in") ? step : -step)));
                result.add(0);
                break;
            case "startContShooting":
            case "startBulbShooting":
                if (method.startsWith("startBulb") != "BULB".equals(current.get("shutterSpeed"))) {
                    return error(7, "Illegal State", id);
                }
                status = "StillCapturing";
                break;
            case "stopContShooting":
            case "stopBulbShooting":
                if (status.equals("StillCapturing")) {
                    shoot();
                }
                status = "IDLE";
                break;
            case "startMovieRec":
            case "stopMovieRec":
                status = method.startsWith("start") ? "MovieRecording" : "IDLE";
                break;
            case "setWhiteBalance":
                if (!WHITE_BALANCE.contains(params.getString(0))) {
                    return error(3, "Illegal Argument", id);
                }
                current.put("whiteBalance", params.getString(0));
                if (params.getBooleanValue(1)) {
                    colorTemperature = params.getIntValue(2);
                }
                result.add(0);
                break;
            case "getAvailableWhiteBalance":
                JSONArray modes = new JSONArray();
                for (String mode : WHITE_BALANCE) {
                    modes.add(new JSONObject().fluentPut("whiteBalanceMode", mode).fluentPut("colorTemperatureRange",
                            mode.equals("Color Temperature") ? Arrays.asList(9900, 2500, 100) : Arrays.asList()));
                }
                result.fluentAdd(new JSONObject().fluentPut("whiteBalanceMode", current.get("whiteBalance"))
                        .fluentPut("colorTemperature", colorTemperature)).fluentAdd(modes);
                break;
            case "getSchemeList":
                result.add(new JSONArray().fluentAdd(new JSONObject().fluentPut("scheme", "storage")));
                break;
            case "getSourceList":
                result.add(new JSONArray().fluentAdd(new JSONObject().fluentPut("source", "storage:memoryCard1")));
                break;
            case "getContentCount":
                result.add(new JSONObject().fluentPut("count", card.size()));
                break;
            case "getContentList":
                result.add(contents(params.getJSONObject(0).getIntValue("stIdx"), params.getJSONObject(0).getIntValue("cnt")));
                break;
            case "deleteContent":
                for (Object uri : params.getJSONObject(0).getJSONArray("uri")) {
                    card.remove(Integer.parseInt(uri.toString().substring(uri.toString().indexOf('=') + 1)));
                }
                break;
            default:
                // the setters of one value: setShutterSpeed, setFNumber, ..., setContShootingSpeed
                String name = Character.toLowerCase(method.charAt(3)) + method.substring(4);
                Object value = params.get(0) instanceof JSONObject ? params.getJSONObject(0).get(name) : params.get(0);
                if (!offered(name).contains(value)) {
                    return error(3, "Illegal Argument", id);
                }
                current.put(name, value);
                result.add(0);
        }
        return new JSONObject().fluentPut("result", result).fluentPut("id", id).toJSONString();
    }

    private JSONObject named(String type, String name) {
        return new JSONObject().fluentPut("type", type).fluentPut("current" + Character.toUpperCase(name.charAt(0)) + name.substring(1), current.get(name))
                .fluentPut(name + "Candidates", offered(name));
    }

    /** A setting's candidates in the exposure mode: none for the shutter speed or f-number the mode sets itself. */
    private List<?> offered(String name) {
        String mode = (String) current.get("exposureMode");
        boolean auto = name.equals("shutterSpeed") ? !mode.equals("Manual") && !mode.equals("Shutter")
                : name.equals("fNumber") && !mode.equals("Manual") && !mode.equals("Aperture");
        return auto ? List.of() : candidates.get(name);
    }

    /** getEvent: the camera's state, by slot. */
    private JSONArray event() {
        JSONArray slots = new JSONArray();
        slots.add(new JSONObject().fluentPut("type", "availableApiList").fluentPut("names", API));
        slots.add(new JSONObject().fluentPut("type", "cameraStatus").fluentPut("cameraStatus", status));
        slots.add(new JSONObject().fluentPut("type", "zoomInformation").fluentPut("zoomPosition", zoom));
        slots.add(new JSONObject().fluentPut("type", "liveviewStatus").fluentPut("liveviewStatus", liveView));
        slots.add(null);
        slots.add(new JSONArray());
        slots.add(new JSONObject().fluentPut("type", "cameraFunction").fluentPut("currentCameraFunction", function)
                .fluentPut("cameraFunctionCandidates", Arrays.asList("Contents Transfer", "Remote Shooting")));
        slots.add(named("shutterSpeed", "shutterSpeed"));
        slots.add(named("fNumber", "fNumber"));
        slots.add(named("isoSpeedRate", "isoSpeedRate"));
        slots.add(new JSONArray().fluentAdd(new JSONObject().fluentPut("type", "storageInformation")
                .fluentPut("numberOfRecordableImages", 999 - card.size())));
        slots.add(named("exposureMode", "exposureMode"));
        slots.add(named("focusMode", "focusMode"));
        slots.add(named("shootMode", "shootMode"));
        slots.add(new JSONObject().fluentPut("type", "selfTimer").fluentPut("currentSelfTimer", current.get("selfTimer"))
                .fluentPut("selfTimerCandidates", candidates.get("selfTimer")));
        slots.add(new JSONObject().fluentPut("type", "exposureCompensation").fluentPut("currentExposureCompensation", current.get("exposureCompensation"))
                .fluentPut("maxExposureCompensation", 3).fluentPut("minExposureCompensation", -3).fluentPut("stepIndexOfExposureCompensation", 1));
        slots.add(new JSONObject().fluentPut("type", "whiteBalance").fluentPut("checkAvailability", true)
                .fluentPut("currentWhiteBalanceMode", current.get("whiteBalance")).fluentPut("currentColorTemperature", colorTemperature));
        for (String name : new String[]{"contShootingMode", "contShootingSpeed"}) {
            slots.add(new JSONObject().fluentPut("type", name).fluentPut(name, current.get(name)).fluentPut("candidate", candidates.get(name)));
        }
        slots.add(new JSONObject().fluentPut("type", "batteryInfo").fluentPut("batteryInfo",
                Arrays.asList(new JSONObject().fluentPut("levelNumer", 3).fluentPut("levelDenom", 4))));
        return slots;
    }

    /** getContentList: cnt entries of the card from stIdx, oldest first. */
    private JSONArray contents(int start, int count) {
        JSONArray list = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        for (int fileNo : card.keySet().stream().skip(start).limit(count).toArray(Integer[]::new)) {
            String base = "/content/" + fileNo + "/";
            JSONObject content = new JSONObject().fluentPut("thumbnailUrl", url(base + "thumbnail")).fluentPut("smallUrl", url(base + "small"))
                    .fluentPut("largeUrl", url(base + "large")).fluentPut("original", Arrays.asList(new JSONObject()
                            .fluentPut("stillObject", "jpeg").fluentPut("fileName", String.format("DSC%05d.JPG", fileNo)).fluentPut("url", url(base + "original"))));
            list.add(new JSONObject().fluentPut("uri", "image:content?contentId=" + fileNo).fluentPut("title", "").fluentPut("contentKind", "still")
                    .fluentPut("folderNo", "100").fluentPut("fileNo", String.format("%04d", fileNo)).fluentPut("isProtected", false)
                    .fluentPut("createdTime", format.format(new Date(1765800000000L + fileNo * 60000L))).fluentPut("content", content));
        }
        return list;
    }

    /**
     * The live-view stream while live view is on: packets of an 8-byte common header (0xFF, type,
     * sequence, timestamp in ms) and a 128-byte payload header (start code, data size, padding),
     * then the data: a frame-info record (type 2, while frame info is on) and a JPEG (type 1).
     */
    private class LiveViewStream extends InputStream {
        private final long start = System.currentTimeMillis();
        private byte[] packet = new byte[0];
        private int position;
        private int sequence;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (position == packet.length && !nextPacket()) {
                return -1;
            }
            int count = Math.min(length, packet.length - position);
            System.arraycopy(packet, position, buffer, offset, count);
            position += count;
            return count;
        }

        private boolean nextPacket() {
            boolean info;
            int x;
            int y;
            synchronized (SonyCameraServer.this) {
                if (!liveView) {
                    return false;
                }
                info = frameInfo && sequence % 2 == 0;
                x = focusX;
                y = focusY;
            }
            byte[] data;
            if (info) {
                // one 16-byte record: left, top, right, bottom (0..10000), category 1, status
                // (selected when in focus), additional status, reserved
                data = ByteBuffer.allocate(16).putShort((short) (x - 500)).putShort((short) (y - 500))
                        .putShort((short) (x + 500)).putShort((short) (y + 500)).put((byte) 1).put((byte) (focused ? 1 : 0)).array();
            } else {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return false;
                }
                data = Pictures.jpeg(320, 240, sequence);
            }
            long time = System.currentTimeMillis() - start;
            ByteBuffer header = ByteBuffer.allocate(136 + data.length).put((byte) 0xFF).put((byte) (info ? 2 : 1))
                    .putShort((short) sequence).putInt((int) time).putInt(0x24356879).putInt(data.length << 8);
            if (info) {
                // frame info: version 1.0, one record of 16 bytes
                header.put((byte) 1).put((byte) 0).putShort((short) 1).putShort((short) 16);
            }
            header.position(136);
            header.put(data);
            packet = header.array();
            position = 0;
            sequence++;
            return true;
        }
    }
}
