/*
 * Drives the command pages of DrawerActivity over an open port and checks the exact commands that
 * reach the charger, comparing the tail of Charger.received through lastCommands. Pages are
 * reached by their drawer position, 1 to 5, with openPage. Each test but the first calls
 * connect(600) first, which already leaves two commands in Charger.received: OCPPDISPLAY;ON; and
 * GETPOWER;. A test clicks buttons through the harness's click(), which asserts each button is
 * enabled, so a disabled button fails the test instead of silently sending nothing.
 */
package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnenex.evcharger.R;
import com.galnenex.evcharger.host.Charger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class CommandPagesTest extends ChargerHarness {
    @Test
    public void commandButtonsWaitForTheOpenPort() {
        // No port is open here, so the buttons are read with isEnabled directly; click() would
        // fail on its enabled assertion.
        openPage(1);
        assertFalse(activity.findViewById(R.id.buttonSetConf1).isEnabled());
        openPage(2);
        assertFalse(activity.findViewById(R.id.buttonGetURL).isEnabled());
        openPage(4);
        assertFalse(activity.findViewById(R.id.buttonBasicInfo).isEnabled());
    }

    @Test
    public void powerPageAtZeroPowerSetsCurrentThenPhase() throws Exception {
        // connect(600) returns only after ***0 is logged and isPowerZero is set, so the power page
        // opens in its zero-power form.
        connect(600);
        openPage(1);
        assertEquals("Power configuration", activity.getActionBar().getTitle());
        Spinner current = activity.findViewById(R.id.spinnerCurrent);
        // Zero power offers seven current choices; the assertion below expects index 4 to send
        // SETCURRENT;25; and phase index 1 to send SETPHASE;3;.
        assertEquals(7, current.getCount());
        current.setSelection(4);
        ((Spinner) activity.findViewById(R.id.spinnerPhase)).setSelection(1);
        // Lets the main looper run whatever the two setSelection calls posted, before any button
        // reads the choices.
        idle();
        click(R.id.buttonCurrent);
        click(R.id.buttonGetPhase);
        click(R.id.buttonSetConf1);
        // Four commands come from three clicks: one read each from the current and phase buttons,
        // and two from the set button.
        assertEquals(Arrays.asList("GETCURRENT;", "GETPHASE;", "SETCURRENT;25;", "SETPHASE;3;"), lastCommands(4));
    }

    @Test
    public void powerPageWithPowerSetSendsOnePowerCode() throws Exception {
        connect(600);
        // toHex gives the hex of the text, and the appended 0D ends the command with a carriage
        // return. Once ***OK arrives, closing and reopening makes the app ask GETPOWER; again, and
        // the reply ***7 clears isPowerZero.
        activity.set_et_send(activity.toHex("POWER;7;") + "0D");
        waitFor("***OK");
        click(R.id.btn_close1);
        waitFor("Receiving stopped");
        click(R.id.btn_open1);
        waitFor(() -> log().contains("***7\n") && !activity.isPowerZero, "***7 and the power flag");

        openPage(1);
        // With power already set, only two current choices remain.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerCurrent)).getCount());
        ((Spinner) activity.findViewById(R.id.spinnerCurrent)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinnerPhase)).setSelection(1);
        idle();
        click(R.id.buttonCurrent);
        click(R.id.buttonSetConf1);
        // The current button now reads with GETPOWER; rather than GETCURRENT;, and the set button
        // sends one POWER;22; in place of separate current and phase commands.
        assertEquals(Arrays.asList("GETPOWER;", "POWER;22;"), lastCommands(2));
    }

    @Test
    public void mobileInterfaceSendsWhatItsDialogsAreGiven() throws Exception {
        connect(600);
        openPage(2);
        answerDialog(R.id.buttonSetURL, "ocpp.example.com", DialogInterface.BUTTON_POSITIVE);
        answerDialog(R.id.buttonSETPin, "1234", DialogInterface.BUTTON_POSITIVE);
        answerDialog(R.id.buttonSetAPN, "internet", DialogInterface.BUTTON_POSITIVE);
        answerDialog(R.id.buttonSetAPNUser, "user", DialogInterface.BUTTON_POSITIVE);
        answerDialog(R.id.buttonSetAPNPassword, "secret", DialogInterface.BUTTON_POSITIVE);
        // Cancelling with the negative button sends nothing, so not.sent does not appear among the
        // eight commands checked below.
        answerDialog(R.id.buttonSetURL, "not.sent", DialogInterface.BUTTON_NEGATIVE);
        click(R.id.buttonGetURL);
        click(R.id.buttonGetPIN);
        click(R.id.buttonGetAPN);
        assertEquals(Arrays.asList("URL;ocpp.example.com;", "PIN;1234;", "APN;internet;", "SETAPNUSER;user;",
                "SETAPNPASS;secret;", "GETURL;", "GETPIN;", "GETAPN;"), lastCommands(8));
        // The charger's reply to GETAPN; must come back through the receive path and be logged.
        waitFor("APN:internet\n");
    }

    /**
     * Clicks the button, then takes the newest AlertDialog; the cast expects that dialog's view to
     * be the EditText itself. The text is set before the chosen dialog button is clicked, so that
     * button sees it.
     */
    private void answerDialog(int button, String text, int answer) {
        click(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(answer).performClick();
        idle();
    }

    @Test
    public void gsmWifiEnablesSetForFilledFieldsAndSends() throws Exception {
        connect(600);
        openPage(3);
        assertEquals("GSM/WiFi", activity.getActionBar().getTitle());
        // With its field empty, the URL set button starts disabled.
        assertFalse(activity.findViewById(R.id.buttonSetURL).isEnabled());
        ((EditText) activity.findViewById(R.id.editTextURL)).setText("ocpp.example.com");
        ((EditText) activity.findViewById(R.id.editTextAPN)).setText("internet");
        EditText pin = activity.findViewById(R.id.editTextPIN);
        pin.setText("123");
        // A three-digit PIN keeps the PIN button disabled; after four digits, the click below
        // passes click()'s enabled check.
        assertFalse(activity.findViewById(R.id.buttonSETPin).isEnabled());
        pin.setText("1234");
        click(R.id.buttonSetURL);
        click(R.id.buttonSETPin);
        click(R.id.buttonSetAPN);
        click(R.id.buttonGetURL);
        click(R.id.buttonGetPIN);
        click(R.id.buttonGetAPN);
        click(R.id.buttonGetIMEI);
        click(R.id.buttonGetMAC);
        assertEquals(Arrays.asList("URL;ocpp.example.com;", "PIN;1234;", "APN;internet;", "GETURL;",
                "GETPIN;", "GETAPN;", "GETIMEI;", "GETMAC;"), lastCommands(8));
        // Waits until the reply to GETPIN; has been logged.
        waitFor("PIN:1234\n");
    }

    @Test
    public void healthCheckSendsItsCommands() throws Exception {
        connect(600);
        openPage(4);
        click(R.id.buttonLogON);
        click(R.id.buttonLogOFF);
        click(R.id.buttonOCPP);
        click(R.id.buttonOCPPoff);
        click(R.id.buttonBasicInfo);
        click(R.id.buttonErrors);
        // The log buttons send DISPLAY; and HIDE;, and the OCPP buttons send OCPPDISPLAY with ON
        // or OFF.
        assertEquals(Arrays.asList("DISPLAY;", "HIDE;", "OCPPDISPLAY;ON;", "OCPPDISPLAY;OFF;", "INFO;", "ERRORS;"),
                lastCommands(6));
    }

    @Test
    public void rfidPageListsTheCards() throws Exception {
        connect(600);
        openPage(5);
        assertEquals("RFID", activity.getActionBar().getTitle());
        click(R.id.buttonRFIDList);
        assertEquals(Arrays.asList("RFID;"), lastCommands(1));
        // Three is the two commands sent by connect(600) plus RFID;, so opening the RFID page
        // sends nothing by itself.
        assertEquals(3, Charger.received.size());
    }
}
