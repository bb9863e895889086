// Stand-in for a Canon EOS 90D as a PTP responder (the camera side of ISO 15740 with Canon's EOS
// operations, or with Nikon's when it is given a Nikon identity): its identity, one storage with
// JPEG and CR2 objects, properties with their allowed values, capture (bulb too), Canon's live
// view and the event queues. Transport-neutral; PtpIpCameraServer puts it on PTP/IP for tests and
// the demo.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device model and the operation dispatcher: execute(op, params, dataOut) gives the response
 * code, the data-in and the response parameters, as a camera would.
 */
public class PtpCamera {
    public static final String MANUFACTURER = "Canon Inc.";
    public static final String MODEL = "Canon EOS 90D";
    private String manufacturer = MANUFACTURER;
    private String model = MODEL;
    public static final int STORAGE_ID = 0x00010001;
    public static final int FORMAT_JPEG = 0x3801;
    public static final int FORMAT_CR2 = 0xB103;
    private static final int FORMAT_JFIF = 0x3808;

    static final int OK = 0x2001;
    static final int GENERAL_ERROR = 0x2002;
    static final int SESSION_NOT_OPEN = 0x2003;
    static final int OPERATION_NOT_SUPPORTED = 0x2005;
    static final int INVALID_STORAGE_ID = 0x2008;
    static final int INVALID_OBJECT_HANDLE = 0x2009;
    static final int DEVICE_PROP_NOT_SUPPORTED = 0x200A;
    static final int INVALID_PARENT_OBJECT = 0x201A;
    static final int INVALID_DEVICE_PROP_VALUE = 0x201C;
    static final int INVALID_PARAMETER = 0x201D;
    static final int SESSION_ALREADY_OPEN = 0x201E;
    static final int CANON_NOT_READY = 0xA102;

    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B,
            0x100E, 0x1014, 0x1015, 0x1016, 0x101B};
    /**
     * Canon EOS: RemoteRelease, SetDevicePropValueEx, SetRemoteMode, SetEventMode, GetEvent,
     * RequestDevicePropValue, RemoteReleaseOn/Off, SetRequestOLCInfoGroup, GetViewFinderData, DoAf,
     * DriveLens, Zoom, ZoomPosition, and 0x913E (answered OK, as the live view's AE lock query).
     */
    private static final int[] CANON_OPERATIONS = {0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9127, 0x9128, 0x9129,
            0x913D, 0x913E, 0x9153, 0x9154, 0x9155, 0x9158, 0x9159};
    /** Nikon: InitiateCaptureRecInMedia, TerminateCapture. */
    private static final int[] NIKON_OPERATIONS = {0x9207, 0x920C};
    private static final int[] EVENTS = {0x4002, 0x4003, 0x4006, 0xC181, 0xC182, 0xC189, 0xC18A};
    private static final int DATE_TIME = 0x5011;
    private static final int ISO = 0x500F;
    private static final int CANON_AV = 0xD101;
    private static final int CANON_TV = 0xD102;
    private static final int CANON_ISO = 0xD103;
    /** Shooting mode: 0 P, 1 Tv, 2 Av, 3 M, 4 bulb. */
    private static final int CANON_MODE = 0xD105;
    /** Auto exposure bracketing: 0 off, else the spread in third stops (3 = 1/3, 5 = 2/3, 8 = 1). */
    private static final int CANON_AEB = 0xD1D9;
    private static final int EVF_OUTPUT = 0xD1B0;
    /** Metering (1 spot, 3 evaluative, 4 partial, 5 centre-weighted) and exposure simulation (0 off, 1 on). */
    private static final int CANON_METERING = 0xD107;
    private static final int CANON_EXP_SIM = 0xD1BC;
    private static final int CAMERA_TIME = 0xD17C;
    private static final int DAYLIGHT_SAVING = 0xD17E;
    private static final int F_NUMBER = 0x5007;
    private static final int EXPOSURE_PROGRAM = 0x500E;
    private static final int NIKON_EXPOSURE_TIME = 0xD100;
    /** EVF output bits: the camera's LCD, the phone (PC) and the phone at low resolution. */
    private static final int EVF_LCD = 1;
    private static final int EVF_PC = 2;
    private static final int EVF_PC_SMALL = 8;
    private static final int CANON_TV_BULB = 0x0C;
    private static final int NIKON_BULB = 0xFFFFFFFF;
    private static final int[] PROPERTIES = {ISO, DATE_TIME};
    private static final int[] CANON_PROPERTIES = {CANON_AV, CANON_TV, CANON_ISO, CANON_MODE, CANON_AEB, EVF_OUTPUT, CAMERA_TIME, DAYLIGHT_SAVING,
            CANON_METERING, CANON_EXP_SIM};
    private static final int[] NIKON_PROPERTIES = {F_NUMBER, EXPOSURE_PROGRAM, NIKON_EXPOSURE_TIME};
    /** PTP data types other than UINT32 (6): 4 = UINT16. */
    private static final Map<Integer, Integer> TYPES = Map.of(ISO, 4, F_NUMBER, 4, EXPOSURE_PROGRAM, 4);
    /** The allowed values of enumerated properties (Canon codes for Av, Tv and ISO). */
    private static final Map<Integer, int[]> ALLOWED = Map.ofEntries(
            Map.entry(ISO, new int[]{100, 200, 400, 800, 1600, 3200, 6400}),
            Map.entry(CANON_AV, new int[]{0x20, 0x28, 0x30, 0x38, 0x40}),
            Map.entry(CANON_TV, new int[]{CANON_TV_BULB, 0x10, 0x48, 0x60, 0x68, 0x70}),
            Map.entry(CANON_MODE, new int[]{0, 1, 2, 3, 4}),
            Map.entry(CANON_ISO, new int[]{0x48, 0x50, 0x58, 0x60, 0x68, 0x70, 0x78}),
            Map.entry(CANON_AEB, new int[]{0, 3, 5, 8}),
            Map.entry(CANON_METERING, new int[]{1, 3, 4, 5}),
            Map.entry(CANON_EXP_SIM, new int[]{0, 1}),
            Map.entry(F_NUMBER, new int[]{280, 400, 560, 800, 1100, 1600}),
            Map.entry(EXPOSURE_PROGRAM, new int[]{1, 2, 3, 4}),
            Map.entry(NIKON_EXPOSURE_TIME, new int[]{NIKON_BULB, 0x0001001E, 0x0001007D, 0x000101F4}));
    private static final int[] FORMATS = {FORMAT_JPEG, FORMAT_CR2};

    /** What the camera answers to one operation. */
    public static final class Result {
        public final int code;
        /** Data-in, or null when the operation has no data phase. */
        public final byte[] data;
        public final int[] params;

        Result(int code, byte[] data, int... params) {
            this.code = code;
            this.data = data;
            this.params = params;
        }
    }

    private static final class PtpObject {
        int format;
        String filename;
        byte[] data;
        byte[] thumb;
        int width;
        int height;
        Date captured;
    }

    private final Map<Integer, PtpObject> objects = new LinkedHashMap<>();
    /** Integer properties (standard and Canon), by code. */
    private final Map<Integer, int[]> values = new HashMap<>();
    private String dateTime;
    private int nextHandle = 0x90000001;
    private int imageNumber = 1;
    private int frameNumber;
    private boolean sessionOpen;
    /** AF has run (DoAf or a half press); the focus box shows green. */
    private boolean focused;
    /** A bulb exposure runs until the release. */
    private boolean exposureOpen;
    /** The lens's focus position in drive steps (DriveLens), the EVF zoom (1, 5, 10) and its position. */
    private int lensPosition;
    private int zoom = 1;
    private int[] zoomPosition = {0, 0};
    /** The camera's roll in hundredths of a degree, as its EVF data reports it. */
    private int roll;
    /** The OLC info groups asked for with SetRequestOLCInfoGroup (0x913D); 0 until asked. */
    private int olcGroups;
    /** Canon records for GetEvent. */
    private final Out canonEvents = new Out();
    /** Standard events {code, params...} for the event link. */
    private final List<int[]> events = new ArrayList<>();

    public PtpCamera() {
        dateTime = dateString(new Date());
        values.put(ISO, new int[]{400});
        values.put(CANON_AV, new int[]{0x30});
        values.put(CANON_TV, new int[]{0x60});
        values.put(CANON_ISO, new int[]{0x58});
        values.put(CANON_MODE, new int[]{3});
        values.put(CANON_AEB, new int[]{0});
        values.put(EVF_OUTPUT, new int[]{EVF_LCD});
        values.put(CANON_METERING, new int[]{3});
        values.put(CANON_EXP_SIM, new int[]{1});
        values.put(CAMERA_TIME, new int[]{0}); // the clock was never set
        values.put(DAYLIGHT_SAVING, new int[]{0});
        values.put(F_NUMBER, new int[]{560});
        values.put(EXPOSURE_PROGRAM, new int[]{1});
        values.put(NIKON_EXPOSURE_TIME, new int[]{0x0001007D});
        addImage(FORMAT_JPEG);
        addImage(FORMAT_CR2);
    }

    /** Presents the camera as another maker and model (the app picks its protocol by them). */
    public synchronized void setIdentity(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public synchronized String getModel() {
        return model;
    }

    /** Adds an object with the given bytes to the storage; returns its handle. */
    public synchronized int addObject(String filename, int format, byte[] data) {
        PtpObject o = new PtpObject();
        o.format = format;
        o.filename = filename;
        o.data = data;
        o.thumb = Pictures.jpeg(160, 120, nextHandle);
        o.captured = new Date();
        objects.put(nextHandle, o);
        return nextHandle++;
    }

    /** Dates an object's capture (the object info's capture and modification dates). */
    public synchronized void setCaptureDate(int handle, Date date) {
        objects.get(handle).captured = date;
    }

    /** The bytes of an object, or null when there is none with this handle. */
    public synchronized byte[] getObjectData(int handle) {
        PtpObject o = objects.get(handle);
        return o == null ? null : o.data;
    }

    /** Canon property 0xD17C: the camera clock in seconds since the epoch, as last written. */
    public synchronized int getCameraTime() {
        return values.get(CAMERA_TIME)[0];
    }

    /** Canon property 0xD17E: 1 when daylight saving time is on. */
    public synchronized int getDaylightSaving() {
        return values.get(DAYLIGHT_SAVING)[0];
    }

    /** The lens's focus position in DriveLens steps, far positive. */
    public synchronized int getLensPosition() {
        return lensPosition;
    }

    /** The EVF zoom: 1, 5 or 10. */
    public synchronized int getZoom() {
        return zoom;
    }

    /** The zoomed area's position {x, y} as last written. */
    public synchronized int[] getZoomPosition() {
        return zoomPosition;
    }

    /** The roll the EVF data reports from now on (hundredths of a degree; 9000: on its side). */
    public synchronized void setRoll(int roll) {
        this.roll = roll;
    }

    /** A property turned on the camera itself (its mode dial), as the next GetEvent reports it. */
    public synchronized void turnDial(int code, int value) {
        values.put(code, new int[]{value});
        propChanged(code, values.get(code));
    }

    /** Whether a bulb exposure is open. */
    public synchronized boolean isExposing() {
        return exposureOpen;
    }

    /** Takes the standard events queued since the last call, each {code, params...}. */
    synchronized List<int[]> takeEvents() {
        List<int[]> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    /** The link to the initiator is gone, and with it the session. */
    synchronized void endSession() {
        sessionOpen = false;
    }

    /** Runs one operation. */
    public synchronized Result execute(int op, int[] params, byte[] dataOut) {
        if (!listed(operations(), op)) {
            return new Result(OPERATION_NOT_SUPPORTED, null);
        }
        if (op == 0x1001) {
            return new Result(OK, deviceInfo());
        }
        if (op == 0x1002) {
            if (sessionOpen) {
                return new Result(SESSION_ALREADY_OPEN, null);
            }
            if (param(params, 0) == 0) {
                return new Result(INVALID_PARAMETER, null);
            }
            sessionOpen = true;
            return new Result(OK, null);
        }
        if (!sessionOpen) {
            return new Result(SESSION_NOT_OPEN, null);
        }
        switch (op) {
            case 0x1003:
                sessionOpen = false;
                return new Result(OK, null);
            case 0x1004:
                return new Result(OK, new Out().u32(1).u32(STORAGE_ID).toByteArray());
            case 0x1007:
                return getObjectHandles(param(params, 0), param(params, 1), param(params, 2));
            case 0x1008:
                return withObject(params, o -> objectInfo(o));
            case 0x1009:
                return withObject(params, o -> o.data);
            case 0x100A:
                return withObject(params, o -> o.thumb);
            case 0x100B:
                return deleteObject(param(params, 0));
            case 0x100E:
            case 0x910F:
                return capture();
            case 0x1014:
                return getPropDesc(param(params, 0));
            case 0x1015:
                return getPropValue(param(params, 0));
            case 0x1016:
                return setPropValue(param(params, 0), dataOut);
            case 0x101B:
                return getPartialObject(param(params, 0), param(params, 1), param(params, 2));
            case 0x9110:
                return setPropValueEx(dataOut);
            case 0x913D:
                olcGroups = param(params, 0);
                olcInfo();
                return new Result(OK, null);
            case 0x9114:
            case 0x913E:
                return new Result(OK, null);
            case 0x9115:
                return setEventMode();
            case 0x9116:
                canonEvents.u32(8).u32(0);
                byte[] records = canonEvents.toByteArray();
                canonEvents.reset();
                return new Result(OK, records);
            case 0x9127:
                int[] value = values.get(param(params, 0));
                if (value == null) {
                    return new Result(DEVICE_PROP_NOT_SUPPORTED, null);
                }
                propChanged(param(params, 0), value);
                return new Result(OK, null);
            case 0x9128:
                return release(param(params, 0), true, values.get(CANON_TV)[0] == CANON_TV_BULB);
            case 0x9129:
                return release(param(params, 0), false, false);
            case 0x9153:
                return viewFinderData();
            case 0x9154:
                focused = true;
                return new Result(OK, null);
            case 0x9155:
                // 1..3 drive toward near, 0x8001..0x8003 toward far
                lensPosition += (param(params, 0) & 0x8000) != 0 ? param(params, 0) & 0x7FFF : -param(params, 0);
                return new Result(OK, null);
            case 0x9158:
                zoom = param(params, 0);
                return new Result(OK, null);
            case 0x9159:
                zoomPosition = new int[]{param(params, 0), param(params, 1)};
                return new Result(OK, null);
            case 0x9207:
                return release(2, true, values.get(NIKON_EXPOSURE_TIME)[0] == NIKON_BULB);
            case 0x920C:
                return exposureOpen ? release(2, false, false) : new Result(GENERAL_ERROR, null);
            default:
                return new Result(OPERATION_NOT_SUPPORTED, null);
        }
    }

    private static int param(int[] params, int i) {
        return params != null && i < params.length ? params[i] : 0;
    }

    private interface ObjectData {
        byte[] of(PtpObject o);
    }

    private Result withObject(int[] params, ObjectData data) {
        PtpObject o = objects.get(param(params, 0));
        return o == null ? new Result(INVALID_OBJECT_HANDLE, null) : new Result(OK, data.of(o));
    }

    private byte[] deviceInfo() {
        return new Out().u16(100).u32(11).u16(100).string("").u16(0)
                .array16(operations()).array16(EVENTS).array16(properties()).array16(FORMATS).array16(FORMATS)
                .string(manufacturer).string(model).string("1.1.1").string("083021001234").toByteArray();
    }

    /** The maker's operations: standard ones plus Canon's or Nikon's. */
    private int[] operations() {
        return concat(OPERATIONS, isMaker("CANON") ? CANON_OPERATIONS : isMaker("NIKON") ? NIKON_OPERATIONS : new int[0]);
    }

    private int[] properties() {
        return concat(PROPERTIES, isMaker("CANON") ? CANON_PROPERTIES : isMaker("NIKON") ? NIKON_PROPERTIES : new int[0]);
    }

    private boolean isMaker(String prefix) {
        return manufacturer.toUpperCase(Locale.ROOT).startsWith(prefix);
    }

    private static int[] concat(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static boolean listed(int[] codes, int code) {
        return Arrays.stream(codes).anyMatch(c -> c == code);
    }

    /** All objects are in the root of the one storage; parent 0 and 0xFFFFFFFF both list them. */
    private Result getObjectHandles(int storage, int format, int parent) {
        if (storage != 0xFFFFFFFF && storage != STORAGE_ID) {
            return new Result(INVALID_STORAGE_ID, null);
        }
        List<Integer> handles = new ArrayList<>();
        if (parent == 0 || parent == 0xFFFFFFFF) {
            for (Map.Entry<Integer, PtpObject> e : objects.entrySet()) {
                if (format == 0 || e.getValue().format == format) {
                    handles.add(e.getKey());
                }
            }
        } else if (!objects.containsKey(parent)) {
            return new Result(INVALID_PARENT_OBJECT, null);
        }
        Out out = new Out().u32(handles.size());
        for (int h : handles) {
            out.u32(h);
        }
        return new Result(OK, out.toByteArray());
    }

    private static byte[] objectInfo(PtpObject o) {
        String date = dateString(o.captured);
        return new Out().u32(STORAGE_ID).u16(o.format).u16(0).u32(o.data.length)
                .u16(FORMAT_JFIF).u32(o.thumb.length).u32(160).u32(120)
                .u32(o.width).u32(o.height).u32(o.width > 0 ? 24 : 0)
                .u32(0).u16(0).u32(0).u32(0)
                .string(o.filename).string(date).string(date).string("").toByteArray();
    }

    private Result getPartialObject(int handle, int offset, int maxBytes) {
        PtpObject o = objects.get(handle);
        if (o == null) {
            return new Result(INVALID_OBJECT_HANDLE, null);
        }
        long start = offset & 0xFFFFFFFFL;
        if (start > o.data.length) {
            return new Result(INVALID_PARAMETER, null);
        }
        int count = (int) Math.min(maxBytes & 0xFFFFFFFFL, o.data.length - start);
        return new Result(OK, Arrays.copyOfRange(o.data, (int) start, (int) start + count), count);
    }

    private Result deleteObject(int handle) {
        if (objects.remove(handle) == null) {
            return new Result(INVALID_OBJECT_HANDLE, null);
        }
        canonEvents.u32(12).u32(0xC182).u32(handle);
        events.add(new int[]{0x4003, handle});
        return new Result(OK, null);
    }

    private Result capture() {
        int handle = addImage(FORMAT_JPEG);
        PtpObject o = objects.get(handle);
        canonEvents.u32(24).u32(0xC181).u32(handle).u32(STORAGE_ID).u32(o.format).u32(o.data.length);
        events.add(new int[]{0x4002, handle});
        return new Result(OK, null);
    }

    /**
     * The shutter button: a half press (bit 0) focuses; a full press (bit 1) takes a picture, or
     * with a bulb setting opens the exposure, which the full release closes with the picture.
     */
    private Result release(int button, boolean press, boolean bulb) {
        if (button == 1) {
            focused = press;
        }
        if ((button & 2) != 0) {
            if (press && bulb) {
                exposureOpen = true;
            } else if (press || exposureOpen) {
                exposureOpen = false;
                return capture();
            }
        }
        return new Result(OK, null);
    }

    /** Canon GetViewFinderData: with the EVF output on the phone, one EVF data set; else NotReady. */
    private Result viewFinderData() {
        if ((values.get(EVF_OUTPUT)[0] & (EVF_PC | EVF_PC_SMALL)) == 0) {
            return new Result(CANON_NOT_READY, null);
        }
        return new Result(OK, Pictures.evfData(++frameNumber, focused, zoomPosition, roll));
    }

    /** A new picture of the camera's own: a JPEG, or that JPEG in a CR2 container. */
    private int addImage(int format) {
        int width = 640;
        int height = 480;
        byte[] image = Pictures.jpeg(width, height, imageNumber);
        String name = String.format(Locale.ROOT, "IMG_%04d.%s", imageNumber++, format == FORMAT_CR2 ? "CR2" : "JPG");
        int handle = addObject(name, format, format == FORMAT_CR2 ? Pictures.cr2(image, width, height) : image);
        objects.get(handle).width = width;
        objects.get(handle).height = height;
        return handle;
    }

    /** The PTP data type of a property: 4 = UINT16, 6 = UINT32. */
    private static int type(int code) {
        return TYPES.getOrDefault(code, 6);
    }

    private static int width(int code) {
        return type(code) == 4 ? 2 : 4;
    }

    /** DevicePropDesc: code, type, settable, default, current, then the enumeration or no form. */
    private Result getPropDesc(int code) {
        if (!listed(properties(), code)) {
            return new Result(DEVICE_PROP_NOT_SUPPORTED, null);
        }
        if (code == DATE_TIME) {
            return new Result(OK, new Out().u16(code).u16(0xFFFF).u8(1).string("").string(dateTime).u8(0).toByteArray());
        }
        int[] allowed = ALLOWED.get(code);
        int current = values.get(code)[0];
        Out out = new Out().u16(code).u16(type(code)).u8(1)
                .sized(width(code), allowed != null ? allowed[0] : current).sized(width(code), current);
        if (allowed == null) {
            return new Result(OK, out.u8(0).toByteArray());
        }
        out.u8(2).u16(allowed.length);
        for (int v : allowed) {
            out.sized(width(code), v);
        }
        return new Result(OK, out.toByteArray());
    }

    private Result getPropValue(int code) {
        if (!listed(properties(), code)) {
            return new Result(DEVICE_PROP_NOT_SUPPORTED, null);
        }
        if (code == DATE_TIME) {
            return new Result(OK, new Out().string(dateTime).toByteArray());
        }
        return new Result(OK, new Out().sized(width(code), values.get(code)[0]).toByteArray());
    }

    private Result setPropValue(int code, byte[] data) {
        if (data == null) {
            return new Result(GENERAL_ERROR, null);
        }
        if (!listed(properties(), code)) {
            return new Result(DEVICE_PROP_NOT_SUPPORTED, null);
        }
        if (code == DATE_TIME) {
            int chars = data.length > 0 ? data[0] & 0xFF : 0;
            if (chars == 0 || data.length < 1 + 2 * chars) {
                return new Result(INVALID_DEVICE_PROP_VALUE, null);
            }
            dateTime = new String(data, 1, 2 * (chars - 1), StandardCharsets.UTF_16LE);
        } else {
            if (data.length < width(code)) {
                return new Result(INVALID_DEVICE_PROP_VALUE, null);
            }
            int value = width(code) == 2 ? (data[0] & 0xFF) | (data[1] & 0xFF) << 8 : le32(data, 0);
            if (!allowed(code, value)) {
                return new Result(INVALID_DEVICE_PROP_VALUE, null);
            }
            values.put(code, new int[]{value});
        }
        events.add(new int[]{0x4006, code});
        return new Result(OK, null);
    }

    private static boolean allowed(int code, int value) {
        return !ALLOWED.containsKey(code) || listed(ALLOWED.get(code), value);
    }

    /**
     * Canon SetDevicePropValueEx: [u32 size][u32 code][u32 values...]; any code is kept, an
     * enumerated one only with an allowed value.
     */
    private Result setPropValueEx(byte[] data) {
        if (data == null || data.length < 12 || le32(data, 0) != data.length || data.length % 4 != 0) {
            return new Result(INVALID_PARAMETER, null);
        }
        int code = le32(data, 4);
        int[] value = new int[(data.length - 8) / 4];
        for (int i = 0; i < value.length; i++) {
            value[i] = le32(data, 8 + 4 * i);
        }
        if (!allowed(code, value[0])) {
            return new Result(INVALID_DEVICE_PROP_VALUE, null);
        }
        values.put(code, value);
        propChanged(code, value);
        return new Result(OK, null);
    }

    /**
     * Canon SetEventMode: the next GetEvent reports every Canon property, and the allowed values
     * of the enumerated ones as AvailListChanged records [len][0xC18A][u32 prop][u32 form 3]
     * [u32 count][u32 values...].
     */
    private Result setEventMode() {
        for (int code : CANON_PROPERTIES) {
            propChanged(code, values.get(code));
            int[] allowed = ALLOWED.get(code);
            if (allowed != null) {
                canonEvents.u32(20 + 4 * allowed.length).u32(0xC18A).u32(code).u32(3).u32(allowed.length).values32(allowed);
            }
        }
        return new Result(OK, null);
    }

    /**
     * Canon PropValueChanged record [len][0xC189][u32 prop][u32 values...]; a change of Tv, Av or
     * ISO also sends the OLC info once it has been asked for.
     */
    private void propChanged(int code, int[] value) {
        canonEvents.u32(12 + 4 * value.length).u32(0xC189).u32(code).values32(value);
        if (olcGroups != 0 && (code == CANON_TV || code == CANON_AV || code == CANON_ISO)) {
            olcInfo();
        }
    }

    /**
     * Canon OLC info record [len][0xC1A5][u32 0][u32 groups] and one field for each group asked
     * for that it knows: Tv (0x02), Av (0x04), ISO (0x08) and the exposure level (0x40), 6, 5, 4
     * and 3 bytes long, each a byte 1, zeros and the value in its last byte.
     */
    private void olcInfo() {
        int groups = olcGroups & 0x4E;
        int[][] fields = {{0x02, 6, values.get(CANON_TV)[0]}, {0x04, 5, values.get(CANON_AV)[0]},
                {0x08, 4, values.get(CANON_ISO)[0]}, {0x40, 3, exposureLevel()}};
        Out out = new Out();
        for (int[] field : fields) {
            if ((groups & field[0]) != 0) {
                out.u8(1).bytes(new byte[field[1] - 2]).u8(field[2]);
            }
        }
        canonEvents.u32(16 + out.size()).u32(0xC1A5).u32(0).u32(groups).bytes(out.toByteArray());
    }

    /**
     * The meter of the camera's own picture in eighths of a stop, as its codes are: 0 at ISO 0x58,
     * Tv 0x60 and Av 0x30; a code step of ISO up adds one, of Tv or Av takes one away. Within 5
     * stops either way, as an exposure compensation code byte (one stop under: 0xF8).
     */
    private int exposureLevel() {
        int level = values.get(CANON_ISO)[0] - 0x58 - (values.get(CANON_TV)[0] - 0x60) - (values.get(CANON_AV)[0] - 0x30);
        return Math.max(-40, Math.min(40, level)) & 0xFF;
    }

    static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static String dateString(Date date) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT).format(date);
    }

    /** Little-endian PTP dataset writer. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        /** A value in 2 or 4 bytes. */
        Out sized(int bytes, int v) {
            return bytes == 2 ? u16(v) : u32(v);
        }

        Out u64(long v) {
            return u32((int) v).u32((int) (v >>> 32));
        }

        Out bytes(byte[] b) {
            return part(b, 0, b.length);
        }

        Out part(byte[] b, int offset, int length) {
            write(b, offset, length);
            return this;
        }

        /** UTF-16LE text and a NUL, as in PTP/IP's Init packets. */
        Out string16z(String s) {
            for (int i = 0; i < s.length(); i++) {
                u16(s.charAt(i));
            }
            return u16(0);
        }

        /** PTP string: count of UTF-16 units with the NUL, then the units; "" is one zero byte. */
        Out string(String s) {
            if (s.isEmpty()) {
                return u8(0);
            }
            u8(s.length() + 1);
            for (int i = 0; i < s.length(); i++) {
                u16(s.charAt(i));
            }
            return u16(0);
        }

        Out values16(int[] v) {
            for (int x : v) {
                u16(x);
            }
            return this;
        }

        Out values32(int[] v) {
            for (int x : v) {
                u32(x);
            }
            return this;
        }

        /** PTP array of u16: u32 count, then the values. */
        Out array16(int[] v) {
            return u32(v.length).values16(v);
        }
    }
}
