package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galnenex.evcharger.R;
import com.galnenex.evcharger.host.Charger;
import com.galnenex.evcharger.host.PermissionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts DrawerActivity as Android does and plays the user, with the charger stand-in at the
 * other end of the cable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChargerHarness {
    protected ActivityController<DrawerActivity> controller;
    protected DrawerActivity activity;

    @Before
    public void start() {
        // setup() drives the activity through create, start, resume and visible, as a launch
        // would.
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closePort() {
        // Waits for the receive loop to end so that no thread from this test still writes to the
        // log when the next test starts.
        if (activity.curDriver != null && activity.curDriver.isOpened()) {
            activity.close();
            waitFor(() -> log().endsWith("Receiving stopped\n"), "the receive loop's end");
        }
    }

    /** Opens the drawer with the home button and taps the entry at this position. */
    protected void openPage(int position) {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        idle();
    }

    /** Plugs in a charger at this baud, taps Home > Open and grants the USB permission. */
    protected void connect(int baud) throws Exception {
        Charger.plugIn(activity, baud);
        openPage(0);
        click(R.id.btn_open1);
        PermissionDialog.answer(activity, true);
        if (baud == 600) {
            // The receive thread logs the reply before it sets the flag.
            waitFor(() -> log().contains("***0") && activity.isPowerZero, "***0 and the power flag");
        } else {
            // The first loop stops, and the one for the port at 9600 starts.
            waitFor(() -> activity.curDriver != null && activity.curDriver.getBaudRate() == 9600
                    && log().contains("Receiving stopped\n")
                    && log().indexOf("Ready to read", log().indexOf("Changing the baud rate")) > 0, "port at 9600");
        }
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        // performClick() would run the listener even on a disabled view, so this keeps tests from
        // pressing what a user could not.
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
    }

    protected String log() {
        return activity.tv_log.getText().toString();
    }

    /** The last commands that reached the charger. */
    protected List<String> lastCommands(int count) {
        // A view backed by Charger.received. It throws if fewer than count commands have arrived.
        return Charger.received.subList(Charger.received.size() - count, Charger.received.size());
    }

    protected void waitFor(String text) {
        waitFor(() -> log().contains(text), text);
    }

    protected void waitFor(BooleanSupplier done, String what) {
        // Gives up after 20 s. Idling between checks lets work posted from the receive thread run
        // on the main looper.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " in the log:\n" + log());
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        // Advances the paused main looper's clock by 10 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
