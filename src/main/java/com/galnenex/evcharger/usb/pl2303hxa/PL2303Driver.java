package com.galnenex.evcharger.usb.pl2303hxa;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Driver for a PL2303 USB-serial adapter on the Android USB host API. The port runs at the set
 * baud with 8 data bits, no parity and 1 stop bit. A reader thread of its own collects the bytes
 * that arrive, so read() never waits.
 */
public class PL2303Driver {
    private static final int VENDOR_ID = 0x067B;
    private static final int PRODUCT_ID = 0x2303;
    // CDC class request, host to interface: SET_LINE_CODING
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    /**
     * Used for the line-coding control transfer and for each bulk write.
     */
    private static final int TIMEOUT_MS = 1000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * Stays 0 until setBaudRate(). It is written to the device only in open(), so a later change
     * needs a reopen to take effect.
     */
    private int baudRate;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * volatile because the reader thread polls it as its loop condition while close() runs on
     * another thread.
     */
    private volatile UsbRequest request;

    private final ConcurrentLinkedQueue<Byte> received = new ConcurrentLinkedQueue<Byte>();
    /**
     * Not shared with the reader thread. read() and isReadSuccess() are meant to be called from
     * the same thread, one after the other.
     */
    private boolean readSuccess;

    public PL2303Driver(Context context, UsbDevice device) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDevice = device;
    }

    /**
     * The attached PL2303 devices.
     */
    public static List<UsbDevice> getAllSupportedDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                devices.add(device);
            }
        }
        return devices;
    }

    public boolean checkPermission() {
        return usbManager.hasPermission(usbDevice);
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public int getDeviceID() {
        return usbDevice.getDeviceId();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Claims the first interface, finds its bulk endpoints, sets the line coding and starts
     * reading.
     */
    public void open() throws PL2303Exception {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new PL2303Exception("Device " + getDeviceID() + " cannot be opened");
        }
        // Only interface 0 is used.
        usbInterface = usbDevice.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            close();
            throw new PL2303Exception("Interface of device " + getDeviceID() + " cannot be claimed");
        }
        inEndpoint = null;
        outEndpoint = null;
        // If a direction has several bulk endpoints, the last one listed wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            close();
            throw new PL2303Exception("Device " + getDeviceID() + " has no bulk endpoints");
        }

        // Line coding: baud as 4 bytes little-endian, 1 stop bit (0), no parity (0), 8 data bits.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        // Worked values: 9600 = 0x2580 gives 80 25 00 00, and 600 = 0x0258 gives 58 02 00 00,
        // followed by 00 00 08.
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, 0, lineCoding,
                lineCoding.length, TIMEOUT_MS);

        // Drops bytes left over from an earlier session before the new reader starts filling the
        // queue.
        cleanRead();
        // Locals are captured so that a thread started by an earlier open() stops as soon as
        // request points at a newer request, and keeps using its own connection.
        final UsbRequest ownRequest = new UsbRequest();
        ownRequest.initialize(connection, inEndpoint);
        request = ownRequest;
        final UsbDeviceConnection ownConnection = connection;
        // One packet's worth, reused on every pass. Only the reader thread touches it.
        final ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when close() takes the request away.
                while (request == ownRequest) {
                    buffer.clear();
                    // requestWait() returns whichever request finished, so bytes count only when
                    // it is this one. position() is the number of bytes received.
                    if (ownRequest.queue(buffer) && ownConnection.requestWait() == ownRequest) {
                        for (int i = 0; i < buffer.position(); i++) {
                            // The queue has no bound. Bytes pile up until read() or cleanRead()
                            // takes them.
                            received.add(buffer.get(i));
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The failure paths in open() call close(), so this is false after a failed open.
     */
    public boolean isOpened() {
        return connection != null;
    }

    public void close() {
        // The field is cleared before the request is closed so the reader loop exits instead of
        // queueing again. A second close() does nothing.
        UsbRequest ownRequest = request;
        request = null;
        if (ownRequest != null) {
            ownRequest.close();
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Sends one byte; gives the number of bytes sent, or -1 when the port is not open or the
     * transfer failed.
     */
    public int write(byte data) {
        if (connection == null) {
            return -1;
        }
        // One byte per bulk transfer. The result is the transfer's own count, negative on failure.
        return connection.bulkTransfer(outEndpoint, new byte[] {data}, 1, TIMEOUT_MS);
    }

    /**
     * Takes the next received byte; isReadSuccess() tells whether there was one.
     */
    public byte read() {
        Byte data = received.poll();
        readSuccess = data != null;
        // An empty queue returns 0, which looks the same as a received zero byte. That is why
        // isReadSuccess() exists.
        return readSuccess ? data : 0;
    }

    public boolean isReadSuccess() {
        return readSuccess;
    }

    public void cleanRead() {
        received.clear();
    }
}
