/*
 * Adapts a camera driven through CameraApiClient's HTTP calls to the CameraDevice interface that
 * CameraSession uses. connect() builds the client, rejects application versions starting with "1."
 * or "0.", reads the method lists and the first status, and starts rec mode; after that, isReady()
 * is polled to fetch a fresh CameraSettings, diff it against the last one and post each change to
 * the host. Commands come in as numeric codes through setIntArrayProperty, setStringProperty and
 * setIntProperty. Media is listed by getChildHandles and read by handle. The low 16 bits of a
 * handle pick an entry in objects and the high bits pick its thumbnail, while handles from -1 down
 * select URLs of fresh shots kept in pendingFiles. Live-view frames flow through commandQueue to
 * getEvents, and every instance shares one static transfer buffer.
 */
package app.camera;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Parcel;
import android.util.SparseArray;

import app.solnevia.BufferAccessor;
import app.camera.data.CameraSettings;
import app.camera.data.CameraStatus;
import app.camera.data.CameraApiClient;
import app.camera.data.HttpCameraDevice;
import app.camera.data.KeyValue;
import app.camera.data.MediaFile;
import app.camera.data.ModeSettings;
import app.camera.data.NamedValues;
import app.camera.data.PairList;
import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;
import app.exif.ExifInfo;
import app.exif.ExifListener;
import app.exif.ExifStreamParser;
import app.exif.ImageSink;
import app.http.FrameReader;
import app.http.HttpUtil;
import app.logging.Logger;
import app.transfer.DataSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class CameraRemoteDevice implements CameraDevice {
    /**
     * Mirrors whether the camera lists "Remote Shooting"; isReady flips it and stores it as
     * property 2.
     */
    private boolean remoteShooting;
    /**
     * Set by bulb start (code 15) only when live view had to be stopped, so that bulb stop (code
     * 16) knows to wait for the camera to go idle.
     */
    private boolean recording;
    /**
     * Armed after a shot; the next isReady that sees status "IDLE" with flashEnabled false
     * restarts live view and clears it.
     */
    private boolean awaitingIdle;
    /**
     * Set by close(); readRange clears it when it starts and checks it before every chunk, so a
     * copy can be stopped from another call.
     */
    private boolean stopRequested;

    /**
     * Becomes true only near the end of connect(); isConnected also needs api to be non-null.
     */
    private boolean connected;

    private CameraApiClient api;
    private CameraSession host;

    /**
     * Last snapshot from getEvent. It stays null until connect(), which hasFunction tolerates;
     * isReady compares each new snapshot against it before replacing it.
     */
    private CameraSettings status;

    /**
     * These four are fetched once, lazily, by isReady when hasFunction reports the matching
     * getter; disconnect() nulls them so the next connection fetches them again.
     */
    private NamedValues colorSetting;
    private NamedValues stillQuality;
    private ModeSettings whiteBalance;
    private PairList stillSize;

    /**
     * Keyed by each MediaFile's orientation value, which getChildHandles also uses as the low 16
     * bits of the handles it returns.
     */
    private SparseArray<MediaFile> objects;
    /**
     * Maps negative preview handles (-1 to -255) to picture URLs; readBytes and readObjectToFile
     * fetch those URLs directly.
     */
    private HashMap<Integer, String> pendingFiles;
    /**
     * Method tables from getMethodTypes; cameraMethods is read by connect() for the API version
     * and later by registerFunctionList's getProperties.
     */
    private HashMap<String, KeyValue> cameraMethods;
    private HashMap<String, KeyValue> avContentMethods;

    /**
     * Next preview handle to hand out; queueObject counts it down and wraps it.
     */
    private int nextObjectId = -1;
    /**
     * 128 KiB (131072 bytes) shared by every instance. readObjectToFile and readRange both read into it.
     */
    private static byte[] transferBuffer = new byte[128 * 1024];
    /**
     * Reads frames from the live-view URL. It is opened by closeSession and isReady after
     * startLiveview, and it is closed before every stopLiveview.
     */
    private FrameReader commandQueue = new FrameReader();

    /**
     * One static formatter for the whole class, used by createFromParcel and handed to
     * getContentList; "Z" takes offsets written like +0100.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    /**
     * api and status stay null until connect(), so the only methods that work before it are those
     * that guard against a null status.
     */
    CameraRemoteDevice(CameraSession host) {

        this.host = host;
        this.objects = new SparseArray<>();
        this.pendingFiles = new HashMap<>();
    }

    /**
     * The send helpers below run on the host through host.post. Each forwards one part of a
     * CameraSettings under a fixed option code: sendOption takes a current value and its list, and
     * storePropertyValue takes a single int.
     */
    private void sendStatusText(CameraSettings status) {
        host.sendOption((short) 18, status.currentSize, CameraStatus.statusNames);
    }

    /**
     * Used when the camera reports an empty supported list; items then holds only the current
     * value.
     */
    private void sendStatusList(CameraSettings status, ArrayList<String> items) {
        host.sendOption((short) -253, status.currentWhiteBalance, items);
    }

    private void sendStatusValue(CameraSettings status) {
        host.sendOption((short) 3, status.currentWhiteBalance, status.supportedWhiteBalances);
    }

    private void sendFocusList(CameraSettings status, ArrayList<String> items) {
        host.sendOption((short) -252, status.currentExposure, items);
    }

    private void sendFocusValue(CameraSettings status) {
        host.sendOption((short) 6, status.currentExposure, status.supportedExposures);
    }

    private void sendFlashMode(CameraSettings status) {

        host.sendOption((short) 14, status.currentColorEffect, status.supportedColorEffects);
    }

    private void sendExposureMode(CameraSettings status) {

        host.sendOption((short) 15, status.currentScene, status.supportedScenes);
    }

    private void sendZoomList(CameraSettings status, ArrayList<String> items) {
        host.sendOption((short) -251, status.currentFocusMode, items);
    }

    private void sendZoomValue(CameraSettings status) {
        host.sendOption((short) 5, status.currentFocusMode, status.supportedFocusModes);
    }

    private void sendShootModeValue(CameraSettings status) {
        host.sendOption((short) 4, status.currentIso, status.supportedIsos);
    }

    private void sendShootModeList(CameraSettings status, ArrayList<String> items) {
        // Same code as sendShootModeValue, but with the fixed list of mode names that isReady
        // builds when no ISO list is reported.
        host.sendOption((short) 4, status.currentIso, items);
    }

    /**
     * items is the whole range from zoomLevel to maxZoom built by isReady; the brightness value
     * goes under 8 and the range under 7.
     */
    private void sendBrightnessList(CameraSettings status, ArrayList<Integer> items) {
        host.storePropertyValue((short) 8, status.brightness);
        host.setPropertyList((short) 7, items.stream().mapToInt(Integer::intValue).toArray());
    }

    private void sendMinZoom(CameraSettings status) {
        host.storePropertyValue((short) 7, status.minZoom);
    }

    private void sendQuality(CameraSettings status) {
        // The list is the one the host already holds for code 9, so only the current value
        // changes.
        host.sendOption((short) 9, status.currentQuality, host.getOptionList((short) 9));
    }

    private void sendImageWidth(CameraSettings status) {
        host.storePropertyValue((short) 10, status.imageWidth);
    }

    private void sendImageHeight(CameraSettings status) {
        host.storePropertyValue((short) 12, status.imageHeight);
    }

    private void sendJpegQuality(CameraSettings status) {
        host.storePropertyValue((short) 11, status.jpegQuality);
    }

    private void sendRecordingModes(CameraSettings status) {
        host.sendOption((short) 19, status.currentRecordingMode, status.supportedRecordingModes);
    }

    private void sendShootMode(String text, ArrayList<String> items) {
        host.sendOption((short) 13, text, items);
    }

    /**
     * Publishes the white-balance name and options, then optionIndices as an int list and the
     * current index under 10. These are the same optionIndices from which setStringProperty picks
     * the middle entry for "Color Temperature".
     */
    private void sendWhiteBalance() {
        if (whiteBalance != null) {
            host.sendOption((short) 9, whiteBalance.name, whiteBalance.options);
            host.setPropertyList((short) 10, whiteBalance.optionIndices.stream().mapToInt(Integer::intValue).toArray());
            host.storePropertyValue((short) 10, whiteBalance.index);
        }
    }

    private void sendStillQuality() {

        if (stillQuality != null) {
            host.sendOption((short) 15, stillQuality.label, stillQuality.items);
        }
    }

    /**
     * ratios and widths are built by isReady from stillSize.history; the current pair supplies the
     * selected key and value.
     */
    private void sendStillSize(ArrayList ratios, ArrayList widths) {

        if (stillSize != null) {
            host.sendOption((short) 16, stillSize.current.key, ratios);
            host.sendOption((short) 17, stillSize.current.value, widths);
        }
    }

    /**
     * Removes every pending preview handle from the host and clears its flag; the map itself keeps
     * its entries.
     */
    private void clearPendingFiles() {

        for (Integer handle : pendingFiles.keySet()) {
            host.removeObject(handle, true);
            host.setHandleFlag(handle, false);
        }
    }

    private static void reportApiMissing(CameraConnectListener listener) {
        listener.onError("API 'avContent' not found. Please update 'Smart Remote Control'.");
    }

    /**
     * version is the second entry of getApplicationInfo, as checked in connect().
     */
    private static void reportVersionTooOld(CameraConnectListener listener, String version) {
        listener.onMessage("Please update 'Smart Remote Control'. Current: " + version);
    }

    private void sendRemoteShootingFlag() {
        // Stores 1 while remoteShooting is set, otherwise 0.
        host.storePropertyValue((short) 2, remoteShooting ? 1 : 0);
    }

    private void sendEventFlagOff() {
        host.storePropertyValue((short) 20, 0);
    }

    private void notifyConnected(CameraConnectListener listener, HttpCameraDevice device) {

        host.onConnected(listener, device.getDeviceId(), false);
    }

    private static void reportSetFunctionFailed(CameraConnectListener listener) {
        listener.onMessage("Cannot set camera function");
    }

    private static void reportConnectFailed(CameraConnectListener listener) {
        listener.onMessage("");
    }

    /**
     * Called after a delete with the low 16-bit key. It sets the flag on the main handle if the
     * file is verified and on the thumbnail handle (high bits all set) if it is hidden, matching
     * how getChildHandles listed them.
     */
    private void updateFileFlags(MediaFile item, int handle) {

        if (item.verified) {
            host.setHandleFlag(handle, true);
        }
        if (item.hidden) {
            host.setHandleFlag(handle | 0xffff0000, true);
        }
    }

    private void registerDeviceInfo(DeviceInfoSource source, CameraConnectListener listener) {

        host.onDeviceInfo(source, listener);
    }

    /**
     * Runs one second after a successful touch AF (scheduled through postDelayed), so any failure
     * here has no caller to report to and is dropped.
     */
    private void cancelTouchAf() {

        // release touch AF

        if (hasFunction("cancelTouchAFPosition")) {
            try {
                api.cancelTouchAutoFocus();
            } catch (Exception ex) {
                // ignore failure
            }
        }
    }

    /**
     * Returns quietly on cameras without setCameraFunction. Otherwise it asks for "Contents
     * Transfer" only while that mode is offered and re-polls getEvent(true) each round; it returns
     * only once the camera reports the mode, and only an exception from the client ends it sooner.
     */
    private void loadContentsTransfer() throws DeviceException, TransportException, CameraErrorException {

        if (!hasFunction("setCameraFunction")) {
            return;
        }

        // Preview handles from shooting are removed from the host before the camera leaves
        // shooting mode.
        host.post(this::clearPendingFiles);

        while (!"Contents Transfer".equals(status.currentFlashMode)) {
            if (status.supportedFlashModes.contains("Contents Transfer")) {
                api.setCameraFunction("Contents Transfer");
            }
            status = api.getEvent(true);
        }
    }

    /**
     * Same polling loop as loadContentsTransfer, but toward "Remote Shooting", after the host
     * session is reset; the recording modes are re-sent once the mode is reached.
     */
    private void loadRemoteShooting() throws DeviceException, TransportException, CameraErrorException {

        if (!hasFunction("setCameraFunction")) {
            return;
        }
        host.resetSession();

        Logger.log("cf: " + status.currentFlashMode);
        while (!"Remote Shooting".equals(status.currentFlashMode)) {

            if (status.supportedFlashModes.contains("Remote Shooting")) {
                api.setCameraFunction("Remote Shooting"); // switch to shooting mode
            }
            status = api.getEvent(true);
        }

        host.post(this::sendCurrentRecordingModes); // update view
    }

    private void sendCurrentRecordingModes() {
        host.sendOption((short) 19, status.currentRecordingMode, status.supportedRecordingModes);
    }

    /**
     * takePicture may return several URLs; only the first becomes a preview handle.
     */
    private void fetchLatestObject() throws DeviceException, TransportException, CameraErrorException {

        ArrayList<String> urls = api.takePicture();
        if (urls.size() > 0) {
            queueObject(urls.get(0));
        }
    }

    /**
     * Hands out handles -1, -2 and so on. After key -255 is stored, nextObjectId reaches -256 and
     * goes back to -1, and all pending flags are cleared; later keys overwrite the entries left
     * from the previous round.
     */
    private void queueObject(String url) {

        // handles count down from -1 and wrap around before -256
        final int key = nextObjectId;
        pendingFiles.put(key, url);
        host.post(() -> notifyObjectAdded(key));

        if (--nextObjectId <= -256) {
            nextObjectId = -1;
            host.post(this::notifyObjectsCleared);
        }
    }

    /**
     * Tests whether the name is in status.supportedSizes, which every caller treats as the list of
     * API calls the camera currently offers; it is false before the first getEvent.
     */
    private boolean hasFunction(String function) {
        return status != null && status.supportedSizes != null
                && status.supportedSizes.contains(function);
    }

    private void notifyObjectAdded(int key) {
        host.addObject(key);
    }

    private void notifyObjectsCleared() {

        for (Integer key : pendingFiles.keySet()) {
            host.setHandleFlag(key, false);
        }
    }

    private void sendRemoteShootingOn() {

        host.storePropertyValue((short) 2, 1);
    }

    private void sendRemoteShootingOff() {

        host.storePropertyValue((short) 2, 0);
    }

    private void sendFlashEnabled(CameraSettings status) {
        host.storePropertyValue((short) 1, status.flashEnabled ? 1 : 0);
    }

    private void sendSupportsLiveView(CameraSettings status) {
        host.storePropertyValue((short) 20, status.supportsLiveView ? 1 : 0);
    }

    @Override
    public ImageSink openStream(OutputStream buffer, ExifListener listener, short orientation) {
        return new ExifStreamParser(buffer, listener);
    }

    /**
     * Codes are tested one after another with separate ifs; the values differ, so one call runs at
     * most one branch, and unknown codes do nothing.
     */
    @Override
    public void setIntArrayProperty(short code, int[] items, int value)
            throws DeviceException, CameraErrorException, TransportException {

        // Shutter release. Outside "Continuous" mode, a camera with flashEnabled set first gets
        // its live view closed and stopped, and awaitingIdle lets isReady restart it once the
        // camera is idle again.
        if (code == 4110) {

            if (!status.currentMeteringMode.equals("Continuous")) {

                if (status.flashEnabled) {
                    commandQueue.close();
                    api.stopLiveview();
                    awaitingIdle = true;
                }
                fetchLatestObject();
            } else {

                // In continuous mode the shutter gives only a burst: start, wait 500 ms, stop.
                api.startContShooting();

                // record only a short time
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                api.stopContShooting();
            }
        }
        // Press-and-hold start: continuous mode keeps shooting until code 4 arrives, and any other
        // mode takes one picture and waits for idle.
        if (code == 3) {

            if (status.flashEnabled) {

                commandQueue.close();
                api.stopLiveview();
            }
            if (status.currentMeteringMode.equals("Continuous")) {
                api.startContShooting();
            } else {
                awaitingIdle = true;
                fetchLatestObject();
            }
        }
        if (code == 4 && status.currentMeteringMode.equals("Continuous")) {
            api.stopContShooting();
            awaitingIdle = true;
        }
        // Bulb start; recording remembers whether live view was stopped here.
        if (code == 15) {
            if (status.flashEnabled) {
                commandQueue.close();
                api.stopLiveview();
                recording = true;
            } else {
                recording = false;
            }
            api.startBulbShooting();
        }
        if (code == 16) {
            api.stopBulbShooting();
            if (recording) {
                awaitingIdle = true;
            }
        }
        if (code == 5) {

            loadRemoteShooting();
        }
        // Half press. Any touch-AF point is released first when the camera supports that.
        if (code == 6) {

            if (hasFunction("cancelTouchAFPosition")) {
                api.cancelTouchAutoFocus();
            }

            // half press shutter
            api.halfPressShutter();
        }
        if (code == 7) {

            api.cancelHalfPressShutter();
        }
        if (code == 8) {

            // items holds percentages, so 25 and 75 become 0.25 and 0.75. On success the point is
            // released after 1000 ms; on failure it is released at once.
            boolean autofocus = api.touchAutoFocus(items[0] / 100.0, items[1] / 100.0);
            if (!autofocus) {
                if (hasFunction("cancelTouchAFPosition")) {
                    api.cancelTouchAutoFocus();
                }

            } else {
                host.postDelayed(1000, this::cancelTouchAf);
            }
        }
        if (code == 19) {

            Logger.log("startTouchaf");
        }
        if (code == 20 && hasFunction("cancelTouchAFPosition")) {

            api.cancelTouchAutoFocus();
        }
        // Zoom codes: 9 and 10 step in and out once, 11 and 13 start zooming, and 12 and 14 stop
        // it.
        if (code == 9) {

            api.zoom("in", "1shot");
        }
        if (code == 11) {
            api.zoom("in", "start");
        }
        if (code == 12) {
            api.zoom("in", "stop");
        }
        if (code == 10) {
            api.zoom("out", "1shot");
        }
        if (code == 13) {
            api.zoom("out", "start");
        }
        if (code == 14) {
            api.zoom("out", "stop");
        }
        if (code == 17) {

            // start movie recording
            api.startMovieRec();
        }
        if (code == 18) {

            // stop movie recording
            api.stopMovieRec();
        }
    }

    @Override
    public byte[] readBytes(int handle, int size) throws DeviceException, CameraErrorException, TransportException {

        // Matches 0xffffff00 to 0xffffffff, that is -256 to -1: -3 is 0xfffffffd, which matches,
        // while -257 masks to 0xfffffe00 and any non-negative handle fails.
        boolean preview = (handle & ~0xff) == 0xffffff00;
        if (preview) {

            try {
                return HttpUtil.fetchBytes(pendingFiles.get(handle));
            } catch (IOException | NullPointerException ex) {
                ex.printStackTrace();
                throw new CameraErrorException((short) 1);
            }
        }

        MediaFile item = objects.get(handle & 0xffff);

        try {
            return HttpUtil.fetchBytes(item.uploader);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    @Override
    public void close() {
        stopRequested = true;
    }

    @Override
    public int getPropertyValue(short code)
            throws CameraErrorException, DeviceException, TransportException {

        return 0;
    }

    @Override
    public List<Integer> listHandles() throws DeviceException, TransportException, CameraErrorException {
        return getChildHandles(0);
    }

    @Override
    public void setStringProperty(short code, String value) throws CameraErrorException, DeviceException, TransportException {
        if (code == 3) {

            api.setShutterSpeed(value);
        }
        if (code == 5) {

            api.setIsoSpeedRate(value);
        }
        if (code == 6) {

            // adjust aperture size
            api.setFNumber(value);
        }
        if (code == 14) {

            if (hasFunction("cancelTouchAFPosition")) {
                api.cancelTouchAutoFocus();
            }

            api.setFocusMode(value);
        }

        if (code == 9) {

            // Needs whiteBalance to have been loaded by isReady. With five optionIndices, the
            // entry at index 2 is used.
            if (value.equals("Color Temperature")) {

                // apply intermediate value
                api.setColorTemperature(whiteBalance.optionIndices.get(whiteBalance.optionIndices.size() / 2));
            } else {

                api.setWhiteBalanceMode(value);
            }
        }
        if (code == 13) {

            // The strings come from isReady. "Selftimer " is 10 characters long, so "Selftimer 10"
            // yields 10.
            if (value.startsWith("Selftimer")) {

                int time = Integer.parseInt(value.substring(10));
                api.setSelfTimer(time);
            } else {

                // first reset seltimer
                if (status.frameRate != 0) {
                    api.setSelfTimer(0);
                }

                if (value.startsWith("Continuous")) {

                    if (!status.currentMeteringMode.equals("Continuous")) {

                        // first select continuous mode
                        api.setContShootingMode("Continuous");
                        // The pause gives the camera time after switching to continuous mode
                        // before the speed is set.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // isReady builds these options as "Continuous " plus a capture mode, so
                    // cutting 11 characters gets back exactly that capture mode.
                    String speed = value.substring(11);
                    api.setContShootingSpeed(speed);
                } else {
                    api.setContShootingMode(value);
                }
            }
        }
    }

    @Override
    public void setArrayProperty(short code, int[] values) throws CameraErrorException, DeviceException, TransportException {

    }

    @Override
    public void resetDevice() throws DeviceException, TransportException, CameraErrorException {

    }

    @Override
    public void setIntProperty(short code, int value) throws CameraErrorException, DeviceException, TransportException {

        // A setting the camera names by labels: the value is the index of the label to set.
        ArrayList<String> labels = host.getOptionList(code);
        // value is an index into the host's list for this code, so 1 selects the second label; an
        // index outside the list throws.
        if (labels != null) {
            setStringProperty(code, labels.get(value));
        }

        if (code == 7) {

            api.setExposureCompensation(value);
        }
        if (code == 10) {

            api.setColorTemperature(value);
        }
    }

    @Override
    public void setByteProperty(short code, byte value) throws CameraErrorException, DeviceException, TransportException {

    }

    @Override
    public BufferAccessor getCurrentInfo() throws DeviceException, TransportException, CameraErrorException {
        return null;
    }

    @Override
    public void setPropertyPair(short code, short value) throws CameraErrorException, DeviceException, TransportException {

    }

    @Override
    public void readPart(int handle, long offset, int size, DataSink slice)
            throws DeviceException, CameraErrorException, TransportException {
        // offset is narrowed to int, so only offsets up to Integer.MAX_VALUE keep their value.
        readRange(handle, (int) offset, size, slice);
    }

    @Override
    public ObjectInfo createFromParcel(Parcel in) {

        final String fileName = in.readString();
        final boolean isProtected = in.readInt() != 0;
        final short desc = (short) in.readInt();
        final String text = in.readString();
        final long size = in.readLong();
        Date value;
        try {
            value = dateFormat.parse(text);
        } catch (ParseException e) {
            value = new Date();
        }
        final Date date = value;

        return new ObjectInfo() {

            @Override
            public int getObjectFormat() {
                return 65537;
            }

            @Override
            public int getAssociationType() {
                return 0;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public String getFileName() {
                return fileName;
            }

            @Override
            public String getCompressedSize() {
                return text;
            }

            @Override
            public boolean isProtected() {
                return isProtected;
            }

            @Override
            public short getAssociationDesc() {
                return desc;
            }

            @Override
            public Date getDate() {
                return date;
            }

            @Override
            public void writeToParcel(Parcel dest) {

                dest.writeString(getFileName());
                dest.writeInt(isProtected() ? 1 : 0);
                dest.writeInt(getAssociationDesc());
                dest.writeString(getCompressedSize());
                dest.writeLong(getSize());
            }

            @Override
            public long getSize() {
                return size;
            }

            @Override
            public boolean isValid() {
                // Valid only when both strings were present in the parcel.
                return fileName != null && text != null;
            }
        };
    }

    @Override
    public ObjectInfo getObjectInfo(int handle) throws CameraErrorException, DeviceException, TransportException {

        boolean preview = (handle & ~0xff) == 0xffffff00;
        if (preview) {

            return new ObjectInfo() {

                @Override
                public Date getDate() {
                    return new Date();
                }

                @Override
                public int getObjectFormat() {
                    return 65537;
                }

                @Override
                public boolean isProtected() {
                    return true;
                }

                @Override
                public int getAssociationType() {
                    return 0;
                }

                @Override
                public short getAssociationDesc() {
                    return (short) 0x3808;
                }

                @Override
                public int getParentHandle() {
                    return 0;
                }

                @Override
                public String getCompressedSize() {
                    return "";
                }

                @Override
                public String getFileName() {
                    return "preview_" + handle;
                }

                @Override
                public void writeToParcel(Parcel dest) {

                }

                @Override
                public long getSize() {
                    return 0;
                }

                @Override
                public boolean isValid() {
                    return true;
                }
            };
        }

        MediaFile photo = null;
        int i = handle & 0xffff;
        // For handle 0xffff0005, i is 5 and the thumbnail is chosen; for handle 5 the main file
        // is.
        boolean isImageReference = (handle & ~0xffff) != 0; // high bits select the thumbnail
        photo = objects.get(i);
        if (photo != null) {

            if (photo.deleted) {
                // A deleted entry always resolves to its sub file, whatever the high bits say.
                return photo.subFile();
            }

            if (isImageReference) {
                return photo.thumbFile();
            }

            return photo.mainFile();
        }

        return null;
    }

    @Override
    public String getDisplayName(Context context, int handle) {

        MediaFile photo = objects.get(handle & 0xffff);
        if (photo != null) {
            if (photo.deleted) {
                return photo.subFilePath;
            }
            return photo.camera;
        }
        return "";
    }

    @Override
    public void readObjectToFile(int handle, File targetFile, DataSink buffer, ExifListener listener)
            throws DeviceException, CameraErrorException, TransportException {

        boolean preview = (handle & ~0xff) == 0xffffff00;
        if (preview) {

            try {
                byte[] data = HttpUtil.fetchBytes(pendingFiles.get(handle));
                try (FileOutputStream output = new FileOutputStream(targetFile)) {
                    output.write(data);
                }
                return;
            } catch (IOException | NullPointerException ex) {
                ex.printStackTrace();
                throw new CameraErrorException((short) 1);
            }
        }

        MediaFile item = objects.get(0xffff & handle);
        if (item == null) {
            return; // item not found
        }

        boolean isImageReference = (0xffff & handle) != handle; // high bits select the thumbnail
        // A thumbnail handle with a null buffer falls through to the main-file copy.
        if (isImageReference && buffer != null) {

            ImageSink dst = buffer instanceof ImageSink ? (ImageSink) buffer : null;

            try (InputStream input = HttpUtil.openStream(item.thumbFilePath)) {
                if (input != null) {

                    // Each pass reads one chunk, up to 131072 bytes, and stops at end of stream or
                    // once an ImageSink reports that it has all it needs; plain sinks get the
                    // whole stream.
                    do {
                        int amount = input.read(transferBuffer);
                        if (amount == -1) {
                            break;
                        }
                        buffer.write(0, 0, 0, transferBuffer, 0, amount);
                    } while (!(dst != null && dst.isFinished()));
                    input.close();

                } else {
                    throw new DeviceException("stream is null");
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                throw new DeviceException("IOException getObject" + ex.getMessage());
            }

        } else {

            try (FileOutputStream destination = new FileOutputStream(targetFile);
                 InputStream input = HttpUtil.openStream(item.mainFilePath)) {
                if (input != null) {
                    try {
                        int amount;
                        while ((amount = input.read(transferBuffer)) != -1) {
                            destination.write(transferBuffer, 0, amount);
                        }
                        destination.close();
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A partial copy is deleted before the error is passed on, so no truncated
                        // file is left behind.
                        targetFile.delete();
                        throw ex;
                    }
                    if (listener != null) {
                        ExifInfo info = new ExifInfo();
                        ExifInterface exif;
                        try {
                            exif = new ExifInterface(targetFile.getAbsolutePath());
                            // Missing tags fall back to orientation 1, width 0, height 1, ISO 1
                            // and focal length 0. If the EXIF read itself fails, the listener
                            // still gets whatever fields were set by then.
                            info.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                            info.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                            info.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                            info.iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 1);
                            info.focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
                            // The three rational tags are parsed and rounded by CameraSession's
                            // helpers with 3 as the precision argument.
                            info.exposureTime = CameraSession.roundTo(CameraSession.parseRational(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)), 3);
                            info.exposureBias = CameraSession.roundTo(CameraSession.parseRational(exif
                                    .getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE)), 3);
                            info.fNumber = CameraSession.roundTo(CameraSession.parseRational(exif
                                    .getAttribute(ExifInterface.TAG_F_NUMBER)), 3);

                            float[] location = new float[2];
                            // Latitude and longitude are set only when the file carries a
                            // position.
                            if (exif.getLatLong(location)) {
                                info.latitude = location[0];
                                info.longitude = location[1];
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        listener.onExifInfo(info);
                    }
                } else {
                    throw new DeviceException("stream is null");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new DeviceException("IOException getObject" + ex.getMessage());
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected && api != null;
    }

    @Override
    public void deleteObject(int handle) throws TransportException, DeviceException, CameraErrorException {

        int key = handle & 0xffff;
        MediaFile item = objects.get(key);
        if (item != null && (handle != key || !item.hidden)) {
            api.deleteContent(item.directory);
            host.post(() -> updateFileFlags(item, key));
        } else {
            throw new CameraErrorException((short) -24533);
        }
    }

    @Override
    public boolean isReady()
            throws CameraErrorException, DeviceException, TransportException {

        if (isConnected()) {

            // This local shadows the field; the posted lambdas capture it, so the host gets this
            // exact snapshot even after the field is replaced.
            CameraSettings status = api.getEvent(false);

            if (hasFunction("setCameraFunction")) {

                // remoteShooting flips only on an actual change in whether "Remote Shooting" is
                // offered, so the host gets one update per change.
                if (!remoteShooting && hasFunction("setCameraFunction")
                        && status.supportedFlashModes.contains("Remote Shooting")) {

                    remoteShooting = true;
                    host.post(this::sendRemoteShootingOn);

                } else if (remoteShooting && (!hasFunction("setCameraFunction")
                        || !status.supportedFlashModes.contains("Remote Shooting"))) {

                    remoteShooting = false;
                    host.post(this::sendRemoteShootingOff);
                }
            }
            if (this.status.flashEnabled != status.flashEnabled) {
                host.post(() -> sendFlashEnabled(status));
            }
            if (this.status.supportsLiveView != status.supportsLiveView) {
                host.post(() -> sendSupportsLiveView(status));
            }

            // resume liveview when shooting finished
            if (!this.status.flashEnabled && awaitingIdle && status.currentSize.equals("IDLE")) {

                awaitingIdle = false;
                recording = false;
                String url = api.startLiveview();
                try {
                    commandQueue.open(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!this.status.currentSize.equals(status.currentSize)) {
                host.post(() -> sendStatusText(status));
            }
            if (!status.currentWhiteBalance.equals(this.status.currentWhiteBalance)
                    || status.supportedWhiteBalances.size() != this.status.supportedWhiteBalances.size()) {

                // An empty supported list still gives the host a one-entry list holding the
                // current value; the exposure and focus blocks below do the same.
                if (status.supportedWhiteBalances.size() == 0) {
                    ArrayList<String> options = new ArrayList<>();
                    options.add(status.currentWhiteBalance);
                    host.post(() -> sendStatusList(status, options));

                } else {
                    host.post(() -> sendStatusValue(status));
                }
            }

            if (!status.currentExposure.equals(this.status.currentExposure)
                    || status.supportedExposures.size() != this.status.supportedExposures.size()) {

                if (status.supportedExposures.size() == 0) {

                    ArrayList<String> options = new ArrayList<>();
                    options.add(status.currentExposure);
                    host.post(() -> sendFocusList(status, options));

                } else {
                    host.post(() -> sendFocusValue(status));
                }
            }
            if (!status.currentColorEffect.equals(this.status.currentColorEffect)
                    || status.supportedColorEffects.size() != this.status.supportedColorEffects.size()) {

                host.post(() -> sendFlashMode(status));
            }
            if (!status.currentScene.equals(this.status.currentScene)
                    || status.supportedScenes.size() != this.status.supportedScenes.size()) {

                host.post(() -> sendExposureMode(status));
            }
            if (!status.currentFocusMode.equals(this.status.currentFocusMode)
                    || status.supportedFocusModes.size() != this.status.supportedFocusModes.size()) {

                if (status.supportedFocusModes.size() == 0) {
                    ArrayList<String> options = new ArrayList<>();
                    options.add(status.currentFocusMode);
                    host.post(() -> sendZoomList(status, options));

                } else {
                    host.post(() -> sendZoomValue(status));
                }
            }
            // Only a change of the current value is checked here. With no reported list, a fixed
            // list of five mode names is sent instead.
            if (!status.currentIso.equals(this.status.currentIso)) {

                if (status.supportedIsos.size() > 0) {
                    host.post(() -> sendShootModeValue(status));

                } else {
                    ArrayList<String> options = new ArrayList<>();
                    options.add("Manual");
                    options.add("Shutter");
                    options.add("Aperture");
                    options.add("Program Auto");
                    options.add("Intelligent Auto");
                    host.post(() -> sendShootModeList(status, options));
                }
            }

            // Sent only when zoom data is present, brightness is nonzero and the zoom bounds
            // changed; zoomLevel 2 with maxZoom 5 gives [2, 3, 4, 5].
            if ((status.zoomLevel != 0 || status.maxZoom != 0)
                    && status.brightness != 0 && (status.zoomLevel != this.status.zoomLevel
                    || status.maxZoom != this.status.maxZoom)) {

                ArrayList<Integer> options = new ArrayList<>();
                for (int i = status.zoomLevel; i <= status.maxZoom; i++) {
                    options.add(i);
                }
                host.post(() -> sendBrightnessList(status, options));
            }

            if (status.minZoom != this.status.minZoom) {
                host.post(() -> sendMinZoom(status));
            }

            if (!status.currentQuality.equals(this.status.currentQuality)) {
                host.post(() -> sendQuality(status));
            }
            if (status.imageWidth != this.status.imageWidth) {
                host.post(() -> sendImageWidth(status));
            }
            if (status.imageHeight != this.status.imageHeight) {
                host.post(() -> sendImageHeight(status));
            }
            if (status.jpegQuality != this.status.jpegQuality) {
                host.post(() -> sendJpegQuality(status));
            }

            if (!status.currentRecordingMode.equals(this.status.currentRecordingMode)
                    || status.supportedRecordingModes.size() != this.status.supportedRecordingModes.size()) {

                Logger.log(status.currentRecordingMode);
                host.post(() -> sendRecordingModes(status));
            }

            // Rebuilds the drive-mode list: each metering mode, with "Continuous" expanded once
            // per capture mode, then "Selftimer n" for every nonzero frame rate. The current text
            // becomes "Continuous X" in continuous mode, and a nonzero frameRate such as 10
            // overrides it with "Selftimer 10"; setStringProperty code 13 parses exactly these
            // strings.
            if (!status.currentMeteringMode.equals(this.status.currentMeteringMode)
                    || !status.currentCaptureMode.equals(this.status.currentCaptureMode)
                    || status.frameRate != this.status.frameRate) {

                String text = status.currentMeteringMode;

                if (text.equals("Continuous")) {

                    text += " " + status.currentCaptureMode;
                }

                ArrayList<String> options = new ArrayList<>();
                for (String item : status.supportedMeteringModes) {

                    if (item.equals("Continuous")) {
                        for (String subItem : status.supportedCaptureModes) {
                            options.add(item + " " + subItem);
                        }
                    } else {

                        options.add(item);
                    }
                }

                if (status.frameRate != 0) {
                    text = "Selftimer " + status.frameRate;
                }

                for (int mode : status.supportedFrameRates) {

                    if (mode == 0) {
                        continue;
                    }

                    options.add("Selftimer " + mode);
                }

                String finalText = text;
                host.post(() -> sendShootMode(finalText, options));
            }

            // Each getter runs at most once per connection; colorSetting is stored but not sent.
            if (whiteBalance == null && hasFunction("getAvailableWhiteBalance")) {
                whiteBalance = api.getAvailableWhiteBalance();
                host.post(this::sendWhiteBalance);
            }
            if (colorSetting == null && hasFunction("getAvailableColorSetting")) {
                colorSetting = api.getAvailableColorSetting();
            }
            if (stillQuality == null && hasFunction("getAvailableStillQuality")) {
                stillQuality = api.getAvailableStillQuality();
                host.post(this::sendStillQuality);
            }
            if (stillSize == null && hasFunction("getAvailableStillSize")) {
                stillSize = api.getAvailableStillSize();

                ArrayList<String> ratios = new ArrayList<>();
                ArrayList<String> widths = new ArrayList<>();
                for (PairList.Pair entry : stillSize.history) {
                    ratios.add(entry.key);
                    widths.add(entry.value);
                }
                host.post(() -> sendStillSize(ratios, widths));
            }

            // Every URL in either list becomes a new preview handle through queueObject.
            if (status.supportedResolutions.size() > 0) {

                for (String url : status.supportedResolutions) {
                    queueObject(url);
                }
            }

            if (status.supportedFormats.size() > 0) {

                for (String url : status.supportedFormats) {
                    queueObject(url);
                }
            }

            this.status = status;
            return true;
        }
        return false;
    }

    @Override
    public void closeSession() throws DeviceException, TransportException, CameraErrorException {

        loadRemoteShooting();
        if (hasFunction("setLiveviewFrameInfo")) {
            api.setLiveviewFrameInfo(true);
        }

        CameraApiClient client = api;
        if (client == null) {
            return;
        }

        String url = client.startLiveview();
        Logger.log(url);
        try {
            commandQueue.open(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        status = new CameraSettings();
    }

    @Override
    public byte[] getEvents()
            throws CameraErrorException, DeviceException, TransportException {

        if (commandQueue.isOpen()) {

            try {
                return commandQueue.readFrame();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new byte[0];
    }

    /**
     * Posts a device-info source to the host. getProperties reads cameraMethods when it is called,
     * so connect() must have filled it; with getEvent and startLiveview both present, it returns
     * eight codes.
     */
    public void registerFunctionList(HttpCameraDevice device, CameraConnectListener listener) {

        final HttpCameraDevice finalDevice = device;
        DeviceInfoSource source = new DeviceInfoSource() {
            @Override
            public String getManufacturer() {
                return finalDevice.getVendor();
            }

            @Override
            public String getDeviceName() {
                return "";
            }

            @Override
            public short[] getOperations() {
                return new short[0];
            }

            @Override
            public String getVersion() {
                return "1";
            }

            @Override
            public short[] getEvents() {
                return new short[0];
            }

            @Override
            public short[] getProperties() {
                ArrayList<Short> items = new ArrayList<>();
                items.add((short) 4110);
                items.add((short) 5);
                items.add((short) 6);
                items.add((short) 7);
                items.add((short) 19);
                items.add((short) 20);
                if (cameraMethods.containsKey("getEvent")) {
                    items.add((short) 1);
                }
                if (cameraMethods.containsKey("startLiveview")) {
                    items.add((short) 2);
                }
                int i = 0;
                short[] values = new short[items.size()];
                for (short code : items) {
                    values[i++] = code;
                }
                return values;
            }

            @Override
            public String getModel() {
                return finalDevice.getModelName();
            }

            @Override
            public boolean isValid() {
                return true;
            }
        };

        host.post(() -> registerDeviceInfo(source, listener));
    }

    @Override
    public void openSession()
            throws DeviceException, TransportException, CameraErrorException {

        commandQueue.close();
        api.stopLiveview();

        while (status.flashEnabled) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            isReady(); // update status flag
        }
    }

    @Override
    public List<Integer> getChildHandles(int parentHandle) throws DeviceException, TransportException, CameraErrorException {

        if (!isConnected()) {
            return null;
        }

        objects.clear();
        ArrayList<Integer> items = new ArrayList<>();

        if (api.getServiceUrl("avContent") == null) {
            return items;
        }

        // switch the camera to contents transfer
        loadContentsTransfer();

        // read the content lists in pages of 100 entries
        for (String scheme : api.getSchemeList()) {
            for (String source : api.getSourceList(scheme)) {

                // Pages of 100: a count of 250 reads at offsets 0, 100 and 200, which is three
                // calls.
                int offset = 0;
                int step = 100;
                int remaining = api.getContentCount(source);
                while (offset < remaining) {

                    ArrayList<MediaFile> files = api.getContentList(source, offset, step, dateFormat);
                    Logger.log(files.size() + " items read");

                    for (MediaFile photo : files) {

                        // A verified file adds its main handle, and a hidden one adds the
                        // thumbnail handle with the high 16 bits set; either way the file is
                        // stored under its orientation key.
                        if (photo.verified) {
                            items.add(photo.orientation);
                        }
                        if (photo.hidden) {
                            items.add(0xffff0000 | photo.orientation);
                        }

                        objects.append(photo.orientation, photo);
                    }
                    offset += step;
                }
            }
        }

        return items;
    }

    @Override
    public void readRange(int handle, int offset, int size, DataSink sink)
            throws DeviceException, CameraErrorException, TransportException {

        int key = 0xffff & handle;
        MediaFile item = objects.get(key);
        if (item == null) {
            return;
        }

        boolean isImageReference = key != handle; // high bits select the thumbnail
        stopRequested = false;
        // A deleted entry reads its sub file; otherwise the high handle bits choose the thumbnail
        // over the main file.
        String url = item.deleted ? item.subFilePath : isImageReference ? item.thumbFilePath : item.mainFilePath;

        try (InputStream input = HttpUtil.openStream(url)) {
            if (input == null) {
                throw new DeviceException("stream is null");
            }
            // copy the bytes from offset to offset + size, until the end of the stream or until
            // close() is called
            long position = 0;
            while (!stopRequested && position < (long) offset + size) {
                int amount = input.read(transferBuffer);
                if (amount == -1) {
                    break;
                }
                // Example with offset 150000, size 10000 and full 131072-byte chunks: chunk one
                // gives from 150000 and to 131072, so nothing is written; chunk two gives from
                // 18928 and to 28928, so 10000 bytes are written and the loop ends. Short reads
                // are handled by the same arithmetic.
                int from = (int) Math.max(0, offset - position);
                int to = (int) Math.min(amount, (long) offset + size - position);
                if (from < to) {
                    sink.write(0, 0, 0, transferBuffer, from, to - from);
                }
                position += amount;
            }
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new DeviceException("IOException getObject" + ex.getMessage());
        }
    }

    @Override
    public void disconnect() {
        host.post(this::clearPendingFiles);

        // reset flags
        whiteBalance = null;
        colorSetting = null;
        stillQuality = null;
        stillSize = null;
        status = new CameraSettings();

        if (api != null && connected) {

            try {
                api.stopRecMode();
            } catch (TransportException e1) {
                e1.printStackTrace();
            } catch (DeviceException e1) {
                e1.printStackTrace();
            } catch (CameraErrorException e1) {
                e1.printStackTrace();
            }
            connected = false;
            api = null;
        }
    }

    /**
     * Returns false when already connected. Otherwise it creates a fresh client and probes the
     * camera, allowing up to about four seconds of waits; every client error is reported to the
     * listener as an empty message.
     */
    boolean connect(HttpCameraDevice device, CameraConnectListener listener, Context context) {

        if (api != null && connected) {
            // already connected
            return false;
        }
        connected = false;

        api = new CameraApiClient(device);

        try {
            // A missing avContent service only triggers a warning; the connection goes on.
            if (!device.hasService("avContent")) {
                host.post(() -> reportApiMissing(listener));
            }

            ArrayList<String> values = api.getApplicationInfo();
            for (String item : values) {
                Logger.log(item);
            }
            // The second application-info entry is the version; "2.1.0" passes, while "1.4" or
            // "0.9" stops the connection.
            if (values.size() > 1) {
                String version = values.get(1);
                if (version.startsWith("1.") || version.startsWith("0.")) {
                    host.post(() -> reportVersionTooOld(listener, version));
                    return false;
                }
            }

            cameraMethods = api.getMethodTypes("camera");
            for (KeyValue value : cameraMethods.values()) {
                Logger.log(value.key + " " + value.value);
            }

            avContentMethods = api.getMethodTypes("avContent");
            for (KeyValue value : avContentMethods.values()) {
                Logger.log(value.key + " " + value.value);
            }
            // The API version is taken from the value listed for getEvent.
            if (cameraMethods.containsKey("getEvent")) {
                api.setApiVersion(cameraMethods.get("getEvent").value);
            }

            // update current status
            status = api.getEvent(false);
            Logger.log("status: " + status.currentSize);

            // After starting rec mode, the camera gets one second before status is read again.
            if (hasFunction("startRecMode")) {

                api.startRecMode();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                status = api.getEvent(true);
                Logger.log("status: " + status.currentSize);
            }
            // The camera gets up to three more polls, one second apart, to start offering
            // setCameraFunction.
            for (int i = 0; i < 3 && !hasFunction("setCameraFunction"); i++) {

                // wait some time
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                status = api.getEvent(false);
            }

            connected = true;
            // Cameras without setCameraFunction are treated as permanently in remote shooting.
            remoteShooting = !hasFunction("setCameraFunction");
            host.post(this::sendRemoteShootingFlag);
            host.post(this::sendEventFlagOff);

            if (!connected) {
                host.post(() -> reportSetFunctionFailed(listener));
                return false;
            }

            // execute callback
            host.post(() -> notifyConnected(listener, device));
            return true;

        } catch (DeviceException | TransportException | CameraErrorException e) {
            host.post(() -> reportConnectFailed(listener));
            return false;
        }
    }
}
