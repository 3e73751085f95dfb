/*
 * The start: runs the app on Robolectric, its host here, and lets a person use it by typed lines
 * on standard input. It launches DrawerActivity as Android would, with the charger stand-in
 * plugged in (-Dcharger=600, 9600 or none), and plays the system's and the user's part, one
 * action a line:
 *   tap TEXT         taps what reads TEXT: a button, a list entry, an options-menu item or a
 *                    dialog button
 *   home             taps the action bar's home button, which opens or closes the drawer
 *   menu             lists the options menu
 *   pick TEXT        picks the spinner entry that reads TEXT
 *   type TEXT        types into the open dialog's field; type HINT=TEXT, into the field with
 *                    that hint
 *   grant, deny      answers the open permission request
 *   swipe up, swipe down
 *   back             presses back
 *   locale           changes the system's locale
 *   png FILE         saves a picture of the screen
 *   quit
 * After each line it prints what changed: the title, the screen, new log lines, toasts and the
 * activities that the app started. An activity of the app's own is opened and is the screen
 * until back.
 */
package com.galnenex.evcharger.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnenex.evcharger.R;
import com.galnenex.evcharger.demo.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private static final long QUIET_MS = 1500;

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private String title = "";
    private String screen = "";
    private String log = "";
    private int toasts;
    private Intent permissionRequest;

    @Test
    public void run() throws Exception {
        String charger = System.getProperty("charger", "600");
        if (!charger.equals("none")) {
            Charger.plugIn(RuntimeEnvironment.getApplication(), Integer.parseInt(charger));
        }
        System.out.println("EVC Configurator, charger: " + charger);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screens.push(Robolectric.buildActivity(DrawerActivity.class, launch).setup());
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                act(line.trim());
            } catch (Exception e) {
                System.out.println("  can't: " + e.getMessage());
            }
            settle();
            if (screens.isEmpty()) {
                System.out.println("  the app has closed");
                return;
            }
        }
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String text = words.length > 1 ? words[1].trim() : "";
        Activity activity = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        switch (words[0]) {
            case "tap":
                tap(activity, dialog, text);
                break;
            case "home":
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                break;
            case "menu":
                for (MenuItem item : menu(activity)) {
                    System.out.println("  menu: " + item.getTitle());
                }
                break;
            case "pick":
                pick(activity, text);
                break;
            case "type":
                type(activity, dialog, text);
                break;
            case "grant":
            case "deny":
                answer(activity, words[0].equals("grant"));
                break;
            case "swipe":
                swipe(activity, text.equals("up"));
                break;
            case "back":
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "locale":
                // Android also changes the configuration on a locale change and so recreates the
                // activities; this only sends the broadcast.
                activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
                break;
            case "png":
                png(activity, dialog, text);
                break;
            default:
                System.out.println("  unknown action: see the README");
        }
    }

    private static void tap(Activity activity, Dialog dialog, String text) {
        View root = dialog != null ? dialog.getWindow().getDecorView() : content(activity);
        for (View view : views(root)) {
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                click(view, text);
                return;
            }
        }
        if (dialog == null) {
            for (MenuItem item : menu(activity)) {
                if (text.equalsIgnoreCase(item.getTitle().toString())) {
                    activity.onOptionsItemSelected(item);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing on the screen reads \"" + text + "\"");
    }

    private static void click(View view, String text) {
        // A list entry is tapped through its list.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        if (!view.isEnabled()) {
            throw new IllegalStateException("\"" + text + "\" is disabled");
        }
        view.performClick();
    }

    /** The visible items of the options menu, as Android prepares it before showing it. */
    private static List<MenuItem> menu(Activity activity) {
        // Android creates the menu once and prepares it before each showing, but this calls
        // onCreateOptionsMenu on a fresh menu every time.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private static void pick(Activity activity, String text) {
        for (View view : views(content(activity))) {
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (text.equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no spinner offers \"" + text + "\"");
    }

    private static void type(Activity activity, Dialog dialog, String text) {
        String hint = null;
        if (dialog == null) {
            int equals = text.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("no dialog is open: type HINT=TEXT");
            }
            hint = text.substring(0, equals);
            text = text.substring(equals + 1);
        }
        for (View view : views(dialog != null ? dialog.getWindow().getDecorView() : content(activity))) {
            if (view instanceof EditText && (hint == null || hint.equalsIgnoreCase(String.valueOf(((EditText) view).getHint())))) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no such field");
    }

    /** Answers the open USB or runtime permission request as the user would. */
    private void answer(Activity activity, boolean grant) throws Exception {
        if (PermissionDialog.isShowing()) {
            PermissionDialog.answer(activity, grant);
            return;
        }
        if (permissionRequest == null) {
            throw new IllegalStateException("no permission request is open");
        }
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        // Android hands the answer to onRequestPermissionsResult; here it comes back as an
        // activity result carrying the same extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static void swipe(Activity activity, boolean up) {
        View root = activity.getWindow().getDecorView();
        float x = root.getWidth() / 2f;
        float from = root.getHeight() * (up ? 0.75f : 0.25f);
        float to = root.getHeight() * (up ? 0.25f : 0.75f);
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static void png(Activity activity, Dialog dialog, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /** Runs the app until nothing has changed for a while, printing what changes. */
    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() - start < 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            if (followActivities() | report(false)) {
                quietSince = System.currentTimeMillis();
            }
        }
        report(true);
    }

    /** Opens the activities that the app started, and closes those that finished. */
    private boolean followActivities() throws Exception {
        if (screens.isEmpty()) {
            return false;
        }
        ActivityController<? extends Activity> top = screens.peek();
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                if (screen == top) {
                    screen.pause();
                    if (!screens.isEmpty()) {
                        screens.peek().restart().resume();
                    }
                    screen.stop();
                }
                screen.destroy();
                return true;
            }
        }
        Intent intent = shadowOf(top.get()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(top.get().getPackageName())) {
            top.pause();
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent).setup());
            top.stop();
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = intent;
            System.out.println("  asks for permission: " + Arrays.toString(
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        } else {
            System.out.println("  started: " + describe(intent, "    "));
        }
        return true;
    }

    private static String describe(Intent intent, String indent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            out.append(", type ").append(intent.getType());
        }
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            out.append(", read permission granted");
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            out.append('\n').append(indent).append(key).append(": ").append(value instanceof Intent
                    ? describe((Intent) value, indent + "  ")
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }

    /** Prints what changed; the log's last, unfinished line only when the app has settled. */
    private boolean report(boolean settled) {
        boolean changed = false;
        if (screens.isEmpty()) {
            return false;
        }
        Activity activity = screens.peek().get();
        CharSequence shownTitle = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        if (!String.valueOf(shownTitle).equals(title)) {
            title = String.valueOf(shownTitle);
            System.out.println("  title: " + title);
            changed = true;
        }
        String now = describe(content(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            now += "\n  dialog: " + describe(dialog.getWindow().getDecorView());
        }
        if (!now.equals(screen)) {
            screen = now;
            System.out.println("  screen: " + screen);
            changed = true;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        View logView = screens.getLast().get().findViewById(R.id.tv_log);
        String text = logView == null ? log : ((TextView) logView).getText().toString();
        if (!text.startsWith(log)) {
            System.out.println("  log cleared");
            log = "";
            changed = true;
        }
        int end = settled ? text.length() : text.lastIndexOf('\n') + 1;
        if (end > log.length()) {
            for (String line : text.substring(log.length(), end).split("\n")) {
                if (!line.isBlank()) {
                    System.out.println("  log: " + line);
                }
            }
            log = text.substring(0, end);
            changed = true;
        }
        return changed;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The shown views under root, in the order they are drawn. */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        if (root.isShown()) {
            views.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(views(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return views;
    }

    /** The screen in words: [button], {hint: field}, <spinner choice>, (image) and plain text. */
    private static String describe(View root) {
        List<String> words = new ArrayList<>();
        for (View view : views(root)) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (view.getId() == R.id.tv_log) {
                continue;
            } else if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                words.add("{" + (hint == null ? "" : hint) + ": " + text + "}");
            } else if (view instanceof Button) {
                words.add("[" + text + "]" + (view.isEnabled() ? "" : " (disabled)"));
            } else if (view.getParent() instanceof Spinner) {
                words.add("<" + text + ">");
            } else if (!text.isEmpty()) {
                words.add(text);
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                words.add("(image)");
            }
        }
        return String.join(" | ", words);
    }
}
