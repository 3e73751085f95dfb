/*
 * Stand-in for the EV charger at the far end of the PL2303 cable (a device, not rebuilt): a
 * Robolectric shadow of UsbDeviceConnection, so each connection that the app opens reaches it.
 * It reads the line coding that the app sets and takes the app's bytes as commands ending in CR.
 * At its own baud (600 like an EVC02, or 9600 like an EVC04) it answers each command with a line
 * ending in a newline, paced at that baud; while the app's baud differs, it answers with bytes
 * that are not UTF-8, as a line at the wrong speed would.
 *
 * Answers: OCPPDISPLAY;ON; gives "OCPP LOGs ON"; GETPOWER; gives "***" and the power code (0
 * until POWER;n; sets 3, 7, 11 or 22); GETNAME; gives "NAME:" and the value that NAME;value; or
 * SETNAME;value; stored ("0" for an unset SERIAL), and a setting gives "***OK"; any other
 * command gives "***NOK".
 */
package com.galnenex.evcharger.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(UsbDeviceConnection.class)
public class Charger extends ShadowUsbDeviceConnection {
    private static final List<String> POWER_CODES = Arrays.asList("3", "7", "11", "22");
    /** The commands that the charger could read, in order, without their CR. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static final Map<String, String> values = new ConcurrentHashMap<>();
    // The serial line: one thread sends every answer, a byte at a time.
    private static final ExecutorService line = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "charger line");
        thread.setDaemon(true);
        return thread;
    });
    private static int ownBaud;

    private int appBaud;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    /**
     * Plugs a charger that talks at this baud into the phone; gives its PL2303 cable as a USB
     * device, not yet permitted.
     */
    public static UsbDevice plugIn(Context context, int baud) {
        ownBaud = baud;
        values.clear();
        received.clear();
        // Robolectric's UsbRequest fills the whole buffer before it completes, and the driver
        // asks for one packet, so this cable sends one byte a packet.
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 3, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "PL2303", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "PL2303", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0,
                "Prolific", "USB-Serial Controller", "3.00", new UsbConfiguration[] {configuration},
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null; // the cable has no serial number
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        // CDC SET_LINE_CODING: the baud comes first, 4 bytes little-endian.
        if (requestType == 0x21 && request == 0x20) {
            appBaud = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        for (int i = 0; i < length; i++) {
            if (buffer[i] == '\r') {
                answer(command.toByteArray());
                command.reset();
            } else {
                command.write(buffer[i]);
            }
        }
        return length;
    }

    private void answer(byte[] bytes) {
        final byte[] reply;
        if (appBaud == ownBaud) {
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            received.add(text);
            reply = (reply(text) + "\n").getBytes(StandardCharsets.ISO_8859_1);
        } else {
            reply = bytes.clone();
            for (int i = 0; i < reply.length; i++) {
                reply[i] |= (byte) 0x80;
            }
        }
        // A byte on the line takes 10 bits: start, 8 data, stop.
        final long microsPerByte = 10_000_000L / ownBaud;
        line.execute(() -> {
            try {
                for (byte b : reply) {
                    Thread.sleep(microsPerByte / 1000, (int) (microsPerByte % 1000) * 1000);
                    writeIncomingData(new byte[] {b});
                }
            } catch (InterruptedException | IllegalStateException e) {
                // the app closed the port
            }
        });
    }

    private static String reply(String command) {
        if (command.equals("OCPPDISPLAY;ON;")) {
            return "OCPP LOGs ON";
        }
        String[] fields = command.split(";", -1);
        String name = fields[0];
        if (fields.length == 2 && fields[1].isEmpty() && name.startsWith("GET") && name.length() > 3) {
            name = name.substring(3);
            if (name.equals("POWER")) {
                return "***" + values.getOrDefault(name, "0");
            }
            return name + ":" + values.getOrDefault(name, name.equals("SERIAL") ? "0" : "");
        }
        if (fields.length == 3 && fields[2].isEmpty() && !fields[1].isEmpty()) {
            if (name.startsWith("SET") && name.length() > 3) {
                name = name.substring(3);
            }
            if (!name.isEmpty() && (!name.equals("POWER") || POWER_CODES.contains(fields[1]))) {
                values.put(name, fields[1]);
                return "***OK";
            }
        }
        return "***NOK";
    }
}
