/*
 * Connects to a camera over Wi-Fi or USB, chooses a protocol handler from the device's info block,
 * and turns polled device events into updates on a session controller. A connect method opens a
 * Connection and wraps it in a CommandChannel. refreshDeviceInfo then reads the device info and
 * builds the handler, so the property and session calls that check the handler do nothing or
 * return null until that has run. isReady pulls events through the handler, decodes them, and
 * hands the results to the controller mostly through controller.post callbacks. Object URLs come
 * from an HTTP server that is started lazily on the device's local address.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Log;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.PtpResponseException;
import app.errors.TransportException;

import app.solnevia.ArrayRecord;
import app.solnevia.BufferAccessor;
import app.solnevia.TimestampRecord;

import app.exif.ExifListener;
import app.exif.ImageSink;

import app.logging.Logger;

import ptp.CommandChannel;
import ptp.Connection;


import app.transfer.DataSink;
import app.transfer.StreamDataSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Keeps all per-connection state in instance fields (connection, commandChannel, handler,
 * deviceInfo, media server), so one instance serves one camera at a time; the connect methods
 * refuse to replace a live connection.
 */
class CameraConnection implements CameraDevice {
    /**
     * Raw device info block from the last successful refreshDeviceInfo; postConnectedDevice wraps
     * it for the controller.
     */
    private ArrayRecord deviceInfo;
    private Connection connection;
    /**
     * Vendor-specific protocol chosen by createHandler; stays null until refreshDeviceInfo
     * succeeds, and most guarded methods skip their work while it is null.
     */
    private CameraProtocol handler;
    /**
     * Created by a connect method whenever a Connection object exists, even one that is not
     * connected; every device request goes through it.
     */
    private CommandChannel commandChannel;
    private CameraSession controller;
    /**
     * Set only after a connection reports connected, and passed to createHandler so the handler
     * knows its transport.
     */
    private boolean isUsb;
    /**
     * ipAddress and mediaPort are filled by startHttpServer and read by getDisplayName to build
     * object URLs.
     */
    private String ipAddress;
    private ImageStreamServer mediaServer;
    private int mediaPort;

    CameraConnection(CameraSession controller){
        this.controller = controller;
    }

    /**
     * The event callbacks below run through controller.post or postDelayed from isReady, so the
     * controller is updated from posted tasks rather than directly from the polling loop.
     */
    private void onObjectRemovedEvent(int handle){
        controller.removeObject(handle, true);
    }

    private void onObjectAdded(int handle){
        controller.addObject(handle);
    }

    private void onObjectRemoved(int handle){
        controller.removeObject(handle, true);
    }

    private void onPropertyChangedEvent(short property, int value){
        controller.storePropertyValue(property, value);
    }

    private void onArrayPropChanged(short property, int[] value){
        controller.setPropertyArray(property, value);
    }

    /**
     * Stores the two values under the fixed negative keys -255 and -254, which no real property
     * code in this class uses.
     */
    private void onDualPropChanged(int newMode, int quality){
        controller.storePropertyValue((short) -255, newMode);
        controller.storePropertyValue((short) -254, quality);
    }

    private void onListPropChanged(short property, int[] value){
        controller.setPropertyArray(property, value);
    }

    private void onArrayListChanged(short property, int[] value){
        controller.setPropertyList(property, value);
    }

    private void onPropertyValue(short property, int value){
        controller.storePropertyValue(property, value);
    }

    /**
     * These three store a value under the fixed keys -253, -252 and -251; isReady calls them when
     * certain property codes are read.
     */
    private void onPropertyRequest253(int value){
        controller.storePropertyValue((short) -253, value);
    }

    private void onPropertyRequest252(int value){
        controller.storePropertyValue((short) -252, value);
    }

    private void onPropertyRequest251(int value){
        controller.storePropertyValue((short) -251, value);
    }

    private void onObjectInfoChanged(int handle, BufferAccessor info){
        // Builds the object info with a null extended block; unlike getObjectInfo2, no extended
        // info request is made here.
        controller.updateObjectInfo(handle, new ObjectInfoWrapper(new TimestampRecord(info), null));
    }

    private void onStorageChanged(int storageID){
        controller.refreshStorage(storageID);
    }

    private void onObjectAddedInSdram(int handle){
        controller.addObject(handle);
    }

    private void onObjectAddedNotify(int handle){
        controller.addObject(handle);
    }

    /**
     * Returns false at once if a live connection exists. Otherwise openWifiSession reports any
     * failure to the listener itself and returns null, so this method only returns the final
     * connected state.
     */
    boolean connectWifiDevice(InetAddress host, byte[] info, CameraConnectListener listener){
        if(connection != null && connection.isConnected()){
            return false;
        }
        connection = openWifiSession(host, info, listener);
        if(connection != null && connection.isConnected()){
            isUsb = false;
        }
        if(connection != null) {
            // The channel is built whenever a Connection object exists, even if it did not report
            // connected; the Wi-Fi path passes 65 here, where the USB path passes 1.
            commandChannel = new CommandChannel(connection, 65);
        }
        return connection != null && connection.isConnected();
    }

