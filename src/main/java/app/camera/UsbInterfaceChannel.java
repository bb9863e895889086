package app.camera;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The pipes of one claimed USB still-image interface: bulk-out for commands and data sent,
 * bulk-in for data and responses received, and the interrupt endpoint for events.
 */
public class UsbInterfaceChannel {
    /** Largest single bulkTransfer before Android 9 (API 28). */
    private static final int MAX_TRANSFER = 16384;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbEndpoint interrupt;
    private final boolean claimed;

    public UsbInterfaceChannel(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (in) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && in) {
                interrupt = endpoint;
            }
        }
        claimed = connection.claimInterface(usbInterface, true);
    }

    /** True when the interface was claimed and has both bulk pipes. */
    public boolean isOpen() {
        return claimed && bulkIn != null && bulkOut != null;
    }

    /**
     * Sends length bytes on bulk-out; returns false on a failed or short transfer. A transfer
     * that ends exactly on a packet boundary is closed with a zero-length packet.
     */
    public boolean write(byte[] data, int length, int timeout) {
        int offset = 0;
        while (offset < length) {
            int n = connection.bulkTransfer(bulkOut, data, offset, Math.min(MAX_TRANSFER, length - offset), timeout);
            if (n <= 0) {
                return false;
            }
            offset += n;
        }
        if (length % bulkOut.getMaxPacketSize() == 0) {
            connection.bulkTransfer(bulkOut, data, 0, 0, timeout);
        }
        return true;
    }

    /** Reads one bulk-in transfer into buffer; returns its length, or a negative value on error. */
    public int read(byte[] buffer, int timeout) {
        return connection.bulkTransfer(bulkIn, buffer, 0, Math.min(MAX_TRANSFER, buffer.length), timeout);
    }

    /** Reads one event container from the interrupt endpoint; negative when there is none. */
    public int readEvent(byte[] buffer, int timeout) {
        if (interrupt == null) {
            return -1;
        }
        return connection.bulkTransfer(interrupt, buffer, 0, buffer.length, timeout);
    }

    public void close() {
        if (claimed) {
            connection.releaseInterface(usbInterface);
        }
        connection.close();
    }
}
