/*
 * Checks the USB serial link as DrawerActivity runs it. It covers opening with no device, with a
 * denied permission and with a granted one, and the two commands sent on opening. It also covers
 * replies handled off the UI thread, closing and destroying, the fallback to 9600 baud after a
 * garbled reply, and how the hex command field drops bad input. Most tests wait on log text with
 * waitFor, because replies arrive on the receive thread; the harness's closePort then waits for
 * that loop to stop.
 */
package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.galnenex.evcharger.R;
import com.galnenex.evcharger.host.Charger;
import com.galnenex.evcharger.host.PermissionDialog;
import com.galnenex.evcharger.usb.pl2303hxa.PL2303Driver;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialLinkTest extends ChargerHarness {
    @Test
    public void openWithNothingPluggedInAsksForADevice() {
        openPage(0);
        click(R.id.btn_open1);
        assertTrue(log().contains("connect a device"));
        // With no device attached, no USB permission dialog may appear.
        assertFalse(PermissionDialog.isShowing());
    }

    @Test
    public void deniedPermissionLeavesNoPortToSendTo() throws Exception {
        Charger.plugIn(activity, 600);
        openPage(0);
        click(R.id.btn_open1);
        assertTrue(log().contains("Connected device(s):"));
        // Denying leaves curDriver without an open port, so a command button logs "Open port
        // first" and nothing reaches the charger.
        PermissionDialog.answer(activity, false);
        idle();
        assertTrue(log().contains("USB permission denied"));

        click(R.id.buttonGetSerial);
        assertTrue(log().endsWith("Open port first\n"));
        assertTrue(Charger.received.isEmpty());
    }

    @Test
    public void grantedPortAsksForOcppLogsThenReadsThePower() throws Exception {
        connect(600);
        // The log names the device as device 0.
        assertTrue(log().contains("USB permission granted\n\nOpening port of device 0\nPort opened\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_close1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_open1).getVisibility());
        // Opening sends exactly these two commands, in this order, and the ***0 reply to GETPOWER;
        // sets isPowerZero.
        assertEquals(Arrays.asList("OCPPDISPLAY;ON;", "GETPOWER;"), Charger.received);
        assertTrue(log().contains("OCPP LOGs ON\n"));
        assertTrue(activity.isPowerZero);
    }

    @Test
    public void serialPromptIsAnsweredWithTheSerial() throws Exception {
        connect(600);
        // The listener runs on whatever thread changes the text, so the list is safe to add to
        // from there and to read here.
        List<Thread> setters = new CopyOnWriteArrayList<>();
        ((EditText) activity.findViewById(R.id.et_send)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setters.add(Thread.currentThread());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        click(R.id.buttonGetSerial);
        // The charger's SERIAL:0 prompt is logged first; the app then answers with the serial,
        // possibly some time later, hence the second wait.
        waitFor("SERIAL:0\n");
        waitFor(() -> Charger.received.contains("SERIAL;1234567890;"), "serial sent");
        assertEquals(Arrays.asList("GETSERIAL;", "SERIAL;1234567890;"), lastCommands(2));
        // The receive thread's answer reaches the view on the UI thread.
        assertEquals(Collections.nCopies(2, Looper.getMainLooper().getThread()), setters);
    }

    @Test
    public void aPercentSignFromTheChargerIsLoggedAsText() throws Exception {
        connect(600);
        activity.set_et_send(activity.toHex("NAME;50%;") + "0D");
        activity.set_et_send(activity.toHex("GETNAME;") + "0D");
        // The percent sign in the stored name must reach the log unchanged.
        waitFor("NAME:50%\n");
    }

    @Test
    public void destroyClosesTheOpenPort() throws Exception {
        connect(600);
        PL2303Driver driver = activity.curDriver;
        // Destroy must drop curDriver and close its connection; the receive loop then stops and
        // logs that.
        controller.pause().stop().destroy();
        assertNull(activity.curDriver);
        assertFalse(driver.isOpened());
        waitFor("Receiving stopped");
    }

    @Test
    public void garbledAnswerSwitchesTo9600AndDisablesThePages() throws Exception {
        connect(9600);
        assertTrue(log().contains("Changing the baud rate\n"));
        // U+FFFD is the decoder's replacement character; the garbled bytes must not reach the log.
        assertFalse(log().contains("\uFFFD"));
        assertFalse(activity.findViewById(R.id.buttonGetSerial).isEnabled());

        activity.set_et_send(activity.toHex("GETPOWER;") + "0D");
        // Raw sending still works at 9600, even though the command pages stay disabled.
        waitFor("***0\n");
        openPage(1);
        assertFalse(activity.findViewById(R.id.buttonCurrent).isEnabled());
    }

    @Test
    public void closeClearsTheLogAndOffersOpenAgain() throws Exception {
        connect(600);
        click(R.id.btn_close1);
        assertNull(activity.curDriver);
        // Closing clears the log, so no earlier "Port" line remains.
        assertFalse(log().contains("Port"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_open1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_close1).getVisibility());
        waitFor("Receiving stopped");
    }

    @Test
    public void sendDropsTheWholeCommandForABadByte() throws Exception {
        connect(600);
        // GG is not hex, and 100 does not fit in a byte; each command is dropped whole. Only INFO;
        // arrives, so the size is 3: two from connect plus INFO;.
        activity.set_et_send("47 45 54 GG 0D");
        activity.set_et_send("47 45 54 100 0D");
        activity.set_et_send("49 4E 46 4F 3B 0D");
        assertEquals(Collections.singletonList("INFO;"), lastCommands(1));
        assertEquals(3, Charger.received.size());
    }
}