    /**
     * Mirrors connectWifiDevice, but the session comes from openUsbSession, which can also return
     * null without telling the listener.
     */
    boolean connectUsbDevice(UsbManager manager, int deviceId, CameraConnectListener listener){
        if(connection != null && connection.isConnected()){
            return false;
        }
        connection = openUsbSession(manager, deviceId, listener);
        if(connection != null && connection.isConnected()){
            isUsb = true;
        }
        if(connection != null) {
            commandChannel = new CommandChannel(connection, 1);
        }
        return connection != null && connection.isConnected();
    }

    private static void finishCallback(CameraConnectListener listener){
        listener.onAwaitingApproval();
    }

    /**
     * Passed to the Wi-Fi handshake as its callback; it posts onAwaitingApproval so the listener
     * hears about it while the handshake is still waiting.
     */
    private void runCaptureCallback(final CameraConnectListener listener){
        controller.post(()->finishCallback(listener));
    }

    private void notifyWifiConnected(CameraConnectListener listener, String info){
        controller.onConnected(listener, info, false);
    }

    /**
     * Used when the handshake ends with NotAcknowledged, so the listener sees a rejection rather
     * than a generic error.
     */
    private static void onFinish(CameraConnectListener listener){
        listener.onRejected();
    }

    /**
     * Generic handshake failure; the listener gets an empty message.
     */
    private static void onFailure(CameraConnectListener listener) {
        listener.onError("");
    }

    private static void onNoUsbInterface(CameraConnectListener listener){
        listener.onError("No usb interface found");
    }

    private static void onUsbOpenFailed(CameraConnectListener listener){
        listener.onError("Cannot open usb connection");
    }

    private static void onUsbInitFailed(CameraConnectListener listener){
        listener.onError("Initializing usb device failed");
    }

