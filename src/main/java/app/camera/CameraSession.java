package app.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.camera.data.HttpCameraDevice;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.ptpandroid.PtpDownloadJob;

import app.errors.CameraErrorException;
import app.exif.ExifInfo;
import app.exif.ExifListener;
import app.exif.ImageSink;
import app.logging.Logger;
import app.properties.CameraValue;
import app.solnevia.ValueRecord;
import app.transfer.DataSink;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The hub between the screens and one camera: owns the CameraDevice and the cache, runs every
 * device call on one worker thread, polls the camera's events, and tells the registered
 * DeviceEventListeners on the UI thread.
 */
public class CameraSession {

    /**
     * A device call run on the worker; its errors are logged.
     */
    private interface DeviceTask {
        void run() throws Exception;
    }

    private static final int POLL_INTERVAL_MS = 500;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final CacheDatabaseHelper cache;
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    private CameraDevice device;
    private CameraEventListener driver;
    private DeviceInfoSource deviceInfo;
    private String deviceName;
    private boolean usb;
    private ScheduledFuture<?> polling;
    private ArrayList<Integer> handles;
    private final SparseArray<ObjectInfo> objectInfos = new SparseArray<>();
    private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
    private final SparseArray<Bitmap> largeBitmaps = new SparseArray<>();
    /** Read on the worker too, by the model driver. */
    private final ConcurrentHashMap<Short, Integer> propertyValues = new ConcurrentHashMap<>();
    private final HashMap<Short, int[]> propertyArrays = new HashMap<>();
    private final HashMap<Short, ArrayList<Integer>> propertyLists = new HashMap<>();
    private final HashMap<Short, ArrayList<String>> optionLists = new HashMap<>();
    private final HashMap<Short, String> propertyStrings = new HashMap<>();
    private final HashMap<Short, ValueRecord> propertyDescs = new HashMap<>();
    private final AtomicInteger queuedRequests = new AtomicInteger();
    private final AtomicInteger queuedTransfers = new AtomicInteger();
    private ValueCallback captureCallback;
    private volatile boolean liveViewOn;
    /** initiateCapture switched the camera to Remote Shooting (op 5); listing switches it back. */
    private volatile boolean remoteShooting;
    /** keepBusyInBackground restarted the polling. */
    private boolean keptBusy;
    /** stopPolling stopped the polling: the next screen that starts brings it back. */
    private boolean pollingStopped;
    /**
     * A screen started again after the last one stopped: the camera's events (and a lost
     * connection) are polled again, and a bulb or interval run's polling stays on.
     */
    private final Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            keptBusy = false;
            if (pollingStopped) {
                startPolling();
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    public CameraSession(Context context) {
        this.context = context.getApplicationContext();
        this.cache = new CacheDatabaseHelper(this.context);
        ((Application) this.context).registerActivityLifecycleCallbacks(screens);
    }

    /**
     * Connects to a PTP/IP camera, then reads its device info; the outcome reaches the listener
     * and, once connected, the DeviceEventListeners' onConnected.
     */
    public void connect(String host, byte[] guid, CameraConnectListener listener) {
        CameraConnection connection = new CameraConnection(this);
        device = connection;
        worker.execute(() -> {
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (IOException e) {
                post(() -> listener.onError(e.getMessage()));
                return;
            }
            if (connection.connectWifiDevice(address, guid, listener)) {
                connection.refreshDeviceInfo(false, listener, true);
            }
        });
    }

    /**
     * Connects to a camera on USB that the app holds the permission for, then reads its device
     * info; the outcome reaches the listener as for connect.
     */
    public void connectUsb(UsbManager manager, int deviceId, CameraConnectListener listener) {
        CameraConnection connection = new CameraConnection(this);
        device = connection;
        worker.execute(() -> {
            if (connection.connectUsbDevice(manager, deviceId, listener)) {
                connection.refreshDeviceInfo(false, listener, false);
            }
        });
    }

    private void runOnWorker(DeviceTask task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.log("session: " + e);
            }
        });
    }

    /**
     * A download or thumbnail read on the worker, counted by getQueuedTransfers until it has run.
     */
    private void runTransfer(DeviceTask task) {
        queuedTransfers.incrementAndGet();
        runOnWorker(() -> {
            try {
                task.run();
            } finally {
                queuedTransfers.decrementAndGet();
            }
        });
    }

    // (a) Device-layer callbacks

    public void post(Runnable task) {
        mainHandler.post(task);
    }

    public void postDelayed(int delayMs, Runnable task) {
        mainHandler.postDelayed(task, delayMs);
    }

    public void onConnected(CameraConnectListener l, String deviceName, boolean usb) {
        this.deviceName = deviceName;
        this.usb = usb;
        l.onMessage(deviceName);
    }

    /**
     * Stores the device info, starts polling the camera's events, tells the listeners, then lists
     * the camera's objects.
     */
    public void onDeviceInfo(DeviceInfoSource info, CameraConnectListener l) {
        deviceInfo = info;
        cache.setDeviceId(info.getModel() + info.getDeviceName());
        driver = createDriver(info);
        driver.reset();
        startPolling();
        for (DeviceEventListener listener : listeners) {
            listener.onConnected();
        }
        listing = true;
        worker.execute(() -> {
            try {
                List<Integer> list = device.listHandles();
                remoteShooting = false;
                post(() -> {
                    handles = new ArrayList<>(list);
                    for (DeviceEventListener listener : listeners) {
                        listener.onObjectHandles(handles);
                    }
                });
            } catch (Exception e) {
                post(() -> l.onError(e.getMessage()));
            } finally {
                post(() -> listing = false);
            }
        });
    }

    /**
     * The model driver: Canon EOS live view on a Canon PTP camera (mirrorless EOS M and PowerShot
     * bodies lock the remote mode, EOS R bodies shoot by half and full press, the others take the
     * default), Sony's live-view frames on a device that is not a PTP connection, and capture
     * only on any other camera.
     */
    private CameraEventListener createDriver(DeviceInfoSource info) {
        if (!(device instanceof CameraConnection)) {
            return new ExifThumbnailDecoder(this);
        }
        if (!info.getManufacturer().toUpperCase(Locale.ENGLISH).startsWith("CANON")) {
            return new SessionOpenRequest(this);
        }
        String model = info.getModel();
        if (model.startsWith("Canon EOS M") || model.startsWith("Canon PowerShot")) {
            return new LockLiveViewDecoder(this);
        }
        if (model.startsWith("Canon EOS R") && !model.contains("Rebel")) {
            return new FocusLiveViewDecoder(this);
        }
        return new DefaultLiveViewDecoder(this);
    }

    private void startPolling() {
        pollingStopped = false;
        polling = worker.scheduleWithFixedDelay(() -> {
            try {
                device.isReady();
            } catch (CameraErrorException e) {
                Logger.log("poll: " + e.getMessage());
            } catch (Exception e) {
                onConnectionLost(true);
            }
        }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void onConnectionLost(boolean flag) {
        if (polling != null) {
            polling.cancel(false);
        }
        post(() -> {
            for (DeviceEventListener listener : listeners) {
                listener.onDeviceReset();
            }
        });
    }

    public void onError(short code) {
        for (DeviceEventListener listener : listeners) {
            listener.onOperationCode(code);
        }
    }

    public void addObject(int handle) {
        if (captureCallback != null) {
            ValueCallback cb = captureCallback;
            captureCallback = null;
            cb.accept((short) 0x2001);
        }
        // The object joins the list, and the listeners hear of it, once its info is in (or could
        // not be read).
        runOnWorker(() -> {
            ObjectInfo info = null;
            try {
                info = device.getObjectInfo(handle);
            } finally {
                ObjectInfo found = info;
                post(() -> {
                    if (handles == null) {
                        handles = new ArrayList<>();
                    }
                    if (!handles.contains(handle)) {
                        handles.add(handle);
                    }
                    if (found != null) {
                        objectInfos.put(handle, found);
                    }
                    for (DeviceEventListener listener : listeners) {
                        listener.onObjectAdded(handle);
                        listener.onProgress(handle);
                    }
                    if (remoteShooting) {
                        setFocusedIndex(-1); // the capture's switch is undone: the card is listed again
                    }
                });
            }
        });
    }

    public void removeObject(int handle, boolean notify) {
        if (handles != null) {
            handles.remove(Integer.valueOf(handle));
        }
        objectInfos.remove(handle);
        thumbnails.remove(handle);
        if (notify) {
            for (DeviceEventListener listener : listeners) {
                listener.onObjectRemoved(handle);
            }
        }
    }

    public void updateObjectInfo(int handle, ObjectInfo info) {
        objectInfos.put(handle, info);
        runOnWorker(() -> cache.updateObjectInfo(handle, info));
        for (DeviceEventListener listener : listeners) {
            listener.onObjectChanged(handle);
        }
    }

    public void refreshStorage(int storageId) {
        runOnWorker(() -> {
            List<Integer> list = device.listHandles();
            remoteShooting = false;
            post(() -> {
                handles = new ArrayList<>(list);
                for (DeviceEventListener listener : listeners) {
                    listener.onStorageIds(java.util.Collections.singletonList(storageId));
                    listener.onObjectHandles(handles);
                }
            });
        });
    }

    /**
     * Whether the object record names a storage (its first field), as 64-bit object info needs.
     */
    public boolean supportsVersion(int storageId) {
        return storageId != 0;
    }

    public void storePropertyValue(short code, int value) {
        propertyValues.put(code, value);
        for (DeviceEventListener listener : listeners) {
            listener.onPropertyValue(code, value);
        }
    }

    /**
     * An array-valued property: its elements for getPropertyElement, its element count as its
     * value (Canon's image format 0xD120 is read so).
     */
    public void setPropertyArray(short code, int[] values) {
        propertyArrays.put(code, values);
        propertyValues.put(code, values.length);
        for (DeviceEventListener listener : listeners) {
            listener.onPropertyValue(code, values.length);
        }
    }

    public void setPropertyList(short code, int[] values) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        propertyLists.put(code, list);
        for (DeviceEventListener listener : listeners) {
            listener.onPropertyListChanged(code, list);
        }
    }

    /**
     * A Sony string setting: its labels and current label are kept; as an int property its value
     * is the index of the current label among the allowed values 0..n-1. Labels not yet known
     * (null: the white balance modes arrive after the first setting) leave the setting as it is.
     */
    public void sendOption(short code, String current, ArrayList<String> options) {
        if (options == null) {
            return;
        }
        optionLists.put(code, options);
        propertyStrings.put(code, current);
        int[] indexes = new int[options.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        setPropertyList(code, indexes);
        storePropertyValue(code, options.indexOf(current));
    }

    public void logEvent(String category, String detail) {
        Logger.log(category + ": " + detail);
    }

    // (b) Connect and lifecycle

    public boolean isConnected() {
        return device != null && device.isConnected();
    }

    /**
     * True when no property/operation request and no transfer is waiting for the worker.
     */
    public boolean isCameraIdle() {
        return getQueuedRequests() + getQueuedTransfers() == 0;
    }

    /**
     * A bulb or interval run goes on while the app is in the background: event polling, stopped
     * with the last screen, runs again until stopTimer.
     */
    public void keepBusyInBackground() {
        if (polling != null && polling.isCancelled() && isConnected()) {
            startPolling();
            keptBusy = true;
        }
    }

    /**
     * A bulb, interval or bracketing run ended or was cancelled: the polling that
     * keepBusyInBackground restarted stops again.
     */
    public void stopTimer() {
        if (keptBusy) {
            polling.cancel(false);
            keptBusy = false;
        }
    }

    public boolean hasEventSupport() {
        return driver != null && driver.isActive();
    }

    public boolean canCapture() {
        return driver != null && driver.isOpen();
    }

    /**
     * Whether the model driver offers live view at all (the live-view menu item).
     */
    public boolean isLiveViewAvailable() {
        return driver != null && driver.isLocked();
    }

    public DeviceInfoSource getDeviceInfo() {
        return deviceInfo;
    }

    public void registerListener(DeviceEventListener l) {
        listeners.add(l);
    }

    public void unregisterListener(DeviceEventListener l) {
        listeners.remove(l);
    }

    public int getListenerCount() {
        return listeners.size();
    }

    /**
     * The last screen using the session stopped: the camera's events are no longer polled until
     * a screen starts again.
     */
    public void stopPolling() {
        if (polling != null) {
            pollingStopped = polling.cancel(false);
        }
    }

    public void disconnect() {
        pollingStopped = false;
        if (polling != null) {
            polling.cancel(false);
        }
        runOnWorker(() -> {
            device.disconnect();
            post(() -> {
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceReset();
                }
            });
        });
    }

    /**
     * Ends the session for good: the worker stops after its queued calls and the cache closes.
     */
    public void close() {
        ((Application) context).unregisterActivityLifecycleCallbacks(screens);
        worker.shutdown();
        cache.close();
    }

    // (c) Browsing, thumbnails, cache, transfers

    public int getHandleCount() {
        return handles == null ? 0 : handles.size();
    }

    public ArrayList<Integer> getHandles() {
        return handles;
    }

    public int getHandleIndex(int handle) {
        return handles == null ? -1 : handles.indexOf(handle);
    }

    public int loadHandlesBatch(List<Integer> handles) {
        return cache.loadObjectInfos(handles, objectInfos, device);
    }

    public ObjectInfo getObjectInfo(int handle) {
        return objectInfos.get(handle);
    }

    public void requestObjectInfo(int handle, ObjectListener l, boolean flag) {
        int generation = requestGeneration;
        pendingInfos++;
        runOnWorker(() -> {
            ObjectInfo info = null;
            try {
                if (generation == requestGeneration) {
                    info = device.getObjectInfo(handle);
                }
            } finally {
                ObjectInfo found = info;
                post(() -> {
                    if (found != null) {
                        boolean known = objectInfos.get(handle) != null;
                        objectInfos.put(handle, found);
                        if (known) {
                            l.onObjectChanged(handle, found);
                        } else {
                            l.onObjectAdded(handle, found);
                        }
                    }
                    infoArrived();
                });
            }
            if (info != null) {
                cache.insertObjectInfo(handle, info);
            }
        });
    }

    public ExifInfo getExifInfo(int handle) {
        return cache.getExifData(handle);
    }

    public boolean isVideo(int handle) {
        ObjectInfo info = objectInfos.get(handle);
        // The object format sits where ObjectInfo names the association description.
        int format = info == null ? 0 : info.getAssociationDesc() & 0xFFFF;
        return format >= 0x300A && format <= 0x300D || format == 0xB982;
    }

    public void deleteObject(int handle) {
        runOnWorker(() -> device.deleteObject(handle));
    }

    /**
     * Saves each object into the folder of a file Uri or into a document tree (SAF), running the
     * preview/EXIF parser that the camera's protocol picks for its format on the way; the EXIF goes
     * into the cache. PtpDownloadJob and a notification with the given icon last while it runs.
     */
    public void downloadObjects(ArrayList<Integer> handles, Uri dir, int notificationIcon) {
        startDownloadJob(handles.size(), notificationIcon);
        for (int handle : new ArrayList<>(handles)) {
            ObjectInfo known = objectInfos.get(handle);
            runTransfer(() -> {
                try {
                    ObjectInfo info = known != null ? known : device.getObjectInfo(handle);
                    boolean tree = ContentResolver.SCHEME_CONTENT.equals(dir.getScheme());
                    // Into a tree the device still writes a file: a scratch one in the cache.
                    File file = new File(tree ? context.getCacheDir().getPath() : dir.getPath(), info.getFileName());
                    ExifListener exifListener = exif -> {
                        if (exif != null) {
                            cache.insertExifData(handle, exif);
                        }
                    };
                    ImageSink parser = device.openStream(new ByteArrayOutputStream(), exifListener, info.getAssociationDesc());
                    try (OutputStream out = tree ? openDocument(dir, info.getFileName()) : new FileOutputStream(file)) {
                        DataSink sink = (index, offset, total, data, start, length) -> {
                            try {
                                out.write(data, start, length);
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                            if (parser != null && !parser.isFinished()) {
                                parser.write(index, offset, total, data, start, length);
                            }
                        };
                        device.readObjectToFile(handle, file, sink, exifListener);
                    }
                    if (tree) {
                        file.delete();
                    }
                    cache.insertDownloaded(handle, file.getName());
                    post(() -> {
                        for (DeviceEventListener listener : listeners) {
                            listener.onDownloadFinished(handle);
                        }
                    });
                } finally {
                    post(() -> downloadDone(notificationIcon));
                }
            });
        }
    }

    /**
     * On the worker: hands the bytes of the object range to the listener.
     */
    public void readObjectPart(int handle, long offset, int length, DataListener l) {
        runTransfer(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            device.readPart(handle, offset, length, (index, o, total, data, start, count) -> out.write(data, start, count));
            l.onData(out.toByteArray());
        });
    }

    public Bitmap getThumbnail(int handle) {
        return thumbnails.get(handle);
    }

    public Bitmap getLargeBitmap(int handle) {
        return largeBitmaps.get(handle);
    }

    /**
     * On the worker: reads the camera's thumbnail, stores it in the cache and hands it back.
     */
    public void requestThumbnail(int handle, ThumbnailCallback cb, boolean flag) {
        int generation = requestGeneration;
        runTransfer(() -> {
            if (generation != requestGeneration) {
                return;
            }
            byte[] data = null;
            try {
                data = device.readBytes(handle, 0);
            } catch (Exception e) {
                Logger.log("thumbnail " + handle + ": " + e);
            }
            Bitmap bitmap = data == null ? null : decodeThumbnail(data, 160, 120, 1);
            if (bitmap == null) {
                post(() -> cb.onRemoved(handle));
                return;
            }
            cache.insertThumb(handle, data, 1);
            post(() -> {
                thumbnails.put(handle, bitmap);
                cb.onThumbnailLoaded(handle, bitmap);
            });
        });
    }

    public CacheDatabaseHelper getCache() {
        return cache;
    }

    /**
     * Decodes a stored thumbnail, scaled down by powers of two to fit maxWidth x maxHeight and
     * turned upright by its EXIF orientation (3, 6 or 8).
     */
    public static Bitmap decodeThumbnail(byte[] data, int maxWidth, int maxHeight, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int degrees = orientation == 3 ? 180 : orientation == 6 ? 90 : orientation == 8 ? 270 : 0;
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // (d) Properties, operations, live view

    /**
     * The cached value, -1 while the camera has never reported the code.
     */
    public int getPropertyValue(short code) {
        Integer value = propertyValues.get(code);
        return value == null ? -1 : value;
    }

    public ArrayList<Integer> getPropertyValues(short code) {
        return propertyLists.get(code);
    }

    public ArrayList<String> getOptionList(short code) {
        return optionLists.get(code);
    }

    /**
     * The current value as text: the Sony label, or the PTP string from the descriptor.
     */
    public String getPropertyString(short code) {
        return propertyStrings.get(code);
    }

    /**
     * Element index of an array value, -1 while the camera has not reported it.
     */
    public int getPropertyElement(short code, int index) {
        int[] values = propertyArrays.get(code);
        return values == null || index >= values.length ? -1 : values[index];
    }

    /**
     * The descriptor fetched by requestPropertyDesc; isSettable() is ValueRecord.hasMarker().
     */
    public ValueRecord getPropertyDesc(short code) {
        return propertyDescs.get(code);
    }

    public boolean supportsOperation(short op) {
        if (deviceInfo == null) {
            return false;
        }
        for (short code : device instanceof CameraRemoteDevice ? deviceInfo.getProperties() : deviceInfo.getOperations()) {
            if (code == op) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the camera for the value again; it arrives through storePropertyValue, directly or as
     * an event (0x2002 then only means "requested").
     */
    public void queryProperty(short code) {
        if ((code & 0xFF00) == 0xFF00) {
            // The session's own pseudo-codes: the cached value is told again.
            Integer cached = propertyValues.get(code);
            if (cached != null) {
                post(() -> storePropertyValue(code, cached));
            }
            return;
        }
        runOnWorker(() -> {
            try {
                int value = device.getPropertyValue(code);
                post(() -> storePropertyValue(code, value));
            } catch (CameraErrorException e) {
                if (e.getCode() != (short) 0x2002) {
                    throw e;
                }
            }
        });
    }

    private void runWithResult(DeviceTask task, ValueCallback cb) {
        queuedRequests.incrementAndGet();
        worker.execute(() -> {
            short result = (short) 0x2001;
            try {
                task.run();
            } catch (CameraErrorException e) {
                result = e.getCode();
            } catch (Exception e) {
                Logger.log("session: " + e);
                result = (short) 0x2002;
            }
            queuedRequests.decrementAndGet();
            final short code = result;
            if (cb != null) {
                post(() -> cb.accept(code));
            }
        });
    }

    public void setProperty(short code, int value, ValueCallback cb) {
        runWithResult(() -> device.setIntProperty(code, value), cb);
    }

    public void setPropertyArray(short code, int[] values, ValueCallback cb) {
        runWithResult(() -> device.setArrayProperty(code, values), cb);
    }

    public void setValue(CameraValue value, ValueCallback cb) {
        setProperty(value.property, value.code, cb);
    }

    /**
     * Fetches the descriptor (with the current value, and the allowed values of an enumeration),
     * then tells cb; the value and the list reach the listeners as reported ones.
     */
    public void requestPropertyDesc(short code, ValueCallback cb) {
        runWithResult(() -> {
            byte[] bytes = ((CameraConnection) device).getPropertyBytes(code);
            if (bytes == null) {
                throw new CameraErrorException((short) 0x2002);
            }
            ValueRecord desc = new ValueRecord(bytes);
            post(() -> {
                propertyDescs.put(code, desc);
                if (desc.isExtended()) {
                    propertyStrings.put(code, desc.readStringValue());
                    return;
                }
                if (desc.readTrailingByte() == 2) {
                    int[] values = new int[desc.readTrailer()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = desc.readIndexedValue(i);
                    }
                    setPropertyList(code, values);
                }
                storePropertyValue(code, desc.readPrimaryValue());
            });
        }, cb);
    }

    public void sendSimpleOperation(short op, ValueCallback cb, boolean flag) {
        runWithResult(() -> device.setIntArrayProperty(op, new int[0], -1), cb);
    }

    public void sendOperation(short op, int p1, ValueCallback cb, boolean flag) {
        runWithResult(() -> device.setIntArrayProperty(op, new int[]{p1}, -1), cb);
    }

    public void sendOperation(short op, int p1, int p2, ValueCallback cb, boolean flag) {
        runWithResult(() -> device.setIntArrayProperty(op, new int[]{p1, p2}, -1), cb);
    }

    /**
     * Runs cb once the requests queued before it have run and the model driver reports the camera
     * not busy.
     */
    public void whenIdle(ValueCallback cb) {
        worker.execute(() -> {
            if (driver.isBusy() && isConnected()) {
                worker.schedule(() -> whenIdle(cb), POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } else if (cb != null) {
                post(() -> cb.accept((short) 0x2001));
            }
        });
    }

    /**
     * cb hears once, when the next object arrives; null clears it.
     */
    public void setCaptureCallback(ValueCallback cb) {
        captureCallback = cb;
    }

    /**
     * Fires the shutter through the model driver; the new object arrives as an event. A Sony
     * camera shoots only in Remote Shooting, while browsing keeps it in Contents Transfer: outside
     * live view op 5 first switches it, and the picture's arrival lists the objects again.
     */
    public void initiateCapture(ValueCallback cb) {
        if (!remoteShooting && !liveViewOn && supportsOperation((short) 5)) {
            remoteShooting = true;
            sendSimpleOperation((short) 5, null, false);
        }
        driver.setListener(cb);
    }

    /**
     * Turns live view on (device closeSession: the EVF output goes to the phone) and reports the
     * result.
     */
    public void startLiveView(ValueCallback cb) {
        runWithResult(() -> {
            device.closeSession();
            liveViewOn = true;
        }, cb);
    }

    /**
     * Live view off (device openSession), without a result. Every caller stops it: the
     * controllers' enableLiveView (the screen's off, onPause) with true, a timed capture with
     * false; startLiveView turns it on.
     */
    public void setLiveViewEnabled(boolean on) {
        runOnWorker(() -> {
            device.openSession();
            liveViewOn = false;
        });
    }

    public boolean isLiveViewSupported() {
        return driver != null && driver.isPaused();
    }

    public boolean isLiveViewReady() {
        return liveViewOn;
    }

    /**
     * One live-view frame: read on the worker, decoded by the model driver, handed to
     * loader.onResult on the UI thread (null when there is none). A frame is read only while the
     * loader wantsFrames and is not busy. isRunning asks for the curves, canDecode allows an
     * immutable bitmap.
     */
    public void requestLiveView(ThumbnailLoader loader) {
        runOnWorker(() -> {
            ThumbnailData data = null;
            if (loader.wantsFrames() && !loader.isBusy()) {
                try {
                    data = driver.createCodec(device.getEvents(), loader.isRunning(), loader.canDecode());
                } catch (Exception e) {
                    Logger.log("live view: " + e);
                }
            }
            ThumbnailData frame = data;
            post(() -> loader.onResult(frame));
        });
    }

    public int getQueuedRequests() {
        return queuedRequests.get();
    }

    public int getQueuedTransfers() {
        return queuedTransfers.get();
    }

    public static boolean isInvalidBitmap(Bitmap b) {
        return b == null || b.isRecycled() || b.getWidth() == 0 || b.getHeight() == 0;
    }

    /**
     * Fills four 256-bin tables (luma, red, green, blue) from every step-th pixel of src.
     */
    public static void buildHistograms(Bitmap src, int[] luma, int[] red, int[] green, int[] blue, int step) {
        java.util.Arrays.fill(luma, 0);
        java.util.Arrays.fill(red, 0);
        java.util.Arrays.fill(green, 0);
        java.util.Arrays.fill(blue, 0);
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int i = 0; i < pixels.length; i += step) {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            red[r]++;
            green[g]++;
            blue[b]++;
            luma[(299 * r + 587 * g + 114 * b) / 1000]++;
        }
    }

    // (e) Settings

    public void sendCurrentTime() {
        runOnWorker(() -> device.resetDevice());
    }

    // (c) Downloads (PtpDownloadJob, document trees)

    /** PtpDownloadJob's job id, and the id of its notification. */
    private static final int DOWNLOAD_JOB_ID = 1;
    private int downloadsQueued;
    private int downloadsDone;

    /**
     * The first download of a batch schedules PtpDownloadJob (a user-initiated data transfer job
     * from Android 14 on) to carry the notification while objects are saved.
     */
    private void startDownloadJob(int count, int notificationIcon) {
        if (count == 0) {
            return;
        }
        if (downloadsQueued == downloadsDone) {
            downloadsQueued = 0;
            downloadsDone = 0;
            PtpDownloadJob.setNotificationId(DOWNLOAD_JOB_ID);
            JobInfo.Builder job = new JobInfo.Builder(DOWNLOAD_JOB_ID, new ComponentName(context, PtpDownloadJob.class));
            if (Build.VERSION.SDK_INT >= 34) {
                job.setUserInitiated(true).setPriority(JobInfo.PRIORITY_MAX).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            } else {
                job.setOverrideDeadline(0);
            }
            context.getSystemService(JobScheduler.class).schedule(job.build());
        }
        downloadsQueued += count;
        showDownloadNotification(notificationIcon);
    }

    /** One object of the batch is done; after the last one the job and its notification end. */
    private void downloadDone(int notificationIcon) {
        downloadsDone++;
        if (downloadsDone < downloadsQueued) {
            showDownloadNotification(notificationIcon);
            return;
        }
        context.getSystemService(JobScheduler.class).cancel(DOWNLOAD_JOB_ID);
        context.getSystemService(NotificationManager.class).cancel(DOWNLOAD_JOB_ID);
    }

    private void showDownloadNotification(int notificationIcon) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("Service", context.getString(R.string.channelName), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        manager.notify(DOWNLOAD_JOB_ID, new NotificationCompat.Builder(context, "Service")
                .setSmallIcon(notificationIcon)
                .setContentTitle(context.getString(R.string.download_progress, downloadsDone + 1, downloadsQueued))
                .setProgress(downloadsQueued, downloadsDone, false)
                .setOngoing(true)
                .build());
    }

    /** A new file in the document tree, opened for writing. */
    private OutputStream openDocument(Uri tree, String name) throws IOException {
        DocumentFile file = DocumentFile.fromTreeUri(context, tree).createFile("application/octet-stream", name);
        if (file == null) {
            throw new IOException("cannot create " + name + " in " + tree);
        }
        return context.getContentResolver().openOutputStream(file.getUri());
    }

    // (c) The grid (GridActivity): the visible list, filters, date sections, loading, thumbnails

    private boolean filterJpg, filterRaw, filterVid, filterLock;
    /** -1: every storage. */
    private int storageId = -1;
    /** Raised by cancelPendingRequests: queued info and thumbnail requests of before are dropped. */
    private volatile int requestGeneration;
    private int pendingInfos;
    private Runnable pendingTask;
    private boolean listing;
    private ArrayList<Integer> bulkIds;

    /**
     * A group of the visible list taken on one day: its date and the index of its first object.
     */
    public static class DateSection {
        private final Date date;
        private final int index;

        DateSection(Date date, int index) {
            this.date = date;
            this.index = index;
        }

        public Date getDate() {
            return date;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * The handles that pass the filters (filterJpg, filterRaw and filterVid hide their type,
     * filterLock shows only protected objects) and the storage, newest first.
     */
    private ArrayList<Integer> visibleHandles() {
        ArrayList<Integer> visible = new ArrayList<>();
        if (handles == null) {
            return visible;
        }
        for (int handle : handles) {
            ObjectInfo info = objectInfos.get(handle);
            if (info == null) {
                visible.add(handle);
                continue;
            }
            // The object format sits where ObjectInfo names the association description, the
            // storage id where it names the object format.
            boolean jpeg = (info.getAssociationDesc() & 0xFFFF) == 0x3801;
            boolean video = isVideo(handle);
            if (jpeg ? filterJpg : video ? filterVid : filterRaw) {
                continue;
            }
            if ((filterLock && !info.isProtected()) || (storageId != -1 && info.getObjectFormat() != storageId)) {
                continue;
            }
            visible.add(handle);
        }
        visible.sort((a, b) -> {
            ObjectInfo ia = objectInfos.get(a);
            ObjectInfo ib = objectInfos.get(b);
            return ia == null || ib == null ? Boolean.compare(ia == null, ib == null) : ib.getDate().compareTo(ia.getDate());
        });
        return visible;
    }

    public int getVisibleCount() {
        return visibleHandles().size();
    }

    /**
     * The handle at index of the whole list (unfiltered) or of the visible list; 0 (none) outside
     * it, as while the grid catches up with a change.
     */
    public int getObjectHandle(int index, boolean unfiltered) {
        List<Integer> list = unfiltered ? handles : visibleHandles();
        return list != null && index >= 0 && index < list.size() ? list.get(index) : 0;
    }

    public void setFilterJpg(boolean on) {
        filterJpg = on;
    }

    public void setFilterRaw(boolean on) {
        filterRaw = on;
    }

    public void setFilterVid(boolean on) {
        filterVid = on;
    }

    public void setFilterLock(boolean on) {
        filterLock = on;
    }

    public void setStorageId(int storageId) {
        this.storageId = storageId;
    }

    /**
     * The days of the visible list, in its order; entry 0 is the first object's day.
     */
    public ArrayList<DateSection> getDateSections() {
        ArrayList<DateSection> sections = new ArrayList<>();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String last = null;
        ArrayList<Integer> visible = visibleHandles();
        for (int i = 0; i < visible.size(); i++) {
            ObjectInfo info = objectInfos.get(visible.get(i));
            if (info != null && !day.format(info.getDate()).equals(last)) {
                last = day.format(info.getDate());
                sections.add(new DateSection(info.getDate(), i));
            }
        }
        return sections;
    }

    /**
     * The index the screen shows first; -1 (none yet) lists the camera's objects again, and the
     * listeners hear onObjectHandles.
     */
    public void setFocusedIndex(int index) {
        if (index == -1 && device != null && !listing) {
            listing = true;
            runOnWorker(() -> {
                try {
                    List<Integer> list = device.listHandles();
                    remoteShooting = false;
                    post(() -> {
                        handles = new ArrayList<>(list);
                        for (DeviceEventListener listener : listeners) {
                            listener.onObjectHandles(handles);
                        }
                    });
                } finally {
                    post(() -> listing = false);
                }
            });
        }
    }

    /**
     * Forgets the thumbnails and object infos held in memory; the cache keeps its copies.
     */
    public void resetCache() {
        thumbnails.clear();
        objectInfos.clear();
    }

    /**
     * After a disconnect: no objects, infos or thumbnails are left.
     */
    public void clearSession() {
        handles = null;
        resetCache();
    }

    /**
     * Runs task once every requested object info has arrived; null clears it.
     */
    public void setPendingTask(Runnable task) {
        pendingTask = task;
    }

    private void infoArrived() {
        if (--pendingInfos == 0 && pendingTask != null) {
            Runnable task = pendingTask;
            pendingTask = null;
            task.run();
        }
    }

    /**
     * Drops the object info and thumbnail requests still queued; their listeners hear nothing.
     */
    public void cancelPendingRequests() {
        requestGeneration++;
    }

    /**
     * The user skipped loading the object infos: the requests still queued are dropped.
     */
    public void finishLoading() {
        cancelPendingRequests();
    }

    /**
     * The handle list is in. Nothing more to start here: object infos and thumbnails load as the
     * grid asks for them.
     */
    public void prepareSession() {
    }

    /**
     * Every object info is loaded: the cache keeps this camera's rows and lets the others age out,
     * and the listeners hear the storages the objects are on.
     */
    public void onObjectInfosLoaded() {
        if (handles != null) {
            ArrayList<Integer> list = new ArrayList<>(handles);
            runOnWorker(() -> cache.touchAndPrune(list));
            ArrayList<Integer> storageIds = new ArrayList<>();
            for (int handle : list) {
                ObjectInfo info = objectInfos.get(handle);
                // The storage id sits where ObjectInfo names the object format.
                if (info != null && !storageIds.contains(info.getObjectFormat())) {
                    storageIds.add(info.getObjectFormat());
                }
            }
            for (DeviceEventListener listener : listeners) {
                listener.onStorageIds(storageIds);
            }
        }
    }

    /**
     * The selection of a bulk action (download).
     */
    public void setBulkIds(ArrayList<Integer> ids) {
        bulkIds = ids;
    }

    public boolean isAlreadySaved(int handle) {
        return cache.getFilename(handle) != null;
    }

    /**
     * Objects can be downloaded as they arrive: the camera reports new objects.
     */
    public boolean canAutoDownload() {
        return hasEventSupport();
    }

    /**
     * The photo booth needs live view and capture.
     */
    public boolean isPhotoBoothAvailable() {
        return isLiveViewAvailable() && canCapture();
    }

    /**
     * A grid cell let go of the object's thumbnail: the memory copy goes, the cache keeps one.
     */
    public void releaseThumb(int handle) {
        thumbnails.remove(handle);
    }

    // Photo booth: the new picture's thumbnail and JPEG

    /**
     * The thumbnail from memory, otherwise from the cache; null if neither has it.
     */
    public Bitmap getCachedThumbnail(int handle) {
        Bitmap bitmap = thumbnails.get(handle);
        return bitmap != null ? bitmap : cache.getThumbnail(handle, 160, 120);
    }

    /**
     * As requestThumbnail with a ThumbnailCallback; a thumbnail that failed comes as null with
     * isError set.
     */
    public void requestThumbnail(int handle, ThumbnailListener l, boolean flag) {
        requestThumbnail(handle, new ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(int h, Bitmap bitmap) {
                l.onThumbnail(h, bitmap, false);
            }

            @Override
            public void onRemoved(int h) {
                l.onThumbnail(h, null, true);
            }
        }, flag);
    }

    /**
     * On the worker: reads the whole JPEG and decodes it, scaled down to fit 1920x1080, for
     * getLargeBitmap; cb hears onThumbnailLoaded, or onRemoved when it cannot be read.
     */
    public void requestJpeg(int handle, ThumbnailCallback cb, boolean flag) {
        runTransfer(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            File file = new File(context.getCacheDir(), "jpeg.tmp");
            file.delete();
            try {
                device.readObjectToFile(handle, file,
                        (index, offset, total, data, start, length) -> out.write(data, start, length), null);
                if (out.size() == 0) {
                    // Sony's HTTP device writes the picture into the file, not into the sink
                    byte[] whole = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(whole);
                    }
                    out.write(whole);
                }
            } catch (Exception e) {
                Logger.log("jpeg " + handle + ": " + e);
            }
            Bitmap bitmap = out.size() == 0 ? null : decodeThumbnail(out.toByteArray(), 1920, 1080, 1);
            post(() -> {
                if (bitmap == null) {
                    cb.onRemoved(handle);
                    return;
                }
                largeBitmaps.put(handle, bitmap);
                cb.onThumbnailLoaded(handle, bitmap);
            });
        });
    }

    /**
     * A screen has shown the thumbnail of a new object: the other listeners hear that it is there.
     */
    public void onThumbnailReceived(int handle) {
        for (DeviceEventListener listener : listeners) {
            listener.onThumbnailChanged(handle);
        }
    }

    // Sony's HTTP JSON-RPC camera (CameraRemoteDevice)

    /**
     * Connects to a camera that answers Sony's HTTP API at baseUrl, then gives its API list as the
     * device info; the outcome reaches the listener as for connect.
     */
    public void connectHttp(String baseUrl, CameraConnectListener listener) {
        CameraRemoteDevice remote = new CameraRemoteDevice(this);
        device = remote;
        worker.execute(() -> {
            HttpCameraDevice camera = new HttpCameraDevice(baseUrl);
            if (remote.connect(camera, listener, context)) {
                remote.registerFunctionList(camera, listener);
            }
        });
    }

    /**
     * Marks an object deleted on the camera (on): it leaves the list. Off only clears the mark.
     */
    public void setHandleFlag(int handle, boolean on) {
        if (on) {
            removeObject(handle, true);
        }
    }

    /**
     * The camera leaves Contents Transfer: its content listing no longer holds, so it is dropped.
     */
    public void resetSession() {
        post(() -> {
            handles = new ArrayList<>();
            objectInfos.clear();
            thumbnails.clear();
            for (DeviceEventListener listener : listeners) {
                listener.onObjectHandles(handles);
            }
        });
    }

    /**
     * An EXIF rational "n/d" (or a plain number) as a double; 0 when there is none.
     */
    public static double parseRational(String s) {
        try {
            int slash = s.indexOf('/');
            return slash < 0 ? Double.parseDouble(s) : Double.parseDouble(s.substring(0, slash)) / Double.parseDouble(s.substring(slash + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static double roundTo(double v, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(v * scale) / scale;
    }

    /**
     * Asks the camera for its current info; Canon answers with its clock (0xD17C), which reaches
     * the listeners as onPropertyValue(-11908).
     */
    public void refreshCameraInfo() {
        runOnWorker(() -> device.getCurrentInfo());
    }
}
