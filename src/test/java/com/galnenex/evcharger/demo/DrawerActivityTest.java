/*
 * Checks DrawerActivity without an open port: the start screen, the six-entry drawer, the options
 * menu, leaving only on a second back, and what pausing and a locale change do. Each test gets a
 * fresh activity from the harness's start().
 */
package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.galnenex.evcharger.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class DrawerActivityTest extends ChargerHarness {
    @Test
    public void startsWithLogosAndOpensHomeFromTheDrawer() {
        // Before any page is chosen, the title is the app's name, the logo and hint are shown, and
        // the log's scroll view is hidden.
        assertEquals("EVC Configurator", activity.getActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.imgViewLogoVestel).isShown());
        assertTrue(activity.findViewById(R.id.tv_hint).isShown());
        assertFalse(activity.findViewById(R.id.scrollview).isShown());

        ListView drawer = activity.findViewById(R.id.drawer_list);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(drawer.isShown());
        // Six entries; other tests open them as positions 0 to 5.
        assertEquals(6, drawer.getCount());
        drawer.performItemClick(null, 0, 0);
        // Lets the drawer close and the page switch, both run on the main looper.
        idle();

        assertFalse(drawer.isShown());
        assertEquals("Home", activity.getActionBar().getTitle());
        assertFalse(activity.findViewById(R.id.imgViewLogoVestel).isShown());
        assertTrue(activity.findViewById(R.id.scrollview).isShown());
        assertTrue(activity.findViewById(R.id.btn_open1).isShown());
        // Close stays hidden until a port is open.
        assertFalse(activity.findViewById(R.id.btn_close1).isShown());
        assertTrue(activity.findViewById(R.id.buttonGetSerial).isShown());
    }

    @Test
    public void optionsMenuOpensSettingsAndHelp() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // help intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        // The first back only shows a toast; the second follows at once, well inside the two
        // seconds.
        activity.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseSavesTheCommandAndALocaleChangeFinishes() {
        ((EditText) activity.findViewById(R.id.et_send)).setText("49 4E 46 4F 3B 0D");
        // Pausing stores the command field in the private "config" preferences under key et_send.
        controller.pause();
        assertEquals("49 4E 46 4F 3B 0D", activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("et_send", null));

        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Delivers the broadcast on the main looper; the activity is then expected to finish.
        idle();
        assertTrue(activity.isFinishing());
    }
}