    private void notifyUsbConnected(CameraConnectListener listener, String info){
        controller.onConnected(listener, info, true);
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public void setStringProperty(short code, String value) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null){
            handler.setStringProperty(commandChannel, code, value);
        }
    }

    @Override
    public void setByteProperty(short code, byte value) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null){
            handler.setByteProperty(commandChannel, code, value);
        }
    }

    @Override
    public void resetDevice() throws DeviceException, TransportException, CameraErrorException {
        if(handler == null){
            return;
        }
        handler.deleteObject(commandChannel);
    }

    /**
     * Reads the device info and builds the handler. If there is no connection, or it is not
     * connected, nothing is reported. A null info block posts error 8199 through postInfoNotReady.
     * A camera error posts its own code. Transport, device or memory failures either trigger one
     * retry or report the connection as lost.
     */
    public void refreshDeviceInfo(boolean flag2, CameraConnectListener listener, boolean justWifiConnected) {
        if(connection == null){
            return;
        }
        if(!connection.isConnected()){
            return;
        }
        try {
            BufferAccessor buffer = commandChannel.getDeviceInfo(flag2);
            if(buffer == null){
                controller.post(()->{
                    CameraConnection.this.postInfoNotReady();
                });
            }
            else {
                deviceInfo = new ArrayRecord(buffer);
                // From this point the guarded handler methods become active; the handler depends
                // on both the info block and the transport flag.
                handler = createHandler(deviceInfo, isUsb);
                controller.post(()->{
                    CameraConnection.this.postConnectedDevice(listener);
                });
            }
        }
        catch(DeviceException | TransportException | OutOfMemoryError ex){
            controller.logEvent("Exception", "devinfo:" + ex.getMessage());
            ex.printStackTrace();
            // Retries only once, and only right after a Wi-Fi connect. For example, a call with
            // flag2=true and justWifiConnected=true that fails sleeps 500 ms, then retries with
            // false,false; if that retry fails too, onConnectionLost(true) runs.
            if(justWifiConnected) {
                try {
                    // An interrupted sleep is ignored and the retry still happens.
                    Thread.sleep(500);
                }
                catch(InterruptedException ex2) {
                }
                this.refreshDeviceInfo(flag2 == false, listener, false);
                return;
            }
            controller.onConnectionLost(true);
        }
        catch(CameraErrorException ex){
            // The code is copied into a final local so the posted lambda can report it to onError.
            final short code = ex.getCode();
            controller.post(()->{
                CameraConnection.this.postEvent(code);
            });
        }
    }

    private void postConnectedDevice(CameraConnectListener listener){
        controller.onDeviceInfo(new DeviceInfoWrapper(deviceInfo), listener);
    }

    private void postEvent(short code){
        controller.onError(code);
    }

    // Dispatches the pending device events; returns true if anything changed.
    @Override
    public boolean isReady() throws CameraErrorException, DeviceException, TransportException {
        if(handler == null){
            return false;
        }
        boolean changed = false;
        // Each event is handled independently. An exception thrown by a request made while
        // decoding an event (object info) leaves isReady, and the remaining events are not
        // processed.
        for(BufferAccessor event : handler.getEvents(commandChannel)){
            // Events under 6 bytes are skipped, because every branch reads at least a short code
            // and an int starting at offset 2.
            if(event.getDataLength() < 6){
                continue;
            }
            int intEvCode = handler.hexByteCode(event);
            // The handler's event code is cut to a short, so codes with the top bit set match the
            // negative constants below, while 16386 to 16391 match as positive values.
            final short eventCode = (short) intEvCode;
            if(eventCode == -15999 || eventCode == -15961){
                // For these codes the object handle sits at offset 8, while the 16386, 16387 and
                // -16127 events carry it at offset 2.
                final int handle = event.readIntLE(8);
                Logger.log("added: " + handle);
                controller.post(()->CameraConnection.this.onObjectAdded(handle));
                changed = true;
            }
            else if(eventCode == -16127){
                final int handle = event.readIntLE(2);
                Logger.log("added in sdram: " + handle);
                controller.post(()->CameraConnection.this.onObjectAddedInSdram(handle));
                changed = true;
            }
            else if(eventCode == -16126){
                Logger.log("capture complete");
                changed = true;
            }
            else if(eventCode == -15998){
                final int handle = event.readIntLE(8);
                Logger.log("removed: " + handle);
                controller.post(()->CameraConnection.this.onObjectRemoved(handle));
                changed = true;
            }
            else if(eventCode == -15991){
                final short propertyCode = event.readShortLE(8);
                // A record whose declared length at offset 0 is exactly 16 holds one value:
                // property at 8, value at 12 (handled in the else branch). Only that form sets
                // changed; the longer forms post updates without marking it.
                if(event.readIntLE(0) != 16){
                    int[] value;
                    int off = 16;
                    int v;
                    // For properties -12000 to -11997, the entry count at offset 12 is clamped to
                    // the number of 16-byte entries that fit after the 16-byte header. Example:
                    // data length 56 and count 5 give min(5, 40/16=2) = 2 entries. Each entry
                    // shifts left by 8 and ORs in four consecutive ints, so it uses 16 bytes.
                    if(propertyCode >= -12000 && propertyCode <= -11997){
                        final int size = Math.max(0, Math.min(event.readIntLE(12), (event.getDataLength() - 16) / 16));
                        value = new int[size];
                        int i = 0;
                        while(i < size){
                            value[i] = 0;
                            int j = 0;
                            v = 0;
                            while(j < 4){
                                value[i] <<= 8;
                                v = event.readIntLE(off);
                                value[i] |= v;
                                v = off + 4;
                                ++j;
                                off = v;
                            }
                            ++i;
                        }
                        controller.post(()->CameraConnection.this.onArrayPropChanged(propertyCode, value));
                    }
                    else if(propertyCode == -11821){
                        // Property -11821 carries two shorts, at offsets 24 and 26;
                        // onDualPropChanged stores them under -255 and -254.
                        final short j = event.readShortLE(24);
                        final short j2 = event.readShortLE(26);
                        controller.post(()->CameraConnection.this.onDualPropChanged(j, j2));
                    }
                    else if(propertyCode == -11829 && event.getDataLength() >= 16){
                        v = event.readIntLE(12);
                        if(v > 7){
                            int[] vals = new int[Math.min(v / 4 - 1, Math.max(1, (event.getDataLength() - 16) / 4))];
                            int i = 0;
                            while(i < vals.length && off + 3 < event.getDataLength()){
                                vals[i] = event.readIntLE(off);
                                off += 4;
                                ++i;
                            }
                            // The array always has at least one slot because v > 7. A first value
                            // of 6 drops only this event; continue moves on to the next event
                            // without posting and without marking changed.
                            if(vals[0] == 6){
                                continue;
                            }
                            else{
                                controller.post(()->CameraConnection.this.onListPropChanged(propertyCode, vals));
                            }
                        }
                    }
                }
                else{
                    final short p2 = event.readShortLE(8);
                    final int v2 = event.readIntLE(12);
                    controller.post(()->CameraConnection.this.onPropertyChangedEvent(p2, v2));
                    changed = true;
                }
            }
            else if(eventCode == -15990){
                Logger.log("list changed: " + event.toString());
                final short propertyCode2 = event.readShortLE(8);
                // The list is decoded only when the int at offset 12 equals 3; changed is set
                // afterward in either case.
                if(event.readIntLE(12) == 3){
                    int[] value2;
                    if(propertyCode2 >= -12000 && propertyCode2 <= -11997){
                        int off = 20;
                        final int allSize = event.readIntLE(16);
                        final int size = allSize / 5;
                        List<Integer> vals = new ArrayList<Integer>();
                        // The scan limit is the smaller of the declared length at offset 0 and the
                        // real data length, so a declared length that is too large cannot read
                        // past the buffer.
                        final int handle = Math.min(event.readIntLE(0), event.getDataLength());
                        while(off + 3 < handle) {
                            final int t = event.readIntLE(off);
                            off += 4;
                            // Each record starts with a tag t. If t is 0 or 1, up to four
                            // following ints are packed into one value, the same way as the -15991
                            // array form. A larger t means skipping t*16 bytes. Example: t=5 at
                            // offset 20 with limit 100 leaves off=24, and (100-24)/16 = 4 < 5, so
                            // the scan stops.
                            if(t <= 1) {
                                int i = 0;
                                int v3 = 0;
                                while(i < 4 && off + 3 < handle) {
                                    v3 <<= 8;
                                    final int v4 = event.readIntLE(off);
                                    v3 |= v4;
                                    off += 4;
                                    ++i;
                                }
                                vals.add(v3);
                            }
                            else if(t > (handle - off) / 16) {
                                break;
                            }
                            else {
                                off += t * 16;
                            }
                        }
                        value2 = new int[vals.size()];
                        for(int i = 0; i < value2.length; ++i) {
                            value2[i] = vals.get(i);
                        }
                    }
                    else {
                        // Other properties carry a plain int list: a count at offset 16, clamped
                        // to the ints that fit after offset 20, with values read at 20+4i.
                        final int allSize2 = Math.max(0, Math.min(event.readIntLE(16), (event.getDataLength() - 20) / 4));
                        value2 = new int[allSize2];
                        for(int i = 0; i < allSize2; ++i) {
                            value2[i] = event.readIntLE(i * 4 + 20);
                        }
                    }
                    controller.post(()->CameraConnection.this.onArrayListChanged(propertyCode2, value2));
                }
                changed = true;
            }
            else if(eventCode == 16386){
                final int handle = event.readIntLE(2);
                Logger.log("added object: " + handle);
                // Object additions in this form are delivered after a delay that the handler
                // computes from the controller, instead of being posted right away.
                controller.postDelayed(this.handler.getPriority(controller), ()->CameraConnection.this.onObjectAddedNotify(handle));
                changed = true;
            }

            else if(eventCode == 16387){
                final int handle = event.readIntLE(2);
                Logger.log("removed: " + handle);
                controller.post(()->CameraConnection.this.onObjectRemovedEvent(handle));
                changed = true;
            }
            else if(eventCode == -15993 || eventCode == 16391 || eventCode == -15960){
                final int handle = event.readIntLE(8);
                Logger.log("object info changed " + handle);
                // Object info is fetched synchronously on the polling thread before posting, so
                // the callback gets a ready buffer; a failed request throws out of isReady.
                final BufferAccessor info = commandChannel.readObjectInfo(handle);
                controller.post(()->{
                    CameraConnection.this.onObjectInfoChanged(handle, info);
                });
                changed = true;
            }
            else if(eventCode == -15992) {
                final int storageId = event.readIntLE(8);
                controller.post(()->CameraConnection.this.onStorageChanged(storageId));
                changed = true;
            }
            else if(eventCode == -15963) {
                Logger.log("olcinfo changed: " + event);
                // Handed straight to the handler on the calling thread. It is not posted, and it
                // does not set changed.
                handler.onInfoLoaded(controller, event);
            }
            else if(eventCode == 16390) {
                final short property = event.readShortLE(2);
                // A property that the handler reports as ignored skips the request entirely, but
                // still sets changed below.
                boolean success = handler.hasIgnoredProperties(property);
                // Asks again while the device answers with code 8217
                while(!success) {
                    try {
                        Logger.log("req value of " + BufferAccessor.formatInt(property));
                        // Any error other than 8217, including a null buffer failing at readIntLE,
                        // ends the loop without posting a value.
                        final BufferAccessor buffer = commandChannel.getPropertyValue(property);
                        final int value3 = buffer.readIntLE(0);
                        success = true;
                        controller.post(()->CameraConnection.this.onPropertyValue(property, value3));
                        // Some property codes are also copied to the fixed keys: 20487 or -11863
                        // to -252, 20495 or -11862 to -251, and -12032 or -11864 to -253. So, for
                        // example, a value for 20487 is stored under both 20487 and -252.
                        if(property == -12032 || property == -11864) {
                            controller.post(()->CameraConnection.this.onPropertyRequest253(value3));
                        }
                        if(property == 20487 || property == -11863) {
                            controller.post(()->CameraConnection.this.onPropertyRequest252(value3));
                        }
                        if(property == 20495 || property == -11862) {
                            controller.post(()->CameraConnection.this.onPropertyRequest251(value3));
                        }
                    }
                    catch(CameraErrorException ex0) {
                        if(ex0.getCode() == 8217) {
                            continue;
                        }
                        success = true;
                    }
                    catch(Exception ex1) {
                        success = true;
                    }
                }
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void setPropertyPair(final short propertyCode, final short value) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null) {
            handler.setPropertyValue(commandChannel, propertyCode, value);
        }
    }

    /**
     * Posted by refreshDeviceInfo when the device returns no info block.
     */
    private void postInfoNotReady(){
        controller.onError((short) 8199);
    }

    @Override
    public void openSession() throws DeviceException, TransportException, CameraErrorException {
        if(handler != null){
            handler.openSession(commandChannel);
        }
    }

    @Override
    public void closeSession() throws DeviceException, TransportException, CameraErrorException{
        if(handler != null){
            handler.closeSession(commandChannel);
        }
    }

    @Override
    public void setIntProperty(short code, int value) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null){
            handler.setIntProperty(commandChannel, code, value);
        }
    }

    /**
     * Sends the code as an operation with the given parameters directly on the channel, without
     * the handler, so it also works before refreshDeviceInfo has run.
     */
    @Override
    public void setIntArrayProperty(short code, int[] values, int offset) throws DeviceException, TransportException, CameraErrorException {
        commandChannel.sendOperation(code, values, offset);
    }

    /**
     * Streams the object with this handle into the given sink through the handler's readObject; it
     * does nothing while handler is null.
     */
    void setObjectProperty(int handle, DataSink source) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null){
            handler.readObject(commandChannel, handle, source);
        }
    }

    /**
     * Uses the channel directly, so it does not wait for a handler.
     */
    void transferObject(int handle, DataSink target) throws CameraErrorException, DeviceException, TransportException {
        commandChannel.transferObject(handle, target);
    }

    /**
     * Calls the handler without a null check, so it must only be called after refreshDeviceInfo
     * has set the handler; the same holds for getEvents and getPropertyValue.
     */
    @Override
    public ImageSink openStream(OutputStream stream, ExifListener sink, short command){
        return handler.openStream(stream, sink, command);
    }

    @Override
    public void setArrayProperty(short code, int[] value) throws CameraErrorException, DeviceException, TransportException {
        if(handler != null){
            handler.setIntArrayProperty(commandChannel, code, value);
        }
    }

    @Override
    public byte[] readBytes(int objectHandle, int offset) throws DeviceException, CameraErrorException, TransportException {
        // A null reply from the channel comes back as null rather than an empty array.
        BufferAccessor buffer = commandChannel.requestBytes(objectHandle, offset);
        if(buffer == null){
            return null;
        }
        return buffer.getData();
    }

    @Override
    public byte[] getEvents() throws CameraErrorException, DeviceException, TransportException{
        return handler.readRawData(commandChannel);
    }

    @Override
    public ObjectInfo getObjectInfo(int objectHandle) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor buffer = commandChannel.readObjectInfo(objectHandle);
        if(buffer == null){
            return null;
        }
        return new ObjectInfoWrapper(new TimestampRecord(buffer), null);
    }

    @Override
    public ObjectInfo createFromParcel(Parcel source) {
        // The parcel holds only the raw info bytes. When the long field is zero and the controller
        // supports the record's version and operation -28301, this returns null. That is the same
        // test getObjectInfo2 uses to fetch an extended block, which a parcel cannot supply.
        byte[] data = source.createByteArray();
        TimestampRecord record = new TimestampRecord(data);
        if(record.readLongField() == 0 && controller.supportsVersion(record.getVersion()) && controller.supportsOperation((short) -28301)){
            return null;
        }
        return new ObjectInfoWrapper(record, null);
    }

    /**
     * Holds nothing to release; disconnect closes the channel and the media server.
     */
    @Override
    public void close(){

    }

    @Override
    public void readPart(int objectHandle, long offset, int size, DataSink target) throws DeviceException, CameraErrorException, TransportException {
        // When not connected, nothing is read and the target is left untouched.
        if(isConnected()) {
            if(controller.supportsOperation((short) -28300)){
                // If operation -28300 is supported, the 64-bit offset is sent as is and the size
                // is capped at the handler's chunk size. Otherwise the offset is narrowed to int
                // and the size goes through getPriority.
                commandChannel.getPartialObject64(objectHandle, offset, Math.min(size, handler.getChunkSize()), target);
            }
            else {
                commandChannel.getPartialObject(objectHandle, Long.valueOf(offset).intValue(), getPriority(size), target);
            }
        }
    }

    @Override
    public int getPriority(int size){
        // Clamps size between the handler's default buffer size and its chunk size; the chunk size
        // wins if the two overlap. Example: with a default of 4096 and a chunk of 1048576, a size
        // of 100 becomes 4096 and a size of 2000000 becomes 1048576.
        return Math.min(Math.max(size, handler.getDefaultBufferSize()), handler.getChunkSize());
    }

    @Override
    public void readRange(int objectHandle, int offset, int size, DataSink target) throws DeviceException, CameraErrorException, TransportException {
        if(isConnected()) {
            commandChannel.getPartialObject(objectHandle, offset, getPriority(size), target);
        }
    }

    /**
     * Like getObjectInfo, but when the long field is zero and the version and operation -28301 are
     * supported, it also requests an extended block. That request uses the record's count and the
     * handle, and the block may still be null.
     */
    ObjectInfo getObjectInfo2(int handle) throws CameraErrorException, DeviceException, TransportException{
        BufferAccessor buffer = commandChannel.readObjectInfo(handle);
        if(buffer == null){
            return null;
        }
        TimestampRecord record = new TimestampRecord(buffer);
        BufferAccessor extra = null;
        if(record.readLongField() == 0 && controller.supportsVersion(record.getVersion()) && controller.supportsOperation((short) -28301)) {
            controller.logEvent("getObjectInfoEx64", "");
            extra = commandChannel.getObjectInfoEx(record.getCount(), handle);
            if(extra != null) {
                Logger.log(extra.toString());
            }
        }
        return new ObjectInfoWrapper(record, extra);
    }

    @Override
    public BufferAccessor getCurrentInfo() throws DeviceException, TransportException, CameraErrorException{
        if(handler == null){
            return null;
        }
        return handler.getCurrentInfo(commandChannel);
    }

    @Override
    public void deleteObject(int objectHandle) throws TransportException, DeviceException, CameraErrorException{
        // Sends operation 4107 with the handle as its only parameter and -1 as the offset,
        // bypassing the handler.
        commandChannel.sendOperation((short) 4107, new int[]{objectHandle}, -1);
    }

    @Override
    public List<Integer> getChildHandles(int objectHandle) throws DeviceException, TransportException, CameraErrorException {
        if(handler == null){
            return null;
        }
        return handler.getHandlesInFolder(commandChannel, objectHandle);
    }

    @Override
    public List<Integer> listHandles() throws DeviceException, TransportException, CameraErrorException{
        if(handler == null){
            return null;
        }
        return handler.listHandles(commandChannel);
    }

    @Override
    public String getDisplayName(Context context, int i) {
        // The HTTP server is started lazily on first use. The URLs use the same port (setting
        // "prefMediaPort", 8764 by default) that
        // startHttpServer binds.
        if (mediaServer == null || !mediaServer.isAlive()) {
            startHttpServer(context);
        }
        ObjectInfo info = controller.getObjectInfo(i);
        if (info == null){
            return "http://" + ipAddress + ":" + mediaPort + "/" + i;
        }
        return "http://" + ipAddress + ":" + mediaPort + "/" + info.getFileName() + "?handle=" + i;
    }

    @Override
    public void readObjectToFile(int handle, File f, DataSink sink, ExifListener listener) throws DeviceException, CameraErrorException, TransportException {
        // The file is created or truncated before the transfer starts. When a sink is passed, the
        // data goes to that sink and the file gets nothing from this call. try-with-resources
        // closes the stream even if getObject throws.
        try(OutputStream sc = new FileOutputStream(f)){
            commandChannel.getObject(handle, sink == null ? new StreamDataSink(sc) : sink);
        }
        catch(IOException ex){
            ex.printStackTrace();
            // Only I/O errors from the file stream are turned into DeviceException; device errors
            // from getObject pass through unchanged.
            throw new DeviceException("IOException getObject" + ex.getMessage());
        }
    }

    @Override
    public int getPropertyValue(final short propertyCode) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor buffer = handler.getInfo(commandChannel, propertyCode);
        if(buffer == null) {
            // A missing reply is reported as camera error 8194, so callers always get either an
            // int or an exception.
            throw new CameraErrorException((short) 8194);
        }
        return buffer.readIntLE(0);
    }

    @Override
    public void disconnect() {
        // The media server is stopped and cleared, so a later getDisplayName starts a new one.
        commandChannel.close();
        if(mediaServer != null) {
            mediaServer.stop();
            mediaServer = null;
        }
    }

    /**
     * Returns the raw property description bytes, or null if the device gave no reply.
     */
    byte[] getPropertyBytes(final short propertyCode) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor buffer = commandChannel.getPropertyDescription(propertyCode);
        if(buffer == null) {
            return null;
        }
        return buffer.getData();
    }

    private Connection openWifiSession(InetAddress address, byte[] info, final CameraConnectListener listener) {
        // Handshake outcomes: success posts the product name to the controller; NotAcknowledged
        // posts onRejected; any other PtpResponseException posts a generic error. In both failure
        // cases the connection is closed and null is returned.
        Connection c = Connection.open(address);
        boolean done = false;
        boolean reject = false;
        try {
            c.handshake(info, "SampleStudio", ()->{
                CameraConnection.this.runCaptureCallback(listener);
            });
            done = true;
        }
        catch (PtpResponseException e) {
            if (e.getCode() != PtpResponseException.ResponseCode.NotAcknowledged) {
                // done is already false here; the two branches differ only in whether the failure
                // counts as a rejection.
                done = false;
            } else {
                done = false;
                reject = true;
            }
        }
        if (done){
            final String productName = c.getInfo();
            controller.post(()->{
                CameraConnection.this.notifyWifiConnected(listener, productName);
            });
            return c;
        }
        c.disconnect();
        if(reject){
            controller.post(()->{
                CameraConnection.onFinish(listener);
            });
            return null;
        }
        controller.post(()->{
            CameraConnection.onFailure(listener);
        });
        return null;
    }

    @SuppressLint(value={"NewApi"})
    private Connection openUsbSession(final UsbManager manager, final int deviceId, final CameraConnectListener listener) {
        Connection connection = null;

        // Only a device with the requested id and granted permission is used. If no device
        // matches, null is returned without notifying the listener.
        for (final UsbDevice usbDevice : manager.getDeviceList().values()) {
            if (deviceId == usbDevice.getDeviceId() && manager.hasPermission(usbDevice)) {
                final String productName = usbDevice.getProductName();
                if (usbDevice.getInterfaceCount() == 0) {
                    controller.post(()->CameraConnection.this.onNoUsbInterface(listener));
                    return null;
                }
                // Only the first interface is used. Each early return posts a specific error to
                // the listener.
                UsbInterface usbInterface = usbDevice.getInterface(0);
                UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);
                if (usbConnection == null) {
                    controller.post(()->CameraConnection.this.onUsbOpenFailed(listener));
                    return null;
                }
                connection = Connection.fromChannel(new UsbInterfaceChannel(usbConnection, usbInterface));
                try {
                    connection.handshake(null, productName, null);
                }
                catch (PtpResponseException ex) {
                    // On a failed handshake the USB device connection is closed before reporting,
                    // so it is not left open.
                    usbConnection.close();
                    controller.post(()->CameraConnection.this.onUsbInitFailed(listener));
                    return null;
                }
                // Stops at the first match, so the connected-notification below runs at most once.
                break;
            }
        }
        if (connection == null) {
            return null;
        }
        // Reached only after a successful handshake, because every failure path inside the loop
        // returns early.
        final String productName2 = connection.getInfo();
        controller.post(()->CameraConnection.this.notifyUsbConnected(listener, productName2));
        return connection;
    }

    private void startHttpServer(Context context){
        ipAddress = getLocalIpAddress(context);
        if("0.0.0.0".equals(ipAddress)) {
            return;
        }
        try{
            // The port comes from the preference string, with 8764 as the default; the server gets
            // the controller so it can resolve handles.
            mediaPort = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefMediaPort", "8764"));
            mediaServer = new ImageStreamServer(context, controller, ipAddress, mediaPort);
            mediaServer.start();
        }
        catch(IOException ex){
            // A failed start is only logged; mediaServer may stay assigned, and getDisplayName
            // then decides from isAlive whether to try again.
            ex.printStackTrace();
        }
    }

    private CameraProtocol createHandler(ArrayRecord info, boolean connectedUsb){
        // A missing or very short info block (under 10 bytes) gets the generic handler without any
        // string parsing.
        if(info == null || info.getDataLength() < 10){
            return new GenericHandler();
        }
        // The manufacturer is uppercased before its prefix checks, but model names are compared
        // case-sensitively, exactly as the device reports them.
        String manufacturer = info.readStringH().toUpperCase(Locale.ENGLISH);
        String deviceModel = info.readStringK();
        if (manufacturer.startsWith("CANON")) {
            // Checks run in order and the first match wins. The fixed model list is tested before
            // the prefix rules, and the last prefix rule skips names that contain a particular
            // word, so those models fall through to BaseProtocol.
            if (deviceModel.equals("Canon EOS 1300D") || deviceModel.equals("Canon EOS Rebel T6") ||
                    deviceModel.equals("Canon EOS Kiss X80") || deviceModel.equals("Canon EOS 1500D") ||
                    deviceModel.equals("Canon EOS 2000D") || deviceModel.equals("Canon EOS Kiss X90") ||
                    deviceModel.equals("Canon EOS Rebel T7") || deviceModel.equals("Canon EOS 3000D") ||
                    deviceModel.equals("Canon EOS 4000D") || deviceModel.equals("Canon EOS Rebel T100")) {
                return new DelayedProtocol(connectedUsb);
            }
            if (deviceModel.startsWith("Canon EOS M")) {
                return new LowResProtocol(connectedUsb);
            }
            if (deviceModel.startsWith("Canon EOS-1D")) {
                return new HighResProtocol(connectedUsb);
            }
            if (deviceModel.equals("Canon EOS 5D") || deviceModel.equals("Canon EOS 5D Mark II") || deviceModel.equals("Canon EOS 5D Mark III")) {
                return new HighResProtocol(connectedUsb);
            }
            if (deviceModel.startsWith("Canon EOS R") && !deviceModel.contains("Rebel")) {
                return new EosRHandler(connectedUsb);
            }
            return new BaseProtocol(connectedUsb);
        }
        if (manufacturer.startsWith("NIKON")) {
            // Four exact model names are tested before the broader Z prefix, so they get
            // RawCameraSupport instead of RawImageSupport.
            if(deviceModel.equals("Z 6_2") || deviceModel.equals("Z 7_2") || deviceModel.equals("Z fc") || deviceModel.equals("Z 30")){
                return new RawCameraSupport();
            }
            if (deviceModel.startsWith("Z")) {
                return new RawImageSupport();
            }
            return new NikonDefaultHandler();
        }
        if (manufacturer.startsWith("SONY")) {
            return new SonyHandler();
        }
        if (manufacturer.startsWith("FUJI")) {
            return new FujiHandler();
        }
        return new GenericHandler();
    }

    /**
     * Inner class that reads each field from the shared info record on demand. Only
     * getManufacturer checks isValid (more than 50 bytes); the other getters read the record
     * directly.
     */
    public class DeviceInfoWrapper implements DeviceInfoSource {

        private ArrayRecord deviceInfo;
        public DeviceInfoWrapper(ArrayRecord deviceInfo){
            this.deviceInfo = deviceInfo;
        }

        @Override
        public String getManufacturer() {
            if(isValid() == false){
                return "";
            }
            return deviceInfo.readStringH();
        }

        @Override
        public String getDeviceName() {
            return deviceInfo.readStringN();
        }

        @Override
        public short[] getOperations() {
            return deviceInfo.readShortArrayAfterHeader();
        }

        @Override
        public String getVersion() {
            return deviceInfo.readStringZ();
        }

        @Override
        public short[] getEvents() {
            return deviceInfo.readShortArrayNoCheck();
        }

        @Override
        public short[] getProperties() {
            return deviceInfo.readShortArray();
        }

        @Override
        public String getModel() {
            return deviceInfo.readStringK();
        }

        @Override
        public boolean isValid() {
            return deviceInfo != null && (deviceInfo.getDataLength() > 50);
        }
    }

    /**
     * Accepts trimmed strings of 6 to 15 characters made of one to four dot-separated groups of
     * one to three digits. For example, "10.0.0" passes, and any address containing a colon fails.
     * The group values are not range-checked.
     */
    private static boolean isIpv4Address(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }

        if (ipAddress.isEmpty()) {
            return false;
        }

        String ipTrim = ipAddress.trim();
        if (ipTrim.length() < 6) {
            return false;
        }

        if (ipTrim.length() > 15) {
            return false;
        }
        String regex = "^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?";
        return ipTrim.matches(regex);
    }

    private String getLocalIpAddress(Context context) {
        // With the hotspot on, the Wi-Fi client address is not used. The first non-loopback IPv4
        // address across all interfaces is taken, in enumeration order, with the stored hotspot
        // preference as the fallback.
        if (isHotspotEnabled(context)) {
            try {
                for (NetworkInterface nw : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (Enumeration<InetAddress> addresses = nw.getInetAddresses(); addresses.hasMoreElements(); ) {
                        InetAddress nextElement = addresses.nextElement();
                        String hostAddress = nextElement.getHostAddress();
                        if (isIpv4Address(hostAddress) && !"127.0.0.1".equals(hostAddress)) {
                            return hostAddress;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return PreferenceManager.getDefaultSharedPreferences(context).getString("prefHotspotAddress", "192.168.43.1");
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiIpAddress = getWifiIpAddress(wifiManager);
        // The Wi-Fi int holds the address with the first octet in the low byte. Example:
        // 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01, which formats as 192.168.1.1. A zero result
        // formats as 0.0.0.0.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", new Object[]{Integer.valueOf(wifiIpAddress & 255), Integer.valueOf((wifiIpAddress >> 8) & 255), Integer.valueOf((wifiIpAddress >> 16) & 255), Integer.valueOf((wifiIpAddress >> 24) & 255)});
    }

    private static int getWifiIpAddress(final WifiManager wifiManager){
        // The connection info is read on the AsyncTask thread pool, and the calling thread blocks
        // on get() until the result arrives.
        AsyncTask<WifiManager, Void, Integer> task = new AsyncTask<WifiManager, Void, Integer>(){

            @Override
            protected Integer doInBackground(WifiManager... managers) {
                return managers[0].getConnectionInfo().getIpAddress();
            }
        };
        try{
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new WifiManager[] {wifiManager}).get();
        }
        catch(final InterruptedException ex){
            return 0;
        }
        catch(final ExecutionException ex){
            return 0;
        }
    }

    private boolean isHotspotEnabled(Context context){
        try{
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager == null){
                return false;
            }
            // The hotspot state is read by reflection. Any failure, such as the method not
            // existing or an invoke error, is logged and treated as hotspot off.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            if(method == null){
                return false;
            }
            return (Boolean) method.invoke(wifiManager);
        }
        catch(Exception ex){
            Log.v("Error", ex.toString(), ex);
            return false;
        }
    }
}
