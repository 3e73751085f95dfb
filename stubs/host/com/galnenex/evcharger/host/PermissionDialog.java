/*
 * Stand-in for the system's USB permission dialog (part of the device's system, not rebuilt): a
 * Robolectric shadow of UsbManager that keeps the app's request until the user, played by the
 * runner or a test, answers it.
 */
package com.galnenex.evcharger.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    private static UsbDevice device;
    private static PendingIntent reply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent reply) {
        PermissionDialog.device = device;
        PermissionDialog.reply = reply;
    }

    public static boolean isShowing() {
        return reply != null;
    }

    /**
     * Answers the open request as the user would; a grant is kept, as Android keeps it.
     */
    public static void answer(Context context, boolean grant) throws PendingIntent.CanceledException {
        if (grant) {
            shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        }
        PendingIntent pending = reply;
        reply = null;
        pending.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    }
}
