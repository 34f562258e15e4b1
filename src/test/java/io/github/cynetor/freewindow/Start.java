/*
 * Prints each step instead of asserting. settings stays on the app side: it flips a switch and the
 * theme, restarts the page, opens the donate dialog, reads ConfigProvider's rows and tries an
 * insert. module boots with switches taken from system properties, minimizes three apps and checks
 * the caption view. It then runs dock, keepAlive and mirage in that order on the one booted
 * server, so each step starts from the floats, processes and configuration the previous step left.
 */
package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getObjectField;

import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Switch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

/**
 * The README's start (not part of the test run): {@code settings} opens the settings page under
 * Robolectric and prints what it shows; {@code module} plays the framework and system_server:
 * loads the module on the stand-in system_server, drives the hooked methods and prints what came
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class Start {

    /**
     * Sets the print order of the switches; show names each one by its resource entry name.
     */
    private static final int[] SWITCHES = {R.id.switch_bottom_bar, R.id.switch_three_dot, R.id.switch_dock,
            R.id.switch_keep_alive, R.id.switch_unlock_limit, R.id.switch_auto_wireless_adb};

    /**
     * Builds one line of name=on/off pairs followed by the theme from ui_prefs, where a missing
     * light_theme counts as light.
     */
    private static void show(SettingsActivity page) {
        StringBuilder sb = new StringBuilder();
        for (int id : SWITCHES) {
            sb.append(page.getResources().getResourceEntryName(id)).append('=')
                    .append(((Switch) page.findViewById(id)).isChecked() ? "on " : "off ");
        }
        boolean light = page.getSharedPreferences("ui_prefs", android.content.Context.MODE_PRIVATE).getBoolean("light_theme", true);
        System.out.println(sb + "| theme " + (light ? "light (sun icon)" : "dark (moon icon)"));
    }

    @Test
    public void settings() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity page = first.get();
        System.out.println("== settings page: " + page.getString(R.string.settings_title));
        show(page);
        ((Switch) page.findViewById(R.id.switch_auto_wireless_adb)).performClick();
        // Together with the line above, this toggles wireless ADB and the theme.
        page.findViewById(R.id.btnTheme).performClick();
        // A zero-length idle runs main-looper tasks that are already due, without moving the
        // clock, before the saved prefs are printed.
        ModuleHost.idle(0);
        System.out.println("toggled auto wireless ADB, tapped the theme button; freewindow_prefs holds "
                + ModulePrefs.get(page).getAll());
        // Destroying the first page before building a second means the restart line shows only
        // what was saved.
        first.pause().stop().destroy();
        page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        System.out.print("restarted: ");
        show(page);
        page.findViewById(R.id.card_donate).performClick();
        System.out.println("donate card -> dialog showing " + ShadowDialog.getLatestDialog().isShowing());
        // Each row prints column 0 as text and column 1 as an int; try-with-resources closes the
        // cursor.
        try (Cursor c = page.getContentResolver().query(ConfigProvider.CONFIG_URI, null, null, null, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) rows.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
            System.out.println("== " + ConfigProvider.CONFIG_URI + ": " + rows.toString().trim());
        }
        // A null Uri from insert is printed as a refusal.
        System.out.println("insert refused: " + (page.getContentResolver().insert(ConfigProvider.CONFIG_URI,
                new android.content.ContentValues()) == null));
    }

    @Test
    public void module() throws Exception {
        Map<String, Boolean> switches = new HashMap<>();
        // The unlock limit is on unless run with -Dunlock=off; wireless ADB is off unless run with
        // -Dadb=on.
        switches.put(SettingsActivity.KEY_UNLOCK_LIMIT, !"off".equals(System.getProperty("unlock")));
        switches.put(SettingsActivity.KEY_AUTO_WIRELESS_ADB, "on".equals(System.getProperty("adb")));
        Object ss = ModuleHost.boot(switches);
        Object handles = getObjectField(ss, "floatHandles");
        System.out.println("== float limit: " + callMethod(handles, "getLimitMaxFloatNum"));
        // Tasks 101 to 103 get uids 10101 to 10103; dock later reads the volume of uid 10101,
        // which is com.example.app1's.
        for (int i = 1; i <= 3; i++) {
            ModuleHost.minimized(100 + i, "com.example.app" + i, "com.example.app" + i + ".Main", 10100 + i,
                    new Rect(0, 0, 400, 800));
        }
        System.out.println("float handle holds " + ((List<?>) callMethod(handles, "getFloatHandleInfoList")).size()
                + " of 3 minimized apps");

        // The caption class lives in the server's class loader, so it is loaded through
        // serverClass and built with the app context; initCaptionView runs before any of its
        // fields are read.
        View caption = (View) XposedHelpers.newInstance(ModuleHost.serverClass("com.android.server.wm.FlexibleTaskCaptionView"),
                RuntimeEnvironment.getApplication());
        callMethod(caption, "initCaptionView");
        // Mirrors the bottom bar and handle visibility and whether the three-dot button still has
        // a parent.
        System.out.println("== caption: bottom bar " + visibility(caption, "mBottomFrame") + ", handles "
                + visibility(caption, "mBottomHandleView") + "/" + visibility(caption, "mBottomHandleLongView")
                + ", three-dot button " + (((View) getObjectField(caption, "mMenuButton")).getParent() == null ? "removed" : "present"));
        // The tap at (650, 50) and the touchable region 0,0,800,100 both cover where the three-dot
        // button sat, so the printout shows whether a tap there still opens the menu and whether
        // that point stays touchable.
        callMethod(caption, "onSingleTapUp", MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 650, 50, 0));
        callMethod(caption, "updateTouchableRegion", XposedHelpers.newInstance(ModuleHost.serverClass(
                "com.android.server.wm.FlexibleCaptionView$TouchRegion"), 0, 0, 800, 100));
        System.out.println("tap on the button's place opens the menu: " + getObjectField(caption, "mMenuShown")
                + "; that place touchable: " + ((Region) getObjectField(caption, "mTouchableRegion")).contains(650, 50));
        dock(ss);
        keepAlive(ss);
        mirage(ss);
        System.out.println("== wireless debugging (adb_wifi_enabled): " + android.provider.Settings.Global.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "adb_wifi_enabled"));
    }

    private static void dock(Object ss) throws Exception {
        Object handle = getObjectField(ss, "handleView");
        Object handles = getObjectField(ss, "floatHandles");
        // Copied before the dock changes the handle's list, so infos keeps the three floats in
        // their first order for the later restores.
        List<?> infos = new java.util.ArrayList<>((List<?>) callMethod(handles, "getFloatHandleInfoList"));
        System.out.println("== float handle shows " + ((List<?>) getObjectField(getObjectField(handle, "mIconListAdapter"),
                "mFloatIconViewInfoList")).size() + " icon(s), newest: " + callMethod(((List<?>) callMethod(handle,
                "getFloatHandleInfoList")).get(0), "getPackageName"));
        // A tap at (10, 10) on the handle; 600 ms lets the dock window appear before dockCards
        // searches for it.
        callMethod(handle, "onSingleTapUp", MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ModuleHost.idle(600);
        ViewGroup cards = ModuleHost.dockCards();
        System.out.println("== tap on handle with " + infos.size() + " floats opens the dock: " + (cards != null));
        // Each card holds a top row (icon, label and, as ModuleHost.menu relies on, the menu
        // button at index 2) and its preview as child 1.
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            ViewGroup top = (ViewGroup) card.getChildAt(0);
            View preview = card.getChildAt(1);
            System.out.println("card: " + ((TextView) top.getChildAt(1)).getText() + ", icon "
                    + (((ImageView) top.getChildAt(0)).getDrawable() != null) + ", preview "
                    + preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
        }
        Object first = infos.get(0);
        // ModuleHost.menu matches the item by its exact label text, so this string must equal the
        // menu entry's label.
        ModuleHost.menu(cards.getChildAt(cards.getChildCount() - 1), "启动静音");
        int uid = 10101;
        System.out.println("mute: volume of uid " + uid + " = " + ModuleHost.volume(uid));
        // Cleans up every process of app1 as after its death, then prints whether its volume entry
        // survives.
        ModuleHost.killProcesses("com.example.app1");
        System.out.println("app1's process died -> volume " + ModuleHost.volume(uid));
        ModuleHost.tapOutside();
        System.out.println("tap outside closes the dock: " + (ModuleHost.dockCards() == null));

        // Reopens the dock from the handle with the first saved float, then taps the last card;
        // 2000 ms lets the restore finish before mLastStarted and the handle count are read.
        callMethod(handle, "startFlexibleFreeformFromHandleView", first, "click");
        ModuleHost.idle(600);
        ModuleHost.dockCards().getChildAt(ModuleHost.dockCards().getChildCount() - 1).performClick();
        ModuleHost.idle(2000);
        System.out.println("card tap restored " + callMethod(getObjectField(handles, "mLastStarted"), "getPackageName")
                + " through the handle; handle now holds " + ((List<?>) callMethod(handles, "getFloatHandleInfoList")).size());

        // Reopens the dock with the second float and picks the first card's menu entry by its
        // label; the printout then shows the handle count and ams's mForceStopped.
        callMethod(handle, "startFlexibleFreeformFromHandleView", infos.get(1), "click");
        ModuleHost.idle(600);
        ModuleHost.menu(ModuleHost.dockCards().getChildAt(0), "取消运行");
        ModuleHost.idle(600);
        System.out.println("cancel running: handle holds " + ((List<?>) callMethod(handles, "getFloatHandleInfoList")).size()
                + ", force-stopped " + getObjectField(getObjectField(ss, "ams"), "mForceStopped"));
        // Restores the second float directly, then checks that the handle's first icon view is
        // visible and has a drawable.
        callMethod(handles, "startActivityByFloatInfo", infos.get(1), "user");
        ModuleHost.idle(600);
        ImageView icon = (ImageView) getObjectField(handle, "mIconViewFir");
        System.out.println("handle empty -> icon memory repaints: " + (icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null));

        // A landscape 800x400 app and a portrait 400x800 app, so the dock previews come in both
        // shapes.
        ModuleHost.minimized(111, "com.example.wide", "com.example.wide.Main", 10111, new Rect(0, 0, 800, 400));
        ModuleHost.minimized(112, "com.example.tall", "com.example.tall.Main", 10112, new Rect(0, 0, 400, 800));
        callMethod(handle, "startFlexibleFreeformFromHandleView", ((List<?>) callMethod(handles, "getFloatHandleInfoList")).get(0), "click");
        ModuleHost.idle(600);
        System.out.println("== dock previews (portrait screen): " + previews() + ", snapshots taken "
                + ModuleHost.get("atms.mWindowManager.mCaptures"));
        // The "+land" qualifier switches the configuration to landscape; 1500 ms lets the dock
        // rebuild before previews and snapshot counts are compared with the portrait ones.
        RuntimeEnvironment.setQualifiers("+land");
        ModuleHost.idle(1500);
        System.out.println("rotated -> dock rebuilt: " + previews() + ", snapshots taken "
                + ModuleHost.get("atms.mWindowManager.mCaptures"));
        ((ViewGroup) ModuleHost.dockCards().getParent().getParent()).getChildAt(1).performClick();
        // The view clicked above is child 1 of the cards' grandparent, printed as clear all; after
        // 600 ms the dock is expected to be closed.
        ModuleHost.idle(600);
        System.out.println("clear all: dock closed " + (ModuleHost.dockCards() == null) + ", handle holds "
                + ((List<?>) callMethod(handles, "getFloatHandleInfoList")).size() + ", force-stopped "
                + ModuleHost.get("ams.mForceStopped"));
        // Back to portrait so that keepAlive and mirage run on a portrait screen.
        RuntimeEnvironment.setQualifiers("+port");
    }

    /**
     * One entry per card: label, preview width x height and "(cropped)" when the preview has clip
     * bounds; dockCards must not be null here, so it is called only while the dock is shown.
     */
    private static String previews() {
        StringBuilder sb = new StringBuilder();
        ViewGroup cards = ModuleHost.dockCards();
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            View preview = card.getChildAt(1);
            sb.append(((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getText()).append(' ')
                    .append(preview.getLayoutParams().width).append('x').append(preview.getLayoutParams().height)
                    .append(preview.getClipBounds() != null ? " (cropped) " : " ");
        }
        return sb.toString().trim();
    }

    private static void keepAlive(Object ss) throws Exception {
        // Task 201 follows the path of KeepAliveTest's floatingRecord, with the package installed
        // between start and minimize.
        Object task = callMethod(ss, "startApp", 201, "com.example.music", "com.example.music.Main", 10201, new Rect(0, 0, 400, 800));
        ModuleHost.install("com.example.music", 10201);
        callMethod(ss, "minimize", task);
        Object record = ((List<?>) getObjectField(task, "mChildren")).get(0);
        callMethod(record, "makeInvisible");
        System.out.println("== keep alive: hidden floating activity state " + getObjectField(record, "mState")
                + ", in stopping list " + getObjectField(record, "mInStopping"));
        // Schedules the pause the system sends a minimized task; 100 ms lets it settle before
        // state and mPauseSentToClient are printed.
        callMethod(getObjectField(ss, "taskFragment"), "schedulePauseActivity", record, false, "minimize");
        ModuleHost.idle(100);
        System.out.println("pause: state " + getObjectField(record, "mState") + ", client told to pause "
                + getObjectField(record, "mPauseSentToClient"));
        Object power = getObjectField(ss, "power");
        ModuleHost.set(power, "mInteractive", false);
        // The calling uid is set to the floating app's so the hooked queries answer as they would
        // to it; the reset below keeps later calls from being attributed to it.
        org.robolectric.shadows.ShadowBinder.setCallingUid(10201);
        ModuleHost.set(ModuleHost.get("atms.mWindowManager"), "mKeyguardLocked", true);
        System.out.println("screen off and locked, asked by the floating app: interactive=" + callMethod(power, "isInteractive")
                + ", keyguard locked=" + callMethod(ModuleHost.get("atms.mWindowManager"), "isKeyguardLocked")
                + ", audio focus blocked=" + callMethod(ModuleHost.get("hardening"), "blockFocusMethod", 10201, "com.example.music", "focus"));
        org.robolectric.shadows.ShadowBinder.reset();
        android.content.res.Configuration landscape = new android.content.res.Configuration();
        landscape.windowConfiguration.setRotation(1);
        // Rotation 1 against a default configuration; mVisibleRequested is printed right away and
        // again after 8500 ms of the guard's rechecks.
        callMethod(ModuleHost.get("flexible"), "onGlobalConfigurationChanged", 0, new android.content.res.Configuration(), landscape);
        System.out.println("rotation: system asks to show the floating task -> " + getObjectField(record, "mVisibleRequested"));
        ModuleHost.idle(8500);
        System.out.println("after the rotation guard's rechecks -> " + getObjectField(record, "mVisibleRequested"));
        callMethod(getObjectField(ss, "broadcasts"), "broadcast", new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF), 0);
        System.out.println("SCREEN_OFF delivered to " + getObjectField(getObjectField(ss, "broadcasts"), "mLastDelivered"));
        ModuleHost.idle(100);
        // whitelist sleeps 300 ms on the test thread because the deviceidle whitelist is updated
        // off the main looper.
        System.out.println("deviceidle whitelist: " + ModuleHost.whitelist());
    }

    private static void mirage(Object ss) throws Exception {
        ModuleHost.install("com.example.game", 10301);
        // The Unity player activity marks this app as a game; 3000 ms after minimizing gives the
        // mirage display time to appear, as in MirageTest.
        Object game = callMethod(ss, "startApp", 301, "com.example.game", "com.unity3d.player.UnityPlayerActivity", 10301,
                new Rect(0, 0, 800, 400));
        callMethod(ss, "minimize", game);
        ModuleHost.idle(3000);
        Object displays = getObjectField(ss, "mirageDisplays");
        System.out.println("== game minimized: mirage displays " + getObjectField(displays, "mCastModes")
                + ", task resumed " + getObjectField(game, "mResumed"));
        callMethod(getObjectField(ss, "mirageWindows"), "moveTaskToBack", game);
        // The move counts as blocked when the task's mMovedToBack flag stays false.
        System.out.println("moveTaskToBack blocked: " + !(Boolean) getObjectField(game, "mMovedToBack"));
        List<?> floats = (List<?>) callMethod(getObjectField(ss, "floatHandles"), "getFloatHandleInfoList");
        // Restores the last entry of the handle's list; 1500 ms later the cast-mode map is printed
        // again, which MirageTest expects to be empty once a hung-up game is restored.
        Object info = floats.get(floats.size() - 1);
        callMethod(getObjectField(ss, "floatHandles"), "startActivityByFloatInfo", info, "user");
        ModuleHost.idle(1500);
        System.out.println("restored: mirage displays " + getObjectField(displays, "mCastModes"));
    }
    /**
     * Only GONE counts as hidden; INVISIBLE prints as shown.
     */
    private static String visibility(Object owner, String field) {
        return ((View) getObjectField(owner, field)).getVisibility() == View.GONE ? "hidden" : "shown";
    }
}
