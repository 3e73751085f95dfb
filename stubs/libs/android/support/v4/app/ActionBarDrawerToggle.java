/*
 * Stand-in for the Android support library v4 (not served here): ActionBarDrawerToggle. It shows
 * the drawer icon as the action bar's home indicator, and the home item opens or closes the
 * drawer.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;

    /**
     * The two description resources are ignored here; the support library uses them for the home
     * button's description.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
    }

    public void syncState() {
        activity.getActionBar().setHomeAsUpIndicator(drawerImageRes);
    }

    /**
     * Opens or closes the drawer for the action bar's home item; false for any other item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        View drawer = drawerLayout.findDrawer();
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }
}
