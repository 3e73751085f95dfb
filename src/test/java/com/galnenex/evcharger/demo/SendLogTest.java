/*
 * Checks the send-email button on page 4. Without storage permission, it requests
 * WRITE_EXTERNAL_STORAGE, and a denial leaves attachmentPath null. When permission is granted, it
 * writes the log to a UTF-16 file and starts a chooser for a mail intent. That intent carries the
 * address from the default preferences, a fixed subject and a content Uri for the file.
 */
package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galnenex.evcharger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SendLogTest extends ChargerHarness {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void deniedStoragePermissionWritesNothing() {
        openPage(4);
        click(R.id.buttonSendEmail);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The test answers the recorded request itself, with request code 1 and a denial.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(activity.attachmentPath);
    }

    @Test
    public void logIsWrittenAsUtf16AndMailedToTheAddressFromSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("key_emailaddress", "service@example.com").commit();
        // The address is committed before the pause and resume, so the resumed activity can read
        // it.
        controller.pause().resume();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        openPage(4);
        activity.tv_log.setText("OCPP LOGs ON\n***0\n");
        click(R.id.buttonSendEmail);

        File file = activity.attachmentPath;
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file is deleted right after reading, before any assertion can fail.
        file.delete();
        // The bytes FE FF mark big-endian UTF-16. Java's UTF_16 decoder uses that mark and drops
        // it, and each newline of the log is written as CR LF.
        assertEquals((byte) 0xFE, bytes[0]);
        assertEquals((byte) 0xFF, bytes[1]);
        assertEquals("OCPP LOGs ON\r\n***0\r\n", new String(bytes, StandardCharsets.UTF_16));
        assertTrue(log().contains("Log written to " + file.getName()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"service@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("EVC Configurator Test Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri is the provider's authority followed by the file's absolute path, and the
        // read-grant flag lets the chosen mail app open it.
        assertEquals("content://com.galnenex.evcharger.provider" + file.getAbsolutePath(), attachment.toString());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
