package io.github.cynetor.freewindow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IDeviceIdleController;
import android.os.IInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import host.Framework;
import host.ServerLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part for the module start and its tests: the app's switches saved where the module
 * reads them, the framework loading the module on the stand-in system_server, then that
 * system_server booting.
 */
final class ModuleHost {

    /** Where the ROM keeps the app's prefs file; the module reads it by this path. */
    static final File PREFS = new File("/data/data/" + ModulePrefs.PKG + "/shared_prefs/" + ModulePrefs.NAME + ".xml");

    /** The stand-in com.android.server.SystemServer, reached through XposedHelpers. */
    static Object server;
    static io.github.libxposed.api.XposedModule module;

    private ModuleHost() {
    }

    static Object boot(Map<String, Boolean> switches) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor edit = ModulePrefs.get(app).edit().clear();
        switches.forEach(edit::putBoolean);
        edit.commit();
        PREFS.getParentFile().mkdirs();
        Files.copy(new File(app.getFilesDir().getParentFile(), "shared_prefs/" + ModulePrefs.NAME + ".xml").toPath(),
                PREFS.toPath(), StandardCopyOption.REPLACE_EXISTING);
        idle(3000); // lets cached switch reads expire
        Framework.reset();
        ClassLoader parent = ModuleHost.class.getClassLoader();
        ServerLoader systemServer = new ServerLoader(parent, "com.android.server.", "com.oplus.");
        module = Framework.load(new ServerLoader(parent, "io.github.cynetor.freewindow."), systemServer).get(0);
        server = XposedHelpers.newInstance(systemServer.loadClass("com.android.server.SystemServer"), app);
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class,
                (IInterface) XposedHelpers.callMethod(XposedHelpers.getObjectField(server, "deviceIdle"), "binderService"));
        XposedHelpers.callMethod(server, "systemReady");
        return server;
    }

    static Class<?> serverClass(String name) throws ClassNotFoundException {
        return server.getClass().getClassLoader().loadClass(name);
    }

    /** Installs an app the way the package manager would know it. */
    static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A copy of the float handle's list of minimized tasks, oldest first. */
    static List<?> floats() {
        return new ArrayList<>((List<?>) XposedHelpers.callMethod(get("floatHandles"), "getFloatHandleInfoList"));
    }

    /** The dock's card list, or null while no dock window is shown. */
    static ViewGroup dockCards() {
        for (View v : windows()) {
            if (v instanceof FrameLayout && ((FrameLayout) v).getChildAt(0) instanceof LinearLayout) {
                ViewGroup dock = (ViewGroup) ((FrameLayout) v).getChildAt(0);
                if (dock.getChildAt(0) instanceof ScrollView) return (ViewGroup) ((ScrollView) dock.getChildAt(0)).getChildAt(0);
            }
        }
        return null;
    }

    /** Opens a card's menu and taps the item of that label. */
    static void menu(View card, String item) {
        ViewGroup top = (ViewGroup) ((ViewGroup) card).getChildAt(0);
        top.getChildAt(2).performClick();
        for (View v : windows()) {
            if (v instanceof LinearLayout && v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).width > 0) {
                ViewGroup menu = (ViewGroup) v;
                for (int i = 0; i < menu.getChildCount(); i++) {
                    View child = menu.getChildAt(i);
                    if (child instanceof TextView && item.contentEquals(((TextView) child).getText())) child.performClick();
                }
            }
        }
        idle(100);
    }

    /** A touch on the translucent mask beside the dock. */
    static void tapOutside() {
        for (View v : windows()) {
            if ("FreeWindowDockMask".contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            }
        }
        idle(600);
    }

    static Float volume(int uid) {
        return (Float) ((Map<?, ?>) get("audio.mPlaybackMonitor.mUidVolumes")).get(uid);
    }

    /** system_server cleans up every process of the package, as after it died. */
    static void killProcesses(String pkg) {
        Object ams = get("ams");
        for (Object app : (List<?>) XposedHelpers.callMethod(get("ams.mProcessList"), "getProcesses")) {
            if (pkg.equals(((ApplicationInfo) XposedHelpers.getObjectField(app, "info")).packageName)) {
                XposedHelpers.callMethod(ams, "cleanUpApplicationRecordLocked", app, 0);
            }
        }
        idle(1500);
    }

    /** The deviceidle whitelist, once the module's whitelist thread is done. */
    static Object whitelist() throws InterruptedException {
        Thread.sleep(300);
        return get("deviceIdle.mPowerSaveWhitelistUserApps");
    }

    static List<View> windows() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Starts the app in a task of that id and minimizes it onto the float handle. */
    static Object minimized(int taskId, String pkg, String activity, int uid, android.graphics.Rect bounds) {
        install(pkg, uid);
        Object task = XposedHelpers.callMethod(server, "startApp", taskId, pkg, activity, uid, bounds);
        XposedHelpers.callMethod(server, "minimize", task);
        return task;
    }

    static Object get(String path) {
        Object o = server;
        for (String f : path.split("\\.")) o = XposedHelpers.getObjectField(o, f);
        return o;
    }

    static void set(Object owner, String field, Object value) throws IllegalAccessException {
        XposedHelpers.findFieldIfExists(owner.getClass(), field).set(owner, value);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
