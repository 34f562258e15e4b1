/*
 * Runs inside the Android system server as an Xposed module and reshapes the system's
 * floating-window handles, caption bars and audio. When the "android" package loads, it reads the
 * on/off switches and installs hooks. One set raises the cap on floating handles. Another hides
 * the caption's bottom bar and three-dot button. Another turns a tap on a float handle into a side
 * dock with one card per floating task. The last mutes an app until its processes are gone. The
 * dock lives in static fields: showFloatDock fills them, removeFloatDock slides the panel out, and
 * finishRemoveDock clears them and shows the handles again. Restoring a task sets sRestoring, so
 * the intercepted handle click lets the system's own restore through.
 */
package io.github.cynetor.freewindow;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


/**
 * The instance holds the four feature switches, which are reloaded from preferences and the
 * provider. Static fields hold the dock, menu, icon-memory and mute state, which hook callbacks
 * and posted runnables share across threads.
 */
public class MainHook implements IXposedHookLoadPackage {
    private static final String TAG = "[freewindow-hook]";
    /**
     * When true, the initCaptionView hook logs the whole caption view hierarchy after trying to
     * remove the menu button, which helps find resource names for removeThreeDotMenuButton.
     */
    private static final boolean DUMP_CAPTION_TREE = false;

    /**
     * These keys are read both as XSharedPreferences booleans and as key strings in the provider
     * cursor rows, so both sources must use the same spelling.
     */
    private static final String KEY_HIDE_BOTTOM_BAR = "hide_bottom_bar";
    private static final String KEY_HIDE_THREE_DOT = "hide_three_dot_menu";
    private static final String KEY_ENABLE_DOCK = "enable_float_dock";
    private static final String KEY_UNLOCK_LIMIT = "unlock_float_limit";

    /**
     * The system-server class loader, captured in handleLoadPackage. finishRemoveDock and the
     * rotation rebuild use it because they are not given a class loader of their own.
     */
    private static ClassLoader sClassLoader;
    /**
     * The handle view whose click opened the dock. Restore calls
     * startFlexibleFreeformFromHandleView on it, and hiding or showing handles acts on it first.
     */
    private static Object sCurrentFloatHandleView;
    private static FrameLayout sDockContainer;
    /**
     * The FloatHandleInfo that opened the dock. A rotation rebuild reuses it, and finishRemoveDock
     * releases its snapshot through LivelyHook.
     */
    private static Object sDockInfo;
    private static View sDockPanel;
    /**
     * The UI-thread handler of the clicked handle view. Orientation polling and the rotation
     * rebuild are skipped when it is null, and restore falls back to it when the view has no
     * handler.
     */
    private static Handler sHandleHandler;
    /**
     * Copied from FloatHandleInfo.side when the dock opens: 1 pins the dock to the right edge, any
     * other value to the left. removeFloatDock reads it so the slide-out goes toward the same
     * edge.
     */
    private static int sDockSide = 1; // 1=右
    /**
     * True only while the slide-out animation runs. It makes showFloatDock and removeFloatDock
     * return at once until finishRemoveDock or a rotation teardown resets it.
     */
    private static boolean sDockClosing = false;

    /**
     * One duration shared by slide-in, slide-out and the second corner reset. restoreFloatInfo
     * waits this long plus 50 ms.
     */
    private static final long DOCK_ANIM_MS = 457;
    /**
     * A cubic Bezier curve with control points (0.28, 0.4) and (0.2, 1). Both slide directions use
     * it, so opening and closing have the same feel.
     */
    private static final PathInterpolator DOCK_INTERPOLATOR = new PathInterpolator(0.28f, 0.4f, 0.2f, 1f);
    private static int sDockWindowX = 0;
    private static int sDockWindowY = 0;
    /**
     * A copy of the controller's float list, taken each time the dock opens. The clear button
     * works from this copy, so entries added after opening are not cleared.
     */
    private static final List<Object> sDockApps = new ArrayList<>();
    /**
     * Set once the dock window is added and cleared by finishRemoveDock or the rotation teardown.
     * The click hook swallows repeat clicks while it is set, and the orientation watcher stops
     * when it is false.
     */
    private static boolean sDockShowing = false;
    /**
     * Orientation recorded when the dock was built. The watcher compares each poll against it, and
     * addAppCard picks the preview aspect from it.
     */
    private static boolean sDockLandscape = false;
    /**
     * Ensures only one polling loop runs. It is cleared when the dock goes away or a rotation
     * hands over to the rebuild, which starts a new loop.
     */
    private static volatile boolean sOrientationWatch = false;
    // 还原 startFlexibleFreeformFromHandleView 调用期间，放行官方流程
    private static volatile boolean sRestoring = false;
    /**
     * A non-null sAppMenuView means the per-card menu window is open. The container's touch
     * listener and the ⋮ button check it; sAppMenuWm is kept with it so removeAppMenu can detach
     * the same window.
     */
    private static View sAppMenuView = null;
    private static WindowManager sAppMenuWm = null;
    /**
     * Forced both as the result of getLimitMaxFloatNum and into the controller's mLimitMaxFloatNum
     * field when the limit unlock is enabled.
     */
    private static final int MAX_FLOAT_HANDLE_COUNT = 12;

    /**
     * Each switch defaults to true and is overwritten by loadFromXSharedPrefs and then by provider
     * rows. Hooks read them at event time, so most changes apply on the next event;
     * unlockFloatLimit is only read once, when hooks are installed.
     */
    private boolean hideBottomBar = true;
    private boolean hideThreeDot = true;
    private boolean enableDock = true;
    private boolean unlockFloatLimit = true;
    /**
     * Preview aspects are height divided by width, so preview height = width × ratio. 16/9 gives a
     * portrait screen a tall card, 13/9 a shorter one for a landscape screen, and 9/16 makes a
     * landscape app's preview wider than it is tall.
     */
    private static final boolean FIXED_PREVIEW_ASPECT = true;
    private static final float PREVIEW_ASPECT_PORTRAIT = 16f / 9f;
    private static final float PREVIEW_ASPECT_LANDSCAPE_APP = 9f / 16f;
    private static final float PREVIEW_ASPECT_LANDSCAPE = 13f / 9f;
    private static final float PREVIEW_ASPECT_FALLBACK = 1.7778f;
    /**
     * Set on every snapshot SurfaceView that addAppCard adds. refreshPreviewCrop crops only
     * children carrying this exact tag.
     */
    private static final String PREVIEW_TAG = "freewindow.snapshotPreview";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        // In the Xposed framework the system server process loads as package "android", and every
        // hook here targets classes that only exist there, so all other processes are ignored.
        if ("android".equals(lpparam.packageName)) {
            sClassLoader = lpparam.classLoader;
            hookSystemServer(lpparam);
        }
    }

    /**
     * Reads mContext off the caption view and reloads the configuration. If reading the field
     * fails, the switches keep whatever values they already had.
     */
    private void loadConfig(Object captionView) {
        try {
            Context ctx = (Context) XposedHelpers.getObjectField(captionView, "mContext");
            loadConfigFromContext(ctx);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " loadConfig error, keep cached config: " + t.getMessage());
        }
    }

    /**
     * Loads in two layers: module preferences first, then provider rows override matching keys.
     * Each row carries the key in column 0 and an int in column 1; exactly 1 means true, anything
     * else false, and unknown keys are ignored. For example, a row ("enable_float_dock", 0) turns
     * the dock off even when preferences say true. With a null context only the preferences apply.
     */
    private void loadConfigFromContext(Context ctx) {
        // 先从 XSharedPreferences 加载默认配置
        loadFromXSharedPrefs();
        // 再尝试 Provider 覆盖（如果可用）
        if (ctx == null) return;
        // The query runs with the given system-side context. A thrown exception or a null cursor
        // is only logged, and the preference values loaded just before remain.
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor c = cr.query(ConfigProvider.CONFIG_URI, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String key = c.getString(0);
                        int value = c.getInt(1);
                        if (KEY_HIDE_BOTTOM_BAR.equals(key)) {
                            hideBottomBar = (value == 1);
                        } else if (KEY_HIDE_THREE_DOT.equals(key)) {
                            hideThreeDot = (value == 1);
                        } else if (KEY_ENABLE_DOCK.equals(key)) {
                            enableDock = (value == 1);
                        } else if (KEY_UNLOCK_LIMIT.equals(key)) {
                            unlockFloatLimit = (value == 1);
                        }
                    }
                    configLoaded = true;
                    XposedBridge.log(TAG + " config(provider) -> hideBottomBar=" + hideBottomBar
                            + " hideThreeDot=" + hideThreeDot + " enableDock=" + enableDock
                            + " unlockFloatLimit=" + unlockFloatLimit);
                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    c.close();
                }
            } else {
                XposedBridge.log(TAG + " loadConfig: provider cursor null, use XSharedPreferences");
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " loadConfig provider fail, use XSharedPreferences: " + t.getMessage());
        }
    }

    private boolean configLoaded = false;

    /**
     * Reads the module's freewindow_prefs file through XSharedPreferences, trying
     * makeWorldReadable before reload. Missing keys default to true. If anything throws, the
     * fields keep their earlier values and the error is logged.
     */
    private void loadFromXSharedPrefs() {
        try {
            XSharedPreferences prefs = new XSharedPreferences("io.github.cynetor.freewindow", "freewindow_prefs");
            prefs.makeWorldReadable();
            prefs.reload();
            hideBottomBar = prefs.getBoolean(KEY_HIDE_BOTTOM_BAR, true);
            hideThreeDot = prefs.getBoolean(KEY_HIDE_THREE_DOT, true);
            enableDock = prefs.getBoolean(KEY_ENABLE_DOCK, true);
            unlockFloatLimit = prefs.getBoolean(KEY_UNLOCK_LIMIT, true);
            configLoaded = true;
            XposedBridge.log(TAG + " config(xprefs readable=" + prefs.getFile().canRead()
                    + ") -> hideBottomBar=" + hideBottomBar + " hideThreeDot=" + hideThreeDot
                    + " enableDock=" + enableDock + " unlockFloatLimit=" + unlockFloatLimit);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " XSharedPreferences error: " + t.getMessage());
        }
    }

    /**
     * Installs every hook once per system-server start. Most features get their own try block, so
     * one missing class does not stop the rest. LivelyHook.install, however, sits inside the
     * caption-view block and is skipped when FlexibleTaskCaptionView cannot be found.
     */
    private void hookSystemServer(XC_LoadPackage.LoadPackageParam lpparam) {
        // 尽早加载配置，供下面按开关决定是否安装 hook
        try {
            // Preferences must be read before the limit hooks below, because unlockFloatLimit
            // decides whether they are installed at all. Turning that switch on later has no
            // effect until the next system-server start.
            loadFromXSharedPrefs();
        } catch (Throwable t) {
            XposedBridge.log(TAG + " load config before hook failed: " + t.getMessage());
        }
        try {
            FloatKeepAliveHook.install(lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " FloatKeepAliveHook install failed: " + t.getMessage());
        }
        try {
            WirelessAdbAuto.install(lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " WirelessAdbAuto install failed: " + t.getMessage());
        }
        Class<?> fhcCls = null;
        try {
            fhcCls = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " FloatHandleController not found: " + t.getMessage());
        }

        // Nothing happens if the controller class is missing. If the switch is off, only a log
        // line is written and the system keeps its own cap.
        if (fhcCls != null && !unlockFloatLimit) {
            XposedBridge.log(TAG + " float limit unlock disabled by switch -> keep system default 2");
        } else if (fhcCls != null) {
            // Records whether the getter exists. When it does, forcing its result is enough to
            // lift the cap, and both list-manipulation fallbacks below are skipped.
            boolean getterHooked = false;
            try {
                XposedHelpers.findAndHookMethod(fhcCls, "getLimitMaxFloatNum", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // An after-hook, so the system computation still runs but its return value
                        // is replaced with MAX_FLOAT_HANDLE_COUNT.
                        param.setResult(MAX_FLOAT_HANDLE_COUNT);
                    }
                });
                getterHooked = true;
                XposedBridge.log(TAG + " float limit getter hooked");
            } catch (Throwable t) {
                XposedBridge.log(TAG + " float limit getter missing (ok on A16): " + t.getMessage());
            }
            try {
                // Installed whether or not the getter was found. Every controller constructed
                // afterwards gets its field overwritten with the raised cap.
                XposedBridge.hookAllConstructors(fhcCls, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            XposedHelpers.setIntField(param.thisObject, "mLimitMaxFloatNum", MAX_FLOAT_HANDLE_COUNT);
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " float limit field set failed: " + t.getMessage());
                        }
                    }
                });
            } catch (Throwable t) {
                XposedBridge.log(TAG + " float limit ctor hook failed: " + t.getMessage());
            }
            // Fallback without the getter: insert into the list directly, bypassing the limit.
            if (!getterHooked) {
                try {
                    // Runs in place of updateInfoMapForAdd. It appends the new info to
                    // mFloatHandleInfoList unless an entry with the same taskId is there, then
                    // calls updateFloatLockListApp, then skips the system method. For example,
                    // taskIds [5, 7] plus a new 9 become [5, 7, 9], while a new 7 leaves the list
                    // unchanged.
                    XC_MethodHook addHook = new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            try {
                                Object info = param.args[0];
                                Object listObj = XposedHelpers.getObjectField(param.thisObject, "mFloatHandleInfoList");
                                if (info != null && listObj instanceof List) {
                                    List list = (List) listObj;
                                    // Synchronizes on the list object itself, the same monitor the
                                    // removeFloatHandleInner trim and restore hooks use, so their
                                    // list edits cannot interleave with these.
                                    synchronized (list) {
                                        int newTaskId = XposedHelpers.getIntField(info, "taskId");
                                        boolean exists = false;
                                        for (Object o : list) {
                                            try {
                                                // Entries whose taskId cannot be read are treated as
                                                // not matching, so they never block an insert.
                                                if (XposedHelpers.getIntField(o, "taskId") == newTaskId) { exists = true; break; }
                                            } catch (Throwable ignored) {}
                                        }
                                        if (!exists) list.add(info);
                                        XposedBridge.log(TAG + " float handle add, size=" + list.size()
                                                + " taskId=" + newTaskId + (exists ? " (already present)" : " (limit bypassed)"));
                                    }
                                }
                                try {
                                    // The lock-list key is built as package, '#', userId, for
                                    // example "pkg#0". A failure here is ignored, and the insert
                                    // above still stands.
                                    int userId = (Integer) XposedHelpers.callMethod(info, "getUserId");
                                    String pkg = (String) XposedHelpers.callMethod(info, "getPackageName");
                                    XposedHelpers.callMethod(param.thisObject, "updateFloatLockListApp", pkg + "#" + userId, null, userId);
                                } catch (Throwable ignored) {}
                                // Reached for every call that gets this far, including one with a
                                // null info, so the system method, which would enforce the cap,
                                // does not run.
                                param.setResult(null);
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " float limit bypass failed: " + t.getMessage());
                            }
                        }
                    };
                    int hooked = 0;
                    // Hooks every declared method named updateInfoMapForAdd, whatever its
                    // parameters. The count only decides which log line is written.
                    for (Method m : fhcCls.getDeclaredMethods()) {
                        if ("updateInfoMapForAdd".equals(m.getName())) {
                            XposedBridge.hookMethod(m, addHook);
                            hooked++;
                            XposedBridge.log(TAG + " float limit insert hooked: " + m);
                        }
                    }
                    if (hooked == 0) {
                        XposedBridge.log(TAG + " float limit insert hook: method not found");
                    } else {
                        XposedBridge.log(TAG + " float handle limit removed -> " + MAX_FLOAT_HANDLE_COUNT);
                    }
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " float limit insert hook failed: " + t.getMessage());
                }
            }
            // Fallback A16: patch removeFloatHandleInner to trim the list to two
            // entries when size > 2, then restore the others afterwards.
            if (!getterHooked) {
                try {
                    // Works around a removal routine that cannot cope with more than two entries.
                    // Before it runs, the list is cut down to the target plus one other entry and
                    // the rest are saved. For example, [A, B, T, C] with T removed becomes [A, T]
                    // and saves [B, C]. The system method removes T, leaving [A], and the
                    // after-hook appends B and C to give [A, B, C].
                    XposedHelpers.findAndHookMethod(fhcCls, "removeFloatHandleInner", int.class, boolean.class, int.class, new XC_MethodHook() {
                        @Override
                        @SuppressWarnings("unchecked")
                        protected void beforeHookedMethod(MethodHookParam param) {
                            try {
                                Object listObj = XposedHelpers.getObjectField(param.thisObject, "mFloatHandleInfoList");
                                if (!(listObj instanceof List)) return;
                                List list = (List) listObj;
                                int taskId = (int) param.args[0];
                                synchronized (list) {
                                    // Lists of two or fewer are left untouched. No extra is
                                    // stored, so the after-hook has nothing to do.
                                    if (list.size() < 3) return; // ≤2: nothing to trim.
                                    Object target = null;
                                    Object mate = null;
                                    for (Object o : list) {
                                        // The loop stops at the target, so the kept entry is the
                                        // earliest one before it. It stays null only when the
                                        // target is at index 0.
                                        int tid = (Integer) XposedHelpers.callMethod(o, "getTaskId");
                                        if (tid == taskId) { target = o; break; }
                                        if (mate == null) { mate = o; }
                                    }
                                    // An unknown taskId leaves the list whole and lets the system
                                    // method handle the miss itself.
                                    if (target == null) return; // not present: leave as is.
                                    // Keep two items, one being the target, shrinking size to 2.
                                    if (mate == null) mate = list.get(0) == target ? list.get(1) : list.get(0);
                                    List saved = new ArrayList();
                                    for (Object o : list) { if (o != mate && o != target) saved.add(o); }
                                    list.clear();
                                    list.add(mate);
                                    list.add(target);
                                    // The saved entries ride on this call's extras, so only the
                                    // after-hook of the same invocation restores them.
                                    param.setObjectExtra("fw_saved", saved);
                                    XposedBridge.log(TAG + " removeFloatHandle trimmed list for size>2, saved="
                                            + saved.size() + " taskId=" + taskId);
                                }
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " removeFloatHandle trim error: " + t.getMessage());
                            }
                        }
                        @Override
                        @SuppressWarnings("unchecked")
                        protected void afterHookedMethod(MethodHookParam param) {
                            // No saved list means the before-hook did not trim: the list was too
                            // small, the target was missing, or it threw. Nothing is appended in
                            // those cases.
                            Object saved = param.getObjectExtra("fw_saved");
                            if (!(saved instanceof List)) return;
                            try {
                                Object listObj = XposedHelpers.getObjectField(param.thisObject, "mFloatHandleInfoList");
                                if (!(listObj instanceof List)) return;
                                List list = (List) listObj;
                                synchronized (list) {
                                    // Each saved entry is appended only if its taskId is not
                                    // already present, so entries the system method kept or
                                    // re-added are not duplicated. Restored entries go after
                                    // whatever remains.
                                    for (Object o : (List) saved) {
                                        int tid = (Integer) XposedHelpers.callMethod(o, "getTaskId");
                                        boolean present = false;
                                        for (Object q : list) {
                                            if ((Integer) XposedHelpers.callMethod(q, "getTaskId") == tid) { present = true; break; }
                                        }
                                        if (!present) list.add(o);
                                    }
                                    XposedBridge.log(TAG + " removeFloatHandle restored, size=" + list.size());
                                }
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " removeFloatHandle restore error: " + t.getMessage());
                            }
                        }
                    });
                    XposedBridge.log(TAG + " removeFloatHandle multi-float hook success");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " removeFloatHandle multi-float hook failed: " + t.getMessage());
                }
            }
        }
        // Capture the AudioService instance at its constructor for per-app mute.
        try {
            Class<?> audioCls = XposedHelpers.findClass("com.android.server.audio.AudioService", lpparam.classLoader);
            XposedBridge.hookAllConstructors(audioCls, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // The captured instance takes priority in resolveAudioService over the
                    // LocalServices lookup, and the last constructed instance wins.
                    sAudioService = param.thisObject;
                    XposedBridge.log(TAG + " mute: captured AudioService instance");
                }
            });
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute: AudioService constructor hook failed: " + t.getMessage());
        }
        // Auto-restore muted apps once their process is truly gone.
        try {
            hookMuteAutoRestore(lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore install failed: " + t.getMessage());
        }

        try {
            // The initCaptionView after-hook runs every time a caption view initialises. It
            // reloads the switches first, so a changed setting applies to the next window caption.
            Class<?> captionViewClass = XposedHelpers.findClass("com.android.server.wm.FlexibleTaskCaptionView", lpparam.classLoader);
            XposedHelpers.findAndHookMethod(captionViewClass, "initCaptionView", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Object thisObj = param.thisObject;
                        loadConfig(thisObj);

                        // Hides the bottom frame and both handle views with GONE, so they also
                        // stop taking layout space. Null fields are skipped individually.
                        if (hideBottomBar) {
                            View bottomFrame = (View) XposedHelpers.getObjectField(thisObj, "mBottomFrame");
                            View bottomHandleView = (View) XposedHelpers.getObjectField(thisObj, "mBottomHandleView");
                            View bottomHandleLongView = (View) XposedHelpers.getObjectField(thisObj, "mBottomHandleLongView");
                            if (bottomFrame != null) bottomFrame.setVisibility(View.GONE);
                            if (bottomHandleView != null) bottomHandleView.setVisibility(View.GONE);
                            if (bottomHandleLongView != null) bottomHandleLongView.setVisibility(View.GONE);
                            XposedBridge.log(TAG + " hidden freeform bottom handle bar");
                        }

                        if (hideThreeDot) {
                            // The tree walk needs the caption object to be a View; otherwise the
                            // menu button is left alone.
                            if (thisObj instanceof View) {
                                View captionRoot = (View) thisObj;
                                View menuButton = removeThreeDotMenuButton(captionRoot);
                                if (menuButton != null) {
                                    XposedBridge.log(TAG + " removed freeform three-dot menu button: " + describe(menuButton));
                                } else {
                                    XposedBridge.log(TAG + " three-dot menu button not found (try DUMP_CAPTION_TREE=true to locate its id)");
                                }
                                if (DUMP_CAPTION_TREE) {
                                    dumpViewTree(captionRoot, 0);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " initCaptionView hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FlexibleTaskCaptionView.initCaptionView hook success");

            // 禁用三点菜单的点击响应
            hookSingleTapUpMenuBlock(captionViewClass);

            // 让三点区域触摸穿透
            hookTouchThroughCarve(captionViewClass);

            hookFloatHandleClick(lpparam.classLoader);

            LivelyHook.install(lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook FlexibleTaskCaptionView failed: " + t.getMessage());
        }

        try {
            MirageWindowHook.hook(lpparam.classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " MirageWindowHook failed: " + t.getMessage());
        }
    }

    /**
     * Before updateTouchableRegion runs, subtracts the handle-button rectangle from the region
     * passed in, so touches there go to whatever lies below. For example, a region 0,0–1000,100
     * with a button at 900,0–1000,100 leaves 0,0–900,100. The system method then runs with the
     * carved region.
     */
    private void hookTouchThroughCarve(Class<?> captionViewClass) {
        try {
            Class<?> baseClass = XposedHelpers.findClass("com.android.server.wm.FlexibleCaptionView", captionViewClass.getClassLoader());
            XposedHelpers.findAndHookMethod(baseClass, "updateTouchableRegion", Region.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (!hideThreeDot) return;
                        Region region = (Region) param.args[0];
                        if (region == null) return;
                        Object regionMgr = XposedHelpers.getObjectField(param.thisObject, "mFlexibleCaptionViewRegionMgr");
                        if (regionMgr == null) return;
                        Rect btn = (Rect) XposedHelpers.getObjectField(regionMgr, "mHandleButtonRegion");
                        if (btn == null || btn.isEmpty()) return;
                        // DIFFERENCE keeps the part of the region outside the rectangle. An empty
                        // or missing rectangle returns earlier and leaves the region unchanged.
                        region.op(btn.left, btn.top, btn.right, btn.bottom, Region.Op.DIFFERENCE);
                        XposedBridge.log(TAG + " carved three-dot touch region for touch-through: " + btn.toShortString());
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " updateTouchableRegion carve error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " touch-through carve hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook updateTouchableRegion failed: " + t.getMessage());
        }
    }

    /**
     * Swallows a single tap that lands on the three-dot button area while hideThreeDot is on. It
     * returns false and skips the system handler, so the hidden menu cannot open from a tap on its
     * old spot.
     */
    private void hookSingleTapUpMenuBlock(Class<?> captionViewClass) {
        try {
            Class<?> baseClass = XposedHelpers.findClass("com.android.server.wm.FlexibleCaptionView", captionViewClass.getClassLoader());
            XposedHelpers.findAndHookMethod(baseClass, "onSingleTapUp", MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (!hideThreeDot) return;
                        Object thisObj = param.thisObject;
                        Object regionMgr = XposedHelpers.getObjectField(thisObj, "mFlexibleCaptionViewRegionMgr");
                        if (regionMgr == null) return;
                        int actionFlag = XposedHelpers.getIntField(thisObj, "mActionFlag");
                        // Only an mActionFlag of exactly 1 is considered; any other value lets the
                        // system handler run.
                        if (actionFlag != 1) return;

                        Rect region = (Rect) XposedHelpers.getObjectField(regionMgr, "mHandleButtonRegion");
                        if (region == null || region.isEmpty()) return;

                        MotionEvent ev = (MotionEvent) param.args[0];
                        // Event coordinates are truncated to ints before the containment test, so
                        // 905.7 is tested as 905.
                        int x = (int) ev.getX();
                        int y = (int) ev.getY();
                        if (region.contains(x, y)) {
                            XposedBridge.log(TAG + " blocked three-dot menu tap at " + x + "," + y);
                            param.setResult(false);
                        }
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " onSingleTapUp block error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FlexibleCaptionView.onSingleTapUp menu block hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook onSingleTapUp failed: " + t.getMessage());
        }
    }

    /**
     * Tries four lookups in order and removes the first view found: resource name
     * flexible_simple_mode, then control_flexible, then a semantic search of the whole tree, then
     * the root's direct children only, using isLikelyMenuButton. It returns the removed view, or
     * null when none matched.
     */
    private View removeThreeDotMenuButton(View root) {
        if (root == null) return null;

        View simpleMode = findViewByResName(root, "flexible_simple_mode");
        if (simpleMode != null) {
            removeViewCleanly(simpleMode);
            return simpleMode;
        }

        View control = findViewByResName(root, "control_flexible");
        if (control != null) {
            removeViewCleanly(control);
            return control;
        }

        // fallback for other freeform variants, but avoid the resize/handle drag area
        View semantic = findMenuButtonBySemantics(root);
        if (semantic != null) {
            removeViewCleanly(semantic);
            return semantic;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (isLikelyMenuButton(child)) {
                    removeViewCleanly(child);
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Searches depth first in pre-order, checking a view before its children. It matches by
     * resource-name suffix "/name", so "x:id/control_flexible" matches and
     * "x:id/xcontrol_flexible" does not. Lookup errors on one view are ignored and the search
     * continues below it.
     */
    private View findViewByResName(View view, String simpleResName) {
        if (view == null) return null;
        try {
            int id = view.getId();
            if (id != View.NO_ID) {
                String resName = view.getResources().getResourceName(id);
                if (resName != null && resName.endsWith("/" + simpleResName)) {
                    return view;
                }
            }
        } catch (Throwable ignored) {
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findViewByResName(group.getChildAt(i), simpleResName);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first pre-order as findViewByResName, so the root itself can match and
     * the first hit in document order wins.
     */
    private View findMenuButtonBySemantics(View view) {
        if (view == null) return null;
        if (isSemanticMenuButton(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findMenuButtonBySemantics(group.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Handles are excluded first. A view then matches if its lower-cased resource name contains
     * menu, more or overflow and it is button-like. Otherwise its lower-cased content description
     * is checked for those words or the Chinese for "more" and "menu", again requiring it to be
     * button-like.
     */
    private boolean isSemanticMenuButton(View v) {
        if (isHandleView(v)) return false;
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String resName = v.getResources().getResourceName(id).toLowerCase();
                if ((resName.contains("menu") || resName.contains("more") || resName.contains("overflow"))
                        && isButtonLike(v)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            String s = cd.toString().toLowerCase();
            if (s.contains("更多") || s.contains("菜单") || s.contains("menu") || s.contains("more") || s.contains("overflow")) {
                return isButtonLike(v);
            }
        }
        return false;
    }

    /**
     * Matches when the lower-cased resource name contains "handle". The content description is
     * compared without lowering case, so it must contain the Chinese for "handle" or lower-case
     * "handle"; "Handle" would not match.
     */
    private boolean isHandleView(View v) {
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String resName = v.getResources().getResourceName(id).toLowerCase();
                if (resName.contains("handle")) return true;
            }
        } catch (Throwable ignored) {
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            String s = cd.toString();
            if (s.contains("把手") || s.contains("handle")) return true;
        }
        return false;
    }

    /**
     * Clickable views, ImageViews and any class whose simple name contains "button" count as
     * button-like.
     */
    private boolean isButtonLike(View v) {
        return v.isClickable()
                || v instanceof ImageView
                || v.getClass().getSimpleName().toLowerCase().contains("imagebutton")
                || v.getClass().getSimpleName().toLowerCase().contains("button");
    }

    /**
     * The last-resort test applied to the root's children. A button-like, non-handle view
     * qualifies unless its resource name mentions close, minimize, maximize or back. A view with
     * no id, or whose name lookup throws, qualifies too, so the first such child is taken.
     */
    private boolean isLikelyMenuButton(View v) {
        if (v == null || !isButtonLike(v)) return false;
        if (isHandleView(v)) return false;
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String resName = v.getResources().getResourceName(id).toLowerCase();
                return !resName.contains("close") && !resName.contains("minimize") && !resName.contains("maximize") && !resName.contains("back");
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Detaches the view from its parent when it has one. If there is no ViewGroup parent, or
     * removeView throws, it hides the view with GONE instead.
     */
    private void removeViewCleanly(View v) {
        if (v == null) return;
        ViewGroup parent = (v.getParent() instanceof ViewGroup) ? (ViewGroup) v.getParent() : null;
        if (parent != null) {
            try {
                parent.removeView(v);
                return;
            } catch (Throwable ignored) {
            }
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Builds a log label: simple class name, '@', hex identity hash, then the resource id name and
     * content description when present.
     */
    private String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        sb.append('@').append(Integer.toHexString(v.hashCode()));
        try {
            int id = v.getId();
            if (id != View.NO_ID) sb.append(" id=").append(v.getResources().getResourceName(id));
        } catch (Throwable ignored) {
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.length() > 0) sb.append(" desc=").append(cd);
        return sb.toString();
    }

    /**
     * Logs one line per view, indented by two spaces per level of depth, recursing through
     * ViewGroup children in order.
     */
    private void dumpViewTree(View v, int depth) {
        if (v == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(describe(v));
        XposedBridge.log(TAG + " tree: " + sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpViewTree(g.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * Installs several hooks on FloatHandleView. A click becomes the dock, a tap with three or
     * more floats is routed through that click, the handle shows a single icon, and a remembered
     * icon is repainted when the system leaves the icon slot empty.
     */
    private void hookFloatHandleClick(ClassLoader cl) {
        try {
            Class<?> fhvClass = XposedHelpers.findClass("com.android.server.wm.floathandle.FloatHandleView", cl);

            XposedHelpers.findAndHookMethod(fhvClass, "startFlexibleFreeformFromHandleView",
                    XposedHelpers.findClass("com.android.server.wm.floathandle.FloatHandleInfo", cl),
                    String.class, new XC_MethodHook() {
                // Checks in order: a restore pass runs through, then the switches are reloaded, a
                // disabled dock runs through, and an open dock swallows the click. Otherwise the
                // click is intercepted and opens the dock. Both run-through cases set the
                // fwRestorePass extra, which the after-hook uses to clear lively marks.
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // 还原进行中，放行官方还原流程
                        if (sRestoring) {
                            param.setObjectExtra("fwRestorePass", Boolean.TRUE);
                            XposedBridge.log(TAG + " restoring in progress, pass through official restore");
                            return;
                        }
                        Object floatHandleView = param.thisObject;
                        // 每次点击重新读取配置，切换 enableDock 后下一次点击即生效
                        try {
                            Context ctx = (Context) XposedHelpers.callMethod(floatHandleView, "getContext");
                            loadConfigFromContext(ctx);
                        } catch (Throwable ignored) {}

                        if (!enableDock) {
                            param.setObjectExtra("fwRestorePass", Boolean.TRUE);
                            XposedBridge.log(TAG + " dock disabled, skip intercept");
                            return;
                        }

                        // 已经展开：拦住重复触发
                        if (sDockShowing) {
                            // Returning false without running the system method makes repeat
                            // clicks while the dock is open do nothing.
                            param.setResult(false);
                            return;
                        }
                        Object floatHandleInfo = param.args[0];
                        String reason = (String) param.args[1];
                        XposedBridge.log(TAG + " float handle clicked, reason=" + reason);

                        // 拦截原逻辑
                        param.setResult(false);

                        // 保存当前 view
                        sCurrentFloatHandleView = floatHandleView;
                        if (floatHandleView instanceof View) {
                            // The handler captured here is reused later for orientation polling,
                            // the rotation rebuild and restore. If the view is not attached,
                            // getHandler yields null and those steps fall back or skip.
                            sHandleHandler = ((View) floatHandleView).getHandler();
                        }

                        // 展开 dock（其内部调用 hideAllFloatHandles）
                        showFloatDock(floatHandleView, floatHandleInfo, cl);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " hookFloatHandleClick error: " + t.getMessage());
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // 本次是还原放行：还原完成后，清该 taskId 的 lively 标记
                    try {
                        if (!Boolean.TRUE.equals(param.getObjectExtra("fwRestorePass"))) return;
                        Object info = param.args[0];
                        if (info == null) return;
                        int taskId = XposedHelpers.getIntField(info, "taskId");
                        Object task = LivelyHook.taskById(sClassLoader, taskId);
                        if (task == null) {
                            XposedBridge.log(TAG + " restore clear marks: task not found taskId=" + taskId);
                            return;
                        }
                        FloatKeepAliveHook.clearTaskLively(task);
                        XposedBridge.log(TAG + " cleared lively marks on restore taskId=" + taskId);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " restore clear marks error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FloatHandleView click hook success");

            // Tap-to-open: in multi-float mode (size >= 3) make onSingleTapUp open
            // the oldest (list head); size < 3 falls through to the official handler.
            XposedHelpers.findAndHookMethod(fhvClass, "onSingleTapUp", MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        Object view = param.thisObject;
                        // The controller's full list: the view's getter is cut to one entry by the
                        // single-icon hook below.
                        Object listObj = XposedHelpers.getObjectField(XposedHelpers.callStaticMethod(
                                XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl),
                                "getInstance"), "mFloatHandleInfoList");
                        if (!(listObj instanceof List)) return;
                        List list = (List) listObj;
                        if (list.size() < 3) return;
                        // A tap that arrives while a dock exists or is marked showing is consumed,
                        // so neither the system handler nor a second dock runs.
                        if (sDockContainer != null || sDockShowing) {
                            param.setResult(true);
                            return;
                        }
                        XposedBridge.log(TAG + " onSingleTapUp multi-float size=" + list.size());
                        Object head = list.get(0);
                        XposedHelpers.callMethod(view, "startFlexibleFreeformFromHandleView", head, "onSingleTapUp-MultiFloat");
                        param.setResult(true);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " multi-float tap hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FloatHandleView multi-float tap hook success");

            // Single-icon mode: hide the official "previous task" second icon.
            XposedHelpers.findAndHookMethod(fhvClass, "getFloatHandleInfoList", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Object res = param.getResult();
                        if (!(res instanceof List)) return;
                        List src = (List) res;
                        if (src.size() < 2) return; // 0 or 1: keep official behaviour.
                        Object newest = src.get(src.size() - 1); // tail = newest (当前).
                        if (newest == null) return;
                        List single = new ArrayList();
                        single.add(newest);
                        param.setResult(single);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " single icon hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FloatHandleView single-icon hook success");
            // 拦截 FloatIconListAdapter.addFloatIconViewInfo：列表只保留新加入的这一个图标。
            try {
                Class<?> adapterCls = XposedHelpers.findClass(
                        "com.android.server.wm.floathandle.FloatHandleView$FloatIconListAdapter", cl);
                // Replaces the adapter's contents with a fresh list holding just the added info,
                // refreshes the adapter, and returns true so the system add is skipped. A null
                // info lets the system add run.
                XposedBridge.hookAllMethods(adapterCls, "addFloatIconViewInfo", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        try {
                            Object info = param.args[0];
                            if (info == null) return;
                            List single = new ArrayList();
                            single.add(info);
                            XposedHelpers.callMethod(param.thisObject, "setFloatIconViewInfoList", single);
                            XposedHelpers.callMethod(param.thisObject, "notifyDataSetChanged");
                            param.setResult(true); // 跳过原 add
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " single-icon adapter add error: " + t.getMessage());
                        }
                    }
                });
                // 兜底：别的路径预填时，afterHook 把多图标裁成 1 个
                // 记忆图标：adapter 空时从 FloatHandleInfo 取包名并用 FlexibleWindowUtils.getAdjustAppBitmap 自绘。
                if (XposedHelpers.findFieldIfExists(fhvClass, "mIconListAdapter") != null) {
                    // After each icon-style update, more than one adapter entry is cut to the
                    // first. An empty adapter is refilled from the remembered package so the
                    // handle never shows a blank slot.
                    XposedBridge.hookAllMethods(fhvClass, "updateIconStyle", new XC_MethodHook() {
                        @Override
                        @SuppressWarnings("unchecked")
                        protected void afterHookedMethod(MethodHookParam param) {
                            try {
                                Object view = param.thisObject;
                                Object adapter = XposedHelpers.getObjectField(view, "mIconListAdapter");
                                if (adapter == null) return;
                                Object listObj = XposedHelpers.getObjectField(adapter, "mFloatIconViewInfoList");
                                if (!(listObj instanceof List)) return;
                                List icons = (List) listObj;
                                if (icons.size() > 1) {
                                    List single = new ArrayList();
                                    single.add(icons.get(0));
                                    XposedHelpers.callMethod(adapter, "setFloatIconViewInfoList", single);
                                    XposedHelpers.callMethod(adapter, "notifyDataSetChanged");
                                    XposedBridge.log(TAG + " single-icon trim: " + icons.size() + " -> 1");
                                } else if (icons.isEmpty()) {
                                    refillFloatIcon(view, cl);
                                }
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " adapter icon memory error: " + t.getMessage());
                            }
                        }
                    });
                }
                XposedBridge.log(TAG + " FloatIconListAdapter single-icon hooks success");
            } catch (Throwable t) {
                XposedBridge.log(TAG + " FloatIconListAdapter hook skipped: " + t.getMessage());
            }
            // 记忆单图标：updateIconStyle 里 mIconViewFir 隐藏/为空时从 FloatHandleInfo 取包名
            if (XposedHelpers.findFieldIfExists(fhvClass, "mIconViewFir") != null) {
                try {
                    XposedBridge.hookAllMethods(fhvClass, "updateIconStyle", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            try {
                                Object view = param.thisObject;
                                Object iconObj = XposedHelpers.getObjectField(view, "mIconViewFir");
                                if (!(iconObj instanceof ImageView)) return;
                                ImageView fir = (ImageView) iconObj;
                                if (fir.getVisibility() == View.VISIBLE && fir.getDrawable() != null) {
                                    rememberHandleApp(view, cl); // 有图标也记一下包名（便于之后自绘）
                                    return;
                                }
                                paintHandleIcon(view, fir, cl);
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " icon memory error: " + t.getMessage());
                            }
                        }
                    });
                    XposedBridge.log(TAG + " FloatHandleView icon-memory hook success");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " icon-memory hook skipped: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookFloatHandleClick failed: " + t.getMessage());
        }
    }

    // 单图标记忆：存最近一次浮窗包名，系统未回填时用它自绘图标

    private static String sLastHandlePkg;
    private static int sLastHandleUserId;

    // 记忆图标：从当前浮窗信息读取包名 + userId
    private static void rememberHandleApp(Object view, ClassLoader cl) {
        try {
            Object listObj = XposedHelpers.callMethod(view, "getFloatHandleInfoList");
            if (!(listObj instanceof List) || ((List) listObj).isEmpty()) return;
            List list = (List) listObj;
            Object info = list.get(list.size() - 1);
            if (info == null) return;
            sLastHandlePkg = (String) XposedHelpers.callMethod(info, "getPackageName");
            sLastHandleUserId = (Integer) XposedHelpers.callMethod(info, "getUserId");
        } catch (Throwable ignored) {}
    }

    // 记忆图标：记住“非即将恢复的目标(excludeTaskId)”里最新的包名
    private static void rememberOtherHandleApp(ClassLoader cl, int excludeTaskId) {
        try {
            Class<?> fhcCls = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl);
            Object fhc = XposedHelpers.callStaticMethod(fhcCls, "getInstance");
            Object raw = XposedHelpers.callMethod(fhc, "getFloatHandleInfoList");
            if (!(raw instanceof List) || ((List) raw).isEmpty()) return;
            List list = (List) raw;
            for (int i = list.size() - 1; i >= 0; i--) { // 从新到旧找第一个非目标任务
                Object info = list.get(i);
                if (info == null) continue;
                int id = -1;
                try { id = XposedHelpers.getIntField(info, "taskId"); } catch (Throwable ignored) {}
                if (id != excludeTaskId) {
                    sLastHandlePkg = (String) XposedHelpers.callMethod(info, "getPackageName");
                    sLastHandleUserId = (Integer) XposedHelpers.callMethod(info, "getUserId");
                    XposedBridge.log(TAG + " icon memory pick pkg=" + sLastHandlePkg + " exclude=" + excludeTaskId);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    // 记忆图标：用官方 FlexibleWindowUtils.getAdjustAppBitmap 给记忆包绘图标
    private static void paintHandleIcon(Object view, ImageView fir, ClassLoader cl) {
        try {
            Context ctx = (Context) XposedHelpers.callMethod(view, "getContext");
            Object infosObj = XposedHelpers.callMethod(view, "getFloatHandleInfoList");
            String pkg = null;
            int userId = 0;
            if (infosObj instanceof List && !((List) infosObj).isEmpty()) {
                List infos = (List) infosObj;
                Object info = infos.get(infos.size() - 1); // 最新任务 = 当前
                if (info != null) {
                    pkg = (String) XposedHelpers.callMethod(info, "getPackageName");
                    userId = (Integer) XposedHelpers.callMethod(info, "getUserId");
                }
            }
            if (pkg == null) { pkg = sLastHandlePkg; userId = sLastHandleUserId; } // 列表空：用记忆
            if (pkg == null) return;
            sLastHandlePkg = pkg;
            sLastHandleUserId = userId;
            Class<?> utilsCls = XposedHelpers.findClass("com.android.server.wm.FlexibleWindowUtils", cl);
            Bitmap icon = (Bitmap) XposedHelpers.callStaticMethod(utilsCls, "getAdjustAppBitmap", ctx, pkg, userId);
            if (icon == null) return;
            fir.setImageBitmap(icon);
            fir.setVisibility(View.VISIBLE);
            XposedBridge.log(TAG + " icon memory repaint pkg=" + pkg);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " icon memory error: " + t.getMessage());
        }
    }

    // 记忆图标：adapter 空时自造 FloatIconViewInfo 并写入（实例化+setter 都是官方路径）
    private static void refillFloatIcon(Object view, ClassLoader cl) {
        try {
            Object adapter = XposedHelpers.getObjectField(view, "mIconListAdapter");
            if (adapter == null) return;
            Object listObj = XposedHelpers.getObjectField(adapter, "mFloatIconViewInfoList");
            if (listObj instanceof List && !((List) listObj).isEmpty()) return;
            Context ctx = (Context) XposedHelpers.callMethod(view, "getContext");
            Object infosObj = XposedHelpers.callMethod(view, "getFloatHandleInfoList");
            String pkg = null;
            int userId = 0;
            int handleId = -1;
            if (infosObj instanceof List && !((List) infosObj).isEmpty()) {
                List infos = (List) infosObj;
                Object info = infos.get(infos.size() - 1);
                if (info != null) {
                    pkg = (String) XposedHelpers.callMethod(info, "getPackageName");
                    userId = (Integer) XposedHelpers.callMethod(info, "getUserId");
                    try { handleId = XposedHelpers.getIntField(info, "taskId"); } catch (Throwable ignored) {}
                }
            }
            if (pkg == null) { pkg = sLastHandlePkg; userId = sLastHandleUserId; } // 列表空：用记忆
            if (pkg == null) return;
            sLastHandlePkg = pkg;
            sLastHandleUserId = userId;
            Class<?> utilsCls = XposedHelpers.findClass("com.android.server.wm.FlexibleWindowUtils", cl);
            Bitmap bmp = (Bitmap) XposedHelpers.callStaticMethod(utilsCls, "getAdjustAppBitmap", ctx, pkg, userId);
            if (bmp == null) return;
            Class<?> infoCls = XposedHelpers.findClass("com.android.server.wm.floathandle.FloatHandleView$FloatIconViewInfo", cl);
            // XposedHelpers.newInstance picks the constructor matching the argument types given:
            // Bitmap, String and int.
            Object iconInfo = XposedHelpers.newInstance(infoCls, bmp, pkg, handleId);
            List single = new ArrayList();
            single.add(iconInfo);
            XposedHelpers.callMethod(adapter, "setFloatIconViewInfoList", single);
            XposedHelpers.callMethod(adapter, "notifyDataSetChanged");
            XposedBridge.log(TAG + " adapter icon memory repaint pkg=" + pkg);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " adapter icon memory error: " + t.getMessage());
        }
    }

    /**
     * Builds the dock. It hides the handles, adds a full-screen mask window and then a dock window
     * sized to the panel, fills one card per controller entry, newest first, starts orientation
     * polling and slides the panel in. It returns early while a slide-out runs or a dock already
     * exists. Any exception is caught in one place and only logged.
     */
    private void showFloatDock(Object floatHandleView, Object floatHandleInfo, ClassLoader cl) {
        try {
            // 已在显示或正在关闭动画中：直接返回
            if (sDockClosing) return;
            if (sDockContainer != null) return;
            Context ctx = (Context) XposedHelpers.callMethod(floatHandleView, "getContext");
            if (ctx == null) {
                XposedBridge.log(TAG + " showFloatDock: context is null");
                return;
            }

            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // Real metrics give the full display size in pixels, which the side placement and all
            // sizes below are based on.
            DisplayMetrics dm = realDisplayMetrics(ctx);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // rotate-safe screen side: read FloatHandleInfo.side
            int side = 1; // default right
            try {
                side = XposedHelpers.getIntField(floatHandleInfo, "side");
            } catch (Throwable ignored) {}
            XposedBridge.log(TAG + " showFloatDock side=" + side);

            // hide all float handles while the dock is shown
            hideAllFloatHandles(cl, 0f);

            // full-screen container to catch outside touches
            final FrameLayout container = new FrameLayout(ctx);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // dock panel (side 1 = right)
            final LinearLayout dock = new LinearLayout(ctx);
            dock.setOrientation(LinearLayout.VERTICAL);

            // glass-like background
            GradientDrawable dockBg = new GradientDrawable();
            dockBg.setColor(0xE5E5E5E5);

            int dockCorner = dpToPx(ctx, 20);
            if (side == 1) {  // 右侧 dock：左边两个角为圆角
                dockBg.setCornerRadii(new float[]{
                        dockCorner, dockCorner,  // TL
                        0, 0,                    // TR
                        0, 0,                    // BR
                        dockCorner, dockCorner   // BL
                });
            } else {  // 左侧 dock：右边两个角为圆角
                dockBg.setCornerRadii(new float[]{
                        0, 0,                    // TL
                        dockCorner, dockCorner,  // TR
                        dockCorner, dockCorner,  // BR
                        0, 0                     // BL
                });
            }

            dock.setBackground(dockBg);
            // landscape/portrait fixed preview ratio
            boolean landscape = screenWidth > screenHeight;
            sDockLandscape = landscape;
            LivelyHook.setPreviewStyle(FIXED_PREVIEW_ASPECT, landscape ? PREVIEW_ASPECT_LANDSCAPE : PREVIEW_ASPECT_PORTRAIT);
            sDockInfo = floatHandleInfo;

            // The width is a quarter of the longer side, so it stays the same across rotation. At
            // density 3, 1080×2400 gives a 600×2100 px dock (2400 minus 100 dp = 300 px). In
            // landscape, 2400×1080 gives 600×1020 (minus 20 dp = 60 px).
            int dockWidth = Math.max(screenWidth, screenHeight) / 4;   // 四等分
            int dockHeight = screenHeight - dpToPx(ctx, landscape ? 20 : 100);

            FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(dockWidth, dockHeight);
            // dock on the correct side
            dockParams.gravity = (side == 1 ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
            container.addView(dock, dockParams);

            // ScrollView wrapping the app card list
            final ScrollView scrollView = new ScrollView(ctx);
            scrollView.setBackgroundColor(0x00000000);
            scrollView.setNestedScrollingEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setScrollbarFadingEnabled(true);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // A zero height with weight 1 gives the scroll view all vertical space left above the
            // clear button.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            scrollView.setLayoutParams(scrollParams);

            final LinearLayout cardList = new LinearLayout(ctx);
            cardList.setOrientation(LinearLayout.VERTICAL);
            cardList.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 12), dpToPx(ctx, 12), dpToPx(ctx, 12));
            scrollView.addView(cardList);
            dock.addView(scrollView);

            // expose the scroll views for dynamic crop
            sDockScrollView = scrollView;
            sDockCardList = cardList;

            // Every scroll step re-crops the previews against the visible bottom edge, so a card
            // sliding under the clear button area is clipped.
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                    refreshPreviewCrop();
                }
            });

            // bottom clear button
            final TextView clearButton = new TextView(ctx);
            clearButton.setText("清除");
            clearButton.setTextColor(0xFF000000);
            clearButton.setTextSize(15);
            clearButton.setGravity(Gravity.CENTER);
            GradientDrawable clearBg = new GradientDrawable();
            clearBg.setColor(0xFFF3F3F3);
            clearBg.setCornerRadius(dpToPx(ctx, 24));
            clearButton.setBackground(clearBg);
            // The clear button is the dock width minus 60 dp wide and 48 dp tall, centred, with 5
            // dp above and 25 dp below.
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                    dockWidth - dpToPx(ctx, 60), dpToPx(ctx, 48));
            clearParams.gravity = Gravity.CENTER_HORIZONTAL;
            clearParams.bottomMargin = dpToPx(ctx, 25);
            clearParams.topMargin = dpToPx(ctx, 5);
            dock.addView(clearButton, clearParams);

            // collect app cards
            sDockApps.clear();
            try {
                Class<?> fhcClass = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl);
                Object fhc = XposedHelpers.callStaticMethod(fhcClass, "getInstance");
                Object list = XposedHelpers.getObjectField(fhc, "mFloatHandleInfoList");

                if (list instanceof List) {
                    List<?> floatHandleList = (List<?>) list;
                    for (Object info : floatHandleList) {
                        sDockApps.add(info);
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log(TAG + " get float handle list error: " + t.getMessage());
            }

            XposedBridge.log(TAG + " dock apps count=" + sDockApps.size());

            // build cards in reverse list order
            for (int i = sDockApps.size() - 1; i >= 0; i--) {
                try {
                    Object info = sDockApps.get(i);
                    addAppCard(ctx, cardList, info, cl, dockWidth, dockHeight);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " add app card error: " + t.getMessage());
                }
            }

            // clear-all: remove every float task and close the dock
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clearAllDockApps(cl);
                        removeFloatDock();
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " clear all error: " + t.getMessage());
                    }
                }
            });

            // tap outside the dock to dismiss it
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 窗口外触摸：立刻关闭菜单和 dock
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        removeAppMenu();
                        removeFloatDock();
                        return true;
                    }
                    // 只在 DOWN 判断点击位置
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float x = event.getRawX();
                        float y = event.getRawY();

                        int[] loc = new int[2];
                        dock.getLocationOnScreen(loc);

                        // Bounds are inclusive on all four edges and compared in screen
                        // coordinates, because the menu is a separate window with its own origin.
                        boolean insideDock = x >= loc[0] && x <= loc[0] + dock.getWidth()
                                && y >= loc[1] && y <= loc[1] + dock.getHeight();

                        if (!insideDock) {
                            // 点在 dock 外：立刻收起（不再等 UP）
                            removeFloatDock();
                            return true;
                        }
                        // 点在 dock 内，但菜单开着且点位不在菜单上：只关菜单，不整组 dock 收起
                        if (sAppMenuView != null) {
                            int[] menuLoc = new int[2];
                            sAppMenuView.getLocationOnScreen(menuLoc);
                            boolean inMenu = x >= menuLoc[0] && x <= menuLoc[0] + sAppMenuView.getWidth()
                                    && y >= menuLoc[1] && y <= menuLoc[1] + sAppMenuView.getHeight();
                            if (!inMenu) {
                                XposedBridge.log(TAG + " tap outside menu, close it");
                                removeAppMenu();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // window params (dock + separate translucent mask)
            int dockX = (side == 1) ? (screenWidth - dockWidth) : 0;
            int dockY = (screenHeight - dockHeight) / 2;

            // Not focusable, so key focus stays with the app. Not touch modal, so touches outside
            // the window go to windows behind it. Watch outside, so the container still hears
            // about them as ACTION_OUTSIDE.
            WindowManager.LayoutParams dockLayoutParams = new WindowManager.LayoutParams(2520);
            dockLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            // privateFlags is a hidden field, so it is written by reflection. If that fails the
            // window is added without it.
            try {
                Field privateFlagsField = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
                privateFlagsField.setAccessible(true);
                privateFlagsField.setInt(dockLayoutParams, 16);
            } catch (Throwable ignored) {}
            dockLayoutParams.format = PixelFormat.TRANSLUCENT;
            // The window covers only the panel's rectangle; the rest of the screen belongs to the
            // mask window added below.
            dockLayoutParams.width = dockWidth;
            dockLayoutParams.height = dockHeight;
            dockLayoutParams.x = dockX;
            dockLayoutParams.y = dockY;
            dockLayoutParams.gravity = Gravity.START | Gravity.TOP;
            dockLayoutParams.setTitle("FreeWindowDock");

            // add the translucent mask BEFORE the dock
            try {
                // The mask is full screen and not focusable, and it lacks FLAG_NOT_TOUCH_MODAL, so
                // it receives touches outside the dock. It is added first so the dock is the later
                // window of the same type.
                final View mask = new View(ctx);
                WindowManager.LayoutParams maskLp = new WindowManager.LayoutParams(2520);
                maskLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                maskLp.format = PixelFormat.TRANSLUCENT;
                maskLp.width = WindowManager.LayoutParams.MATCH_PARENT;
                maskLp.height = WindowManager.LayoutParams.MATCH_PARENT;
                maskLp.gravity = Gravity.START | Gravity.TOP;
                maskLp.setTitle("FreeWindowDockMask");
                try {
                    Field privateFlagsField = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
                    privateFlagsField.setAccessible(true);
                    privateFlagsField.setInt(maskLp, 16);
                } catch (Throwable ignored) {}
                // tap outside the dock to close it
                mask.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            XposedBridge.log(TAG + " tap outside dock (mask), closing");
                            removeAppMenu();
                            removeFloatDock();
                        }
                        // Returning true for every event keeps the whole gesture in the mask, so
                        // nothing behind it reacts to the tap that closes the dock.
                        return true;
                    }
                });
                // If the mask cannot be added, that is only logged and the dock still opens,
                // relying on its own outside-touch handling.
                wm.addView(mask, maskLp);
                sDockMask = mask;
            } catch (Throwable t) {
                XposedBridge.log(TAG + " dock mask add failed: " + t.getMessage());
            }
            wm.addView(container, dockLayoutParams);

            sDockWinLeft = dockX;
            sDockWinTop = dockY;
            // The shared dock state is published only after the dock window was added, so a
            // failure before this point leaves sDockContainer null and a later click can try
            // again.
            sDockContainer = container;
            sDockPanel = dock;
            sDockSide = side;
            sDockShowing = true;
            // Started after sDockShowing is set, because the watcher stops itself when it finds
            // the flag false.
            startOrientationWatch();

            // crop the preview to the list's visible area after layout
            dock.postDelayed(new Runnable() {
                @Override public void run() { refreshPreviewCrop(); }
            }, 80);

            // side-aware slide-in animation
            dock.setTranslationX(side == 1 ? dockWidth : -dockWidth);
            dock.animate()
                    .translationX(0)
                    .setDuration(DOCK_ANIM_MS)
                    .setInterpolator(DOCK_INTERPOLATOR)
                    .start();
            XposedBridge.log(TAG + " showed float dock, side=" + side + ", apps=" + sDockApps.size());
        } catch (Throwable t) {
            XposedBridge.log(TAG + " showFloatDock error: " + t.getMessage());
        }
    }

    // crop each preview to the list's visible bottom
    private static ScrollView sDockScrollView = null;
    /**
     * The card column whose direct children are the cards scanned by refreshPreviewCrop.
     */
    private static LinearLayout sDockCardList = null;
    private static int sDockWinLeft = 0, sDockWinTop = 0;

    // crop 只处理带预览标签的 SurfaceView
    private static void refreshPreviewCrop() {
        final ScrollView sv = sDockScrollView;
        final LinearLayout list = sDockCardList;
        if (sv == null || list == null) return;
        int[] sLoc = new int[2];
        sv.getLocationOnScreen(sLoc);
        int vBot = sLoc[1] + sv.getHeight(); // 可视区域底
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup) {
                ViewGroup card = (ViewGroup) row;
                for (int j = 0; j < card.getChildCount(); j++) {
                    View child = card.getChildAt(j);
                    if (child instanceof SurfaceView && PREVIEW_TAG.equals(child.getTag())) {
                        LivelyHook.cropSnapshot((SurfaceView) child, vBot); // 只裁底部
                    }
                }
            }
        }
    }


    // 轮询屏幕方向，变化时重建 dock
    private void startOrientationWatch() {
        if (sOrientationWatch) return;
        if (sHandleHandler == null) {
            XposedBridge.log(TAG + " skip orientation watch: ui handler missing");
            return;
        }
        sOrientationWatch = true;
        sHandleHandler.postDelayed(orientationWatcher, 1000);
    }

    private static Handler watchHandler() {
        // Falls back to a new main-looper handler when no handle handler was captured.
        return (sHandleHandler != null) ? sHandleHandler : new Handler(Looper.getMainLooper());
    }

    /**
     * Asks the default display for its real metrics by reflection. If that throws or yields a zero
     * dimension, it copies the resource display metrics instead.
     */
    private static DisplayMetrics realDisplayMetrics(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Object display = XposedHelpers.callMethod(wm, "getDefaultDisplay");
            XposedHelpers.callMethod(display, "getRealMetrics", dm);
            if (dm.widthPixels > 0 && dm.heightPixels > 0) return dm;
        } catch (Throwable t) {
            XposedBridge.log(TAG + " realDisplayMetrics fallback: " + t.getMessage());
        }
        dm.setTo(ctx.getResources().getDisplayMetrics());
        return dm;
    }

    /**
     * Re-posts itself every second while the dock is up. When the screen's width/height relation
     * flips, it hands over to onDockOrientationChanged and ends this loop; the rebuilt dock starts
     * a fresh one.
     */
    private final Runnable orientationWatcher = new Runnable() {
        @Override
        public void run() {
            if (!sDockShowing || sDockContainer == null) { sOrientationWatch = false; return; }
            try {
                DisplayMetrics dm = realDisplayMetrics(sDockContainer.getContext());
                boolean nowLandscape = dm.widthPixels > dm.heightPixels;
                if (nowLandscape != sDockLandscape) {
                    sOrientationWatch = false; // onDockOrientationChanged 重建后新 dock 会重新挂检测
                    onDockOrientationChanged(nowLandscape);
                    return;
                }
            } catch (Throwable t) {
                XposedBridge.log(TAG + " orientation watch error: " + t.getMessage());
            }
            if (sHandleHandler == null) { sOrientationWatch = false; return; }
            sHandleHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Calls ActivityInfo's hidden static isFixedOrientationLandscape or isFixedOrientationPortrait
     * by reflection, caching each Method after the first lookup. Any failure, or a non-Boolean
     * result, counts as not fixed.
     */
    private static boolean fixedOrientation(int orientation, boolean landscape) {
        try {
            Method m = landscape ? sIsFixedLandscape : sIsFixedPortrait;
            if (m == null) {
                Class<?> aic = Class.forName("android.content.pm.ActivityInfo");
                m = aic.getMethod(landscape ? "isFixedOrientationLandscape" : "isFixedOrientationPortrait", int.class);
                if (landscape) sIsFixedLandscape = m; else sIsFixedPortrait = m;
            }
            Object r = m.invoke(null, orientation);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Method sIsFixedLandscape;
    private static Method sIsFixedPortrait;

    // 判定 app 是否横屏：优先 appOrientation，再看 launchBounds、taskInfo，最后看快照

    private boolean isLandscapeApp(int taskId, Object floatHandleInfo) {
        int appOrientation = -1;
        // 1) FloatHandleInfo.appOrientation
        try {
            appOrientation = XposedHelpers.getIntField(floatHandleInfo, "appOrientation");
            if (fixedOrientation(appOrientation, true)) return true;
            if (fixedOrientation(appOrientation, false)) return false;
        } catch (Throwable t) {
            XposedBridge.log(TAG + " appOrientation read failed: " + t.getMessage());
        }
        // 未决/UNSPECIFIED：看同一官方信息里的 launchBounds。
        try {
            Object lbInfo = XposedHelpers.getObjectField(floatHandleInfo, "flexibleTaskInfo");
            if (lbInfo != null) {
                Object lb = XposedHelpers.callMethod(lbInfo, "getLaunchBounds");
                if (lb instanceof Rect) {
                    Rect r = (Rect) lb;
                    if (r.width() > 0 && r.height() > 0) return r.width() > r.height();
                }
            }
        } catch (Throwable ignored) {}

        // 2) ActivityTaskManager.getTaskInfo(taskId)：先看 config.orientation，再看 bounds。
        try {
            if (taskId >= 0) {
                Class<?> atmCls = Class.forName("android.app.ActivityTaskManager");
                Object atm = XposedHelpers.callStaticMethod(atmCls, "getService");
                if (atm != null) {
                    // Task info comes from the ActivityTaskManager service by reflection and is
                    // only requested for taskIds of 0 or more.
                    Object taskInfo = XposedHelpers.callMethod(atm, "getTaskInfo", taskId);
                    if (taskInfo != null) {
                        Object cfg = XposedHelpers.getObjectField(taskInfo, "configuration");
                        if (cfg != null) {
                            int o = XposedHelpers.getIntField(cfg, "orientation");
                            if (o == Configuration.ORIENTATION_LANDSCAPE) return true;
                            if (o == Configuration.ORIENTATION_PORTRAIT) return false;
                        }
                        Object bounds = XposedHelpers.getObjectField(taskInfo, "bounds");
                        if (bounds instanceof Rect) {
                            Rect r = (Rect) bounds;
                            if (r.width() > 0 && r.height() > 0) return r.width() > r.height();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " orientation probe task=" + taskId + " failed: " + t.getMessage());
        }
        // 3) Orientation unresolved: fall back to the captured snapshot's own aspect.
        return LivelyHook.snapshotIsLandscape(floatHandleInfo);
    }

    /**
     * Builds the mute-table key as package, '/', userId. The menu label, toggleMute and the
     * auto-restore path, which derives userId from the uid, all use the same format.
     */
    private static String muteKey(String pkgName, int userId) {
        return pkgName + "/" + userId;
    }

    /**
     * Builds one card: a top bar with icon, label and ⋮ menu, then a snapshot preview sized by
     * aspect, with taps on the card or bar restoring the task. If the info cannot be read, the
     * package stays "", userId 0 and taskId -1, and the card is still built.
     */
    private void addAppCard(Context ctx, LinearLayout cardList, Object floatHandleInfo, ClassLoader cl, int dockWidth, int dockHeight) {
        String pkgName = "";
        int userId = 0;
        int taskId = -1;
        int appOrientation = -1;
        try {
            pkgName = (String) XposedHelpers.callMethod(floatHandleInfo, "getPackageName");
            userId = (int) XposedHelpers.callMethod(floatHandleInfo, "getUserId");
            taskId = XposedHelpers.getIntField(floatHandleInfo, "taskId");
            appOrientation = XposedHelpers.getIntField(floatHandleInfo, "appOrientation");
        } catch (Throwable ignored) {}

        XposedBridge.log(TAG + " addAppCard pkg=" + pkgName + " taskId=" + taskId + " userId=" + userId);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dpToPx(ctx, 5);  // 卡片间隔
        cardList.addView(card, cardParams);

        // top bar: app icon, name and three-dot menu
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(ctx, 10), dpToPx(ctx, 8), dpToPx(ctx, 10), dpToPx(ctx, 8));
        card.addView(topBar);

        ImageView icon = new ImageView(ctx);
        int iconSize = dpToPx(ctx, 36);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        topBar.addView(icon, iconParams);
        try {
            PackageManager pm = ctx.getPackageManager();
            // Resolved per user through the hidden getApplicationInfoAsUser, including disabled
            // components. If it fails the icon stays blank.
            ApplicationInfo appInfo = (ApplicationInfo)
                    XposedHelpers.callMethod(pm, "getApplicationInfoAsUser", pkgName, PackageManager.MATCH_DISABLED_COMPONENTS, userId);
            Drawable iconDrawable = pm.getApplicationIcon(appInfo);
            icon.setImageDrawable(iconDrawable);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " get icon error: " + t.getMessage());
        }

        TextView nameTv = new TextView(ctx);
        nameTv.setTextSize(14);  // 字号
        nameTv.setTextColor(0xFF000000);
        nameTv.setMaxLines(1);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);
        nameTv.setIncludeFontPadding(false);  // 去掉字体行距
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0, iconSize, 1);
        nameParams.leftMargin = dpToPx(ctx, 10);
        topBar.addView(nameTv, nameParams);
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = (ApplicationInfo)
                    XposedHelpers.callMethod(pm, "getApplicationInfoAsUser", pkgName, PackageManager.MATCH_DISABLED_COMPONENTS, userId);
            CharSequence label = pm.getApplicationLabel(appInfo);
            // Uses the label, or the package name when the label is null. If lookup throws, it
            // shows the package name, or the Chinese for "unknown" when the package is empty.
            nameTv.setText(label != null ? label : pkgName);
        } catch (Throwable t) {
            nameTv.setText(pkgName.isEmpty() ? "未知" : pkgName);
        }

        final TextView menuBtn = new TextView(ctx);
        menuBtn.setText("⋮");
        menuBtn.setTextSize(22);
        menuBtn.setTextColor(0xFF333333);
        menuBtn.setGravity(Gravity.CENTER);
        menuBtn.setPadding(dpToPx(ctx, 8), 0, dpToPx(ctx, 8), 0);
        menuBtn.setMinWidth(dpToPx(ctx, 36));
        menuBtn.setMinHeight(dpToPx(ctx, 36));
        // 轻微上移，视觉居中
        menuBtn.setTranslationY(-1.5f * ctx.getResources().getDisplayMetrics().density);
        menuBtn.setClickable(true);
        topBar.addView(menuBtn);

        final String finalPkgName = pkgName;
        final int finalUserId = userId;
        final int finalTaskId = taskId;
        // A second tap on any ⋮ while the menu is open only closes the menu; otherwise it opens
        // the menu for this card's app.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sAppMenuView != null) {
                    XposedBridge.log(TAG + " menuBtn onClick, menu already open -> close");
                    removeAppMenu();
                    return;
                }
                XposedBridge.log(TAG + " menuBtn onClick, open menu");
                showAppMenu(v.getContext(), menuBtn, finalPkgName, finalUserId, finalTaskId, floatHandleInfo, cl);
            }
        });

        // 快照预览 SurfaceView
        SurfaceView preview = LivelyHook.createSnapshotSurface(ctx, floatHandleInfo, cl);

        // Width is the larger of 120 dp and the dock width minus 44 dp, and height = width ×
        // aspect, capped at the larger of 120 dp and 85 % of dock height. At density 3, a 600 px
        // dock gives 468 px wide: 832 tall for portrait (16/9), 676 for a landscape screen (13/9),
        // and 263 for a landscape app (9/16). When the cap applies, width is recomputed as height
        // / aspect.
        int previewWidth = Math.max(dpToPx(ctx, 120), dockWidth - dpToPx(ctx, 44));
        // 预览高度封顶到 dock 高的 85%
        int maxPreviewHeight = Math.max(dpToPx(ctx, 120), (int)(dockHeight * 0.85f));
        boolean appLandscape = isLandscapeApp(taskId, floatHandleInfo);
        // A landscape app always gets the wide 9/16 shape. Other apps follow the dock's screen
        // orientation.
        float ar = appLandscape ? PREVIEW_ASPECT_LANDSCAPE_APP : (sDockLandscape ? PREVIEW_ASPECT_LANDSCAPE : PREVIEW_ASPECT_PORTRAIT);
        if (ar <= 0f) ar = PREVIEW_ASPECT_FALLBACK;
        int previewHeight = (int)(previewWidth * ar);
        if (previewHeight > maxPreviewHeight) {
            previewHeight = maxPreviewHeight;
            previewWidth = (int)(previewHeight / ar);
            XposedBridge.log(TAG + " preview height capped: " + previewWidth + "x" + previewHeight);
        }
        XposedBridge.log(TAG + " addAppCard surface width=" + previewWidth
                + " height=" + previewHeight + " aspect=" + ar
                + " appLandscape=" + appLandscape + " appOrientation=" + appOrientation
                + " dock=" + dockWidth + "x" + dockHeight);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(previewWidth, previewHeight);
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewParams.bottomMargin = dpToPx(ctx, 10);
        // 打标签，供 refreshPreviewCrop 识别
        preview.setTag(PREVIEW_TAG);
        card.addView(preview, previewParams);

        // 点卡片（或顶栏）任意处：还原该浮窗
        View.OnClickListener restoreListener = new View.OnClickListener() {
            @Override public void onClick(View v) { restoreFloatInfo(floatHandleInfo, cl); }
        };
        card.setOnClickListener(restoreListener);
        topBar.setOnClickListener(restoreListener);

        // 卡片入列后 crop 一次
        ScrollView sv = sDockScrollView;
        // Re-crops 60 ms after each card is added, when the new preview has been laid out.
        if (sv != null) sv.postDelayed(new Runnable() {
            @Override public void run() { refreshPreviewCrop(); }
        }, 60);
    }

    // 还原浮窗：先收起 dock，延迟后走官方 handle-view 流程
    private void restoreFloatInfo(Object floatHandleInfo, ClassLoader cl) {
        if (floatHandleInfo == null || cl == null) return;
        Object fhv = sCurrentFloatHandleView;
        int taskId = -1;
        try { taskId = XposedHelpers.getIntField(floatHandleInfo, "taskId"); } catch (Throwable ignored) {}
        final int theTaskId = taskId;
        XposedBridge.log(TAG + " restoreFloatInfo taskId=" + theTaskId);
        // Hang-up is only cleared for positive taskIds; -1 from a failed read is skipped.
        if (theTaskId > 0) {
            try { MirageWindowHook.clearHangUp(theTaskId); } catch (Throwable ignored) {}
        }
        // 记忆图标：恢复前记住列表里“非它”的最新包名
        try { rememberOtherHandleApp(cl, theTaskId); } catch (Throwable ignored) {}
        // 立即关 dock
        removeFloatDock();
        // Set before the delay, so the click hook lets through the restore call below and any
        // other handle click in the meantime.
        sRestoring = true;
        Runnable restoreAction = new Runnable() {
            @Override public void run() {
                doRestoreOfficial(floatHandleInfo, cl, fhv, theTaskId);
            }
        };
        Handler h = (fhv instanceof View)
                ? ((View) fhv).getHandler()
                : null;
        if (h == null) h = sHandleHandler;
        // Waits 50 ms longer than the DOCK_ANIM_MS slide-out, so the official restore starts only
        // after finishRemoveDock has run and the handles are visible again. With no handler at
        // all, the restore runs at once, while the dock is still animating out.
        if (h != null) h.postDelayed(restoreAction, DOCK_ANIM_MS + 50); // 等 dock 收起动画结束
        else restoreAction.run();
    }

    // 优先走官方 handle-view 还原，失败时用 FloatHandleController 兜底
    private void doRestoreOfficial(Object floatHandleInfo, ClassLoader cl, Object handle, int taskId) {
        boolean did = false;
        if (handle != null) {
            try {
                XposedHelpers.callMethod(handle, "startFlexibleFreeformFromHandleView",
                        floatHandleInfo, "freewindow_restore");
                did = true;
                XposedBridge.log(TAG + " restore via official handle path taskId=" + taskId);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " official restore failed, fallback: " + t.getMessage());
            }
        }
        if (!did) {
            try {
                Class<?> fhcCls = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl);
                Object fhc = XposedHelpers.callStaticMethod(fhcCls, "getInstance");
                XposedHelpers.callMethod(fhc, "startActivityByFloatInfo", floatHandleInfo, "lively_panel");
                XposedBridge.log(TAG + " restoreFloatInfo(fallback) done taskId=" + taskId);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " restoreFloatInfo fallback failed: " + t.getMessage());
            }
        }
        releaseRestoringGuard(handle);
    }

    // 延迟 1200ms 结束还原放行
    private void releaseRestoringGuard(Object handleRef) {
        Runnable clearGuard = new Runnable() {
            @Override public void run() {
                sRestoring = false;
            }
        };
        Handler h = (handleRef instanceof View)
                ? ((View) handleRef).getHandler()
                : null;
        if (h == null) h = sHandleHandler;
        if (h != null) h.postDelayed(clearGuard, 1200);
        else clearGuard.run();
    }

    /**
     * Closes any open menu and requires a dock container. It builds a 130 dp wide menu with three
     * 44 dp rows and shows it as its own overlay window, centred under the ⋮ and pulled up 26 dp.
     */
    private void showAppMenu(Context ctx, View anchor, String pkgName, int userId, int taskId, Object floatHandleInfo, ClassLoader cl) {
        XposedBridge.log(TAG + " showAppMenu called, pkg=" + pkgName);
        removeAppMenu();
        if (!(sDockContainer instanceof ViewGroup)) {
            XposedBridge.log(TAG + " showAppMenu: dock container missing");
            return;
        }

        final FrameLayout container = sDockContainer;
        int menuWidth = dpToPx(ctx, 130);
        int itemHeight = dpToPx(ctx, 44);

        LinearLayout menuContainer = new LinearLayout(ctx);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable menuBg = new GradientDrawable();
        menuBg.setColor(0xFFFFFFFF);
        menuBg.setCornerRadius(dpToPx(ctx, 12));
        menuContainer.setBackground(menuBg);
        menuContainer.setElevation(dpToPx(ctx, 8));

        // 启动静音 / 取消静音 随状态切换
        boolean muted = sMutedApps.containsKey(muteKey(pkgName, userId));
        String muteLabel = muted ? "取消静音" : "启动静音";
        // The items are Chinese for "stop running", the mute toggle and "close". Every tap first
        // removes the menu, and "close" has no further action.
        String[] items = {"取消运行", muteLabel, "关闭"};
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if (i > 0) {
                View divider = new View(ctx);
                divider.setBackgroundColor(0x14000000);
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        menuWidth - dpToPx(ctx, 28), 1);
                divParams.leftMargin = dpToPx(ctx, 14);
                menuContainer.addView(divider, divParams);
            }
            TextView itemTv = new TextView(ctx);
            itemTv.setText(item);
            itemTv.setTextSize(14);
            itemTv.setTextColor(0xFF222222);
            itemTv.setGravity(Gravity.CENTER_VERTICAL);
            itemTv.setPadding(dpToPx(ctx, 16), 0, dpToPx(ctx, 16), 0);
            itemTv.setClickable(true);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    menuWidth, itemHeight);
            itemTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XposedBridge.log(TAG + " menu item clicked: " + item);
                    removeAppMenu();
                    if ("取消运行".equals(item)) {
                        // Stop running removes the float task and force-stops the app, then slides
                        // the dock out.
                        removeSingleApp(pkgName, userId, taskId, floatHandleInfo, cl);
                        removeFloatDock();
                    } else if ("启动静音".equals(item) || "取消静音".equals(item)) {
                        toggleMute(ctx, pkgName, userId, cl);
                    }
                }
            });
            menuContainer.addView(itemTv, itemParams);
        }

        int[] anchorLoc = new int[2];
        anchor.getLocationOnScreen(anchorLoc);

        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        // Centres the menu on the button and clamps it between 8 dp and screen width minus menu
        // width minus 8 dp. At density 3, a button at x 900 with width 108 gives 900 + 54 − 195 =
        // 759, clamped to 1080 − 390 − 24 = 666.
        int menuX = anchorLoc[0] + anchor.getWidth() / 2 - menuWidth / 2;
        // clamp inside the screen on both edges to avoid right-edge clipping
        int edge = dpToPx(ctx, 8);
        menuX = Math.max(edge, Math.min(menuX, screenWidth - menuWidth - edge));
        // 菜单顶部放在按钮底部上方 26dp；只夹上边界
        int gap = dpToPx(ctx, 26);
        // The menu's top is 26 dp above the button's bottom. Only the top edge is clamped, at 8
        // dp.
        int menuY = anchorLoc[1] + anchor.getHeight() - gap;
        menuY = Math.max(edge, menuY);

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touch modal, so taps outside the menu reach the dock's container
        // listener, which closes it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                menuWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                2520,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = menuX;
        lp.y = menuY;
        try {
            // The fields are set only after addView succeeds, so a failed attach leaves no menu
            // recorded and the next ⋮ tap tries again.
            wm.addView(menuContainer, lp);
            sAppMenuView = menuContainer;
            sAppMenuWm = wm;
            XposedBridge.log(TAG + " showAppMenu attached at " + menuX + "," + menuY);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " showAppMenu addView failed: " + t);
        }
    }

    /**
     * Clears both fields before detaching, so a second call does nothing. Removal is immediate so
     * the menu does not linger during the dock's slide-out.
     */
    private void removeAppMenu() {
        View menu = sAppMenuView;
        sAppMenuView = null;
        WindowManager wm = sAppMenuWm;
        sAppMenuWm = null;
        if (menu == null) return;
        if (wm != null) {
            try { wm.removeViewImmediate(menu); } catch (Throwable ignored) {}
        }
    }

    // ==== 静音 ====
    private static final Map<String, Integer> sMutedApps = new ConcurrentHashMap<>();
    /**
     * The audio service object used for uid volume, cached from the constructor hook or the first
     * LocalServices hit.
     */
    private static Object sAudioService = null;
    /**
     * Created lazily on the main looper the first time a restore check must be scheduled.
     */
    private static Handler sServerHandler = null;
    /**
     * The first ActivityManagerService instance seen by the process-death hooks; uidHasProcess
     * reads its process list.
     */
    private static Object sAmsInstance = null;

    /**
     * Android gives each user a block of 100000 uids, so integer division yields the user: uid
     * 1010123 belongs to user 10, uid 10123 to user 0.
     */
    private static int userIdOf(int uid) { return uid / 100000; }

    /**
     * Looks up the app's uid for its user, preferring the uid stored at mute time when unmuting.
     * Then it sets volume 1.0 to unmute or 0.0 to mute. The table changes only after the volume
     * call succeeds, so a failed call leaves both state and menu label as they were. An unknown
     * uid aborts.
     */
    private void toggleMute(Context ctx, String pkgName, int userId, ClassLoader cl) {
        String key = muteKey(pkgName, userId);
        boolean muted = sMutedApps.containsKey(key);
        int uid = -1;
        try {
            PackageManager pm = ctx.getPackageManager();
            Object appInfo = XposedHelpers.callMethod(pm, "getApplicationInfoAsUser", pkgName, 0, userId);
            uid = XposedHelpers.getIntField(appInfo, "uid");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute: uid lookup failed for " + pkgName + ": " + t.getMessage());
        }
        if (muted) {
            Integer stored = sMutedApps.get(key);
            if (stored != null && stored > 0) uid = stored;
        }
        if (uid <= 0) {
            XposedBridge.log(TAG + " mute: give up, unknown uid for " + pkgName);
            return;
        }
        float vol = muted ? 1.0f : 0.0f;
        boolean ok = setVolumeForUid(vol, uid, pkgName, cl);
        if (!ok) {
            XposedBridge.log(TAG + " mute: setVolumeForUid unavailable, skip pkg=" + pkgName);
            return;
        }
        if (muted) sMutedApps.remove(key); else sMutedApps.put(key, uid);
        XposedBridge.log(TAG + (muted ? " unmute " : " mute ") + pkgName + " uid=" + uid);
    }

    /**
     * Follows AudioService → mPlaybackMonitor → mPamExt, searching superclasses for each field. It
     * tries setVolumeForUid on the extension first and then on the monitor, returning false when
     * neither has a usable method.
     */
    private boolean setVolumeForUid(float volume, int uid, String pkgName, ClassLoader cl) {
        try {
            Object audio = resolveAudioService(cl);
            if (audio == null) {
                XposedBridge.log(TAG + " mute: AudioService not found");
                return false;
            }
            Object monitor = readFieldDeep(audio, "mPlaybackMonitor");
            if (monitor == null) {
                XposedBridge.log(TAG + " mute: mPlaybackMonitor missing on " + audio.getClass().getName());
                return false;
            }
            Object ext = readFieldDeep(monitor, "mPamExt");
            if (invokeSetVolumeForUid(ext, volume, uid, pkgName)) return true;
            if (ext != null) {
                XposedBridge.log(TAG + " mute: mPamExt has no setVolumeForUid, try monitor");
            }
            return invokeSetVolumeForUid(monitor, volume, uid, pkgName);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute: setVolumeForUid error " + t.getMessage());
            return false;
        }
    }

    /**
     * Returns the cached service if there is one. Otherwise it asks LocalServices for each
     * candidate class in order and caches the first non-null result. Missing classes are skipped.
     */
    private Object resolveAudioService(ClassLoader cl) {
        if (sAudioService != null) return sAudioService;
        try {
            Class<?> localCls = XposedHelpers.findClass("com.android.server.LocalServices", cl);
            String[] candidates = {
                "com.android.server.audio.AudioService",
                "com.android.server.audio.AudioServiceInternal",
                "com.android.server.audio.OplusAudioService",
                "com.oplus.server.audio.OplusAudioService",
            };
            for (String cn : candidates) {
                try {
                    Class<?> iface = XposedHelpers.findClass(cn, cl);
                    Object svc = XposedHelpers.callStaticMethod(localCls, "getService", iface);
                    if (svc != null) {
                        sAudioService = svc;
                        XposedBridge.log(TAG + " mute: AudioService via " + cn + " -> " + svc.getClass().getName());
                        return svc;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute: LocalServices lookup error " + t.getMessage());
        }
        return null;
    }

    /**
     * Searches the object's class and then each superclass for a declared field and reads it, even
     * if private. Any error other than a missing field ends the search with null.
     */
    private static Object readFieldDeep(Object obj, String fieldName) {
        if (obj == null) return null;
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans each class up the hierarchy for a four-parameter setVolumeForUid and fills arguments
     * by type. Float gets the volume, the first int the uid and later ints 0, String the package,
     * boolean true. Any other type rules that method out. For example, (int, int, float, String)
     * receives (uid, 0, volume, pkg). If invoke throws, the next candidate is tried.
     */
    private static boolean invokeSetVolumeForUid(Object target, float volume, int uid, String pkgName) {
        if (target == null) return false;
        Class<?> c = target.getClass();
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (!"setVolumeForUid".equals(m.getName())) continue;
                if (m.getParameterCount() != 4) continue;
                Class<?>[] pts = m.getParameterTypes();
                Object[] args = new Object[4];
                int intSlot = 0;
                boolean ok = true;
                for (int i = 0; i < 4; i++) {
                    Class<?> t = pts[i];
                    if (t == float.class || t == Float.class) args[i] = volume;
                    else if (t == int.class || t == Integer.class) { intSlot++; args[i] = (intSlot == 1 ? uid : 0); }
                    else if (t == String.class) args[i] = pkgName;
                    else if (t == boolean.class || t == Boolean.class) args[i] = Boolean.TRUE;
                    else { ok = false; break; }
                }
                if (!ok) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return true;
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " mute: invoke " + m.getName() + " failed: " + t.getMessage());
                }
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Hooks every overload of two AMS process-cleanup methods. The first call captures the AMS
     * instance, and every call passes its first argument on as a process record. One missing
     * method name does not stop the other.
     */
    private void hookMuteAutoRestore(ClassLoader cl) {
        Class<?> amsCls = null;
        try {
            amsCls = XposedHelpers.findClass("com.android.server.am.ActivityManagerService", cl);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore: AMS not found: " + t.getMessage());
            return;
        }
        String[] methods = {"cleanUpApplicationRecordLocked", "handleAppDiedLocked"};
        boolean hooked = false;
        for (String name : methods) {
            try {
                XposedBridge.hookAllMethods(amsCls, name, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (sAmsInstance == null && param.thisObject != null) {
                            sAmsInstance = param.thisObject;
                        }
                        if (param.args == null || param.args.length == 0) return;
                        scheduleMuteRestore(param.args[0], cl);
                    }
                });
                hooked = true;
                XposedBridge.log(TAG + " mute restore: hooked " + name);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " mute restore: hook " + name + " failed: " + t.getMessage());
            }
        }
        if (!hooked) {
            XposedBridge.log(TAG + " mute restore: no AMS hook installed, keep mute as is");
        }
    }

    /**
     * Reads the uid and package name from the record's info, derives the key with userIdOf, and
     * schedules a check one second later only when that app is currently muted. An empty mute
     * table skips all of it.
     */
    private void scheduleMuteRestore(Object app, ClassLoader cl) {
        if (app == null || sMutedApps.isEmpty()) return;
        int uid;
        String pkgName;
        try {
            Object info = readFieldDeep(app, "info");
            if (info == null) return;
            uid = XposedHelpers.getIntField(info, "uid");
            Object pn = XposedHelpers.getObjectField(info, "packageName");
            pkgName = (pn instanceof String) ? (String) pn : null;
        } catch (Throwable t) {
            return;
        }
        if (uid <= 0 || pkgName == null) return;
        final String key = muteKey(pkgName, userIdOf(uid));
        if (!sMutedApps.containsKey(key)) return;
        try {
            if (sServerHandler == null) sServerHandler = new Handler(Looper.getMainLooper());
            sServerHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    restoreMuteIfAppGone(key, pkgName, uid, cl);
                }
            }, 1000);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore: post failed " + t.getMessage());
        }
    }

    /**
     * Re-checks that the key is still muted, since the user may have unmuted it during the wait.
     * It keeps the mute while the uid has any process. Otherwise it restores volume 1.0 and drops
     * the entry, but only if the volume call succeeds.
     */
    private void restoreMuteIfAppGone(String key, String pkgName, int uid, ClassLoader cl) {
        try {
            if (!sMutedApps.containsKey(key)) return;
            if (uidHasProcess(uid)) {
                XposedBridge.log(TAG + " mute restore: " + pkgName + " still has process, keep muted");
                return;
            }
            boolean ok = setVolumeForUid(1.0f, uid, pkgName, cl);
            if (ok) {
                sMutedApps.remove(key);
                XposedBridge.log(TAG + " mute restore: " + pkgName + " uid=" + uid + " fully exited -> volume restored");
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore: error " + t.getMessage());
        }
    }

    /**
     * Asks three sources in turn: AMS's process list via getProcesses, then its pid map, then
     * ActivityManager's running processes from the system context. The first readable source
     * decides, and an empty one means no process. If none can be read it returns true, so the mute
     * is kept rather than lifted.
     */
    private boolean uidHasProcess(int uid) {
        try {
            Object ams = sAmsInstance;
            if (ams != null) {
                Object procList = readFieldDeep(ams, "mProcessList");
                if (procList != null) {
                    Object procs = null;
                    try {
                        procs = XposedHelpers.callMethod(procList, "getProcesses");
                    } catch (Throwable ignored) {}
                    if (procs instanceof List) {
                        for (Object p : (List<?>) procs) {
                            try { if (XposedHelpers.getIntField(p, "uid") == uid) return true; } catch (Throwable ignored) {}
                        }
                        return false;
                    }
                    Object map = readFieldDeep(procList, "mPidsSelfLocked");
                    if (map instanceof Map) {
                        for (Object p : ((Map<?, ?>) map).values()) {
                            try { if (XposedHelpers.getIntField(p, "uid") == uid) return true; } catch (Throwable ignored) {}
                        }
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore: process table read failed " + t.getMessage());
        }
        try {
            Class<?> at = XposedHelpers.findClass("android.app.ActivityThread", null);
            Object cur = XposedHelpers.callStaticMethod(at, "currentActivityThread");
            Object sysCtx = (cur == null) ? null : XposedHelpers.callMethod(cur, "getSystemContext");
            ActivityManager am = (sysCtx instanceof Context)
                    ? (ActivityManager) ((Context) sysCtx).getSystemService(Context.ACTIVITY_SERVICE)
                    : null;
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo pi : list) {
                        if (pi.uid == uid) return true;
                    }
                    return false;
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mute restore: running processes fallback failed " + t.getMessage());
        }
        XposedBridge.log(TAG + " mute restore: cannot tell whether uid " + uid + " alive, skip");
        return true;
    }

    /**
     * Ends any hang-up, asks the controller to remove the float handle for the task, then
     * force-stops the package for that user. The force stop is attempted only when the removal
     * call did not throw.
     */
    private void removeSingleApp(String pkgName, int userId, int taskId, Object floatHandleInfo, ClassLoader cl) {
        if (taskId > 0) {
            try { MirageWindowHook.clearHangUp(taskId); } catch (Throwable ignored) {}
        }

        try {
            Class<?> fhcClass = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl);
            Object fhc = XposedHelpers.callStaticMethod(fhcClass, "getInstance");

            // 官方删除浮窗
            XposedHelpers.callMethod(fhc, "removeFloatHandle", taskId, null, true, 5);
            XposedBridge.log(TAG + " official removeFloatHandle taskId=" + taskId);

            // 再强制停止该应用
            try {
                Object ams = XposedHelpers.callStaticMethod(ActivityManager.class, "getService");
                XposedHelpers.callMethod(ams, "forceStopPackage", pkgName, userId);
                XposedBridge.log(TAG + " force stopped " + pkgName);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " forceStop error: " + t.getMessage());
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " removeSingleApp error: " + t.getMessage());
        }
    }

    /**
     * Works on a copy of sDockApps and removes each app separately, so one failure does not stop
     * the rest. The list is emptied at the end.
     */
    private void clearAllDockApps(ClassLoader cl) {
        List<Object> apps = new ArrayList<>(sDockApps);
        for (Object floatHandleInfo : apps) {
            try {
                String pkgName = (String) XposedHelpers.callMethod(floatHandleInfo, "getPackageName");
                int userId = (int) XposedHelpers.callMethod(floatHandleInfo, "getUserId");
                int taskId = XposedHelpers.getIntField(floatHandleInfo, "taskId");
                removeSingleApp(pkgName, userId, taskId, floatHandleInfo, cl);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " clear app error: " + t.getMessage());
            }
        }
        sDockApps.clear();
    }

    // 横竖屏变化：watcher 轮询屏幕宽高变化 → 拆除旧 dock + 重建一份新的
    private void onDockOrientationChanged(boolean nowLandscape) {
        if (!sDockShowing || nowLandscape == sDockLandscape) return;
        final Object fhv = sCurrentFloatHandleView;
        final Object info = sDockInfo;
        final ClassLoader cl = sClassLoader;
        if (fhv == null || info == null || cl == null) return;
        XposedBridge.log(TAG + " dock orientation changed, rebuild landscape=" + nowLandscape);
        LivelyHook.invalidateSnapshot(info); // 旧截图是旧方向，重建时重新抓
        removeAppMenu();
        FrameLayout oldContainer = sDockContainer;
        sDockContainer = null;
        sDockPanel = null;
        sDockScrollView = null;
        sDockCardList = null;
        sDockShowing = false;
        sDockClosing = false;
        if (oldContainer != null) {
            try {
                WindowManager wm = (WindowManager) oldContainer.getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeViewImmediate(oldContainer);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " remove dock on rotate failed: " + t.getMessage());
            }
        }
        removeDockMask();
        // 延迟重建，等系统旋转过渡结束
        if (sHandleHandler == null) {
            XposedBridge.log(TAG + " rebuild skipped: ui handler missing");
            return;
        }
        sHandleHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    showFloatDock(fhv, info, cl);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " rebuild dock failed: " + t.getMessage());
                }
            }
        }, 350);
    }

    /**
     * Ignores calls during a slide-out and always closes the menu. With no dock window it goes
     * straight to finishRemoveDock, which also shows the handles. Otherwise it cancels any running
     * slide-in and slides the panel out by its width, or its layout width if not yet measured,
     * toward its own edge.
     */
    private void removeFloatDock() {
        if (sDockClosing) return; // 动画进行中，忽略重复触发
        removeAppMenu();  // 同时关菜单，避免它滞留在屏上
        if (sDockContainer == null) { finishRemoveDock(); return; }
        sDockClosing = true;
        final View panel = (sDockPanel != null) ? sDockPanel
                : (sDockContainer.getChildCount() > 0 ? sDockContainer.getChildAt(0) : null);
        if (panel == null) { finishRemoveDock(); return; }
        int w = panel.getWidth();
        if (w <= 0) w = (panel.getLayoutParams() != null) ? panel.getLayoutParams().width : 0;
        // 侧边感知滑出
        int endTranslate = (sDockSide == 1) ? w : -w;
        panel.animate().cancel();
        panel.animate()
                .translationX(endTranslate)
                .setDuration(DOCK_ANIM_MS)
                .setInterpolator(DOCK_INTERPOLATOR)
                .withEndAction(new Runnable() {
                    @Override public void run() { finishRemoveDock(); }
                })
                .start();
    }

    /**
     * Releases the snapshot before removing the windows, then resets every dock field and the
     * watch flag. Only after that does it show the handles at full alpha, so a click during that
     * step finds no dock and opens a fresh one.
     */
    private void finishRemoveDock() {
        // 移除窗口前释放快照
        try { LivelyHook.releaseSnapshot(sDockInfo); } catch (Throwable ignored) {}
        if (sDockContainer != null) {
            try {
                WindowManager wm = (WindowManager) sDockContainer.getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(sDockContainer);
            } catch (Throwable ignored) {}
            sDockContainer = null;
        }
        removeDockMask();
        sDockPanel = null;
        sDockScrollView = null;
        sDockCardList = null;
        sDockShowing = false;
        sDockClosing = false;
        sOrientationWatch = false;
        // restore float handles
        if (sClassLoader != null) hideAllFloatHandles(sClassLoader, 1f);
    }

    /**
     * The full-screen mask window, kept separately from the dock container so both teardown paths
     * can remove it.
     */
    private static View sDockMask = null;

    /**
     * Clears the field before removing, so repeated teardown calls do nothing.
     */
    private static void removeDockMask() {
        View m = sDockMask;
        sDockMask = null;
        if (m == null) return;
        try {
            WindowManager wm = (WindowManager) m.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(m);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " remove dock mask failed: " + t.getMessage());
        }
    }

    /**
     * Alpha exactly 0 hides the handles and any other value shows them. It acts on the stored
     * handle view, the controller's float manager and the handle's mode, and on show it also
     * restores rounded corners.
     */
    private void hideAllFloatHandles(ClassLoader cl, float alpha) {
        final boolean hide = (alpha == 0f);
        // 1) 当前把手视图：设置 forceHidden 与透明度
        applyHandleAlpha(sCurrentFloatHandleView, hide);

        // 2) 通过 FloatManager 隐藏/显示把手窗口
        Object controller = null;
        try {
            Class<?> fhcClass = XposedHelpers.findClass("com.android.server.wm.FloatHandleController", cl);
            controller = XposedHelpers.callStaticMethod(fhcClass, "getInstance");
            Object fm = XposedHelpers.getObjectField(controller, "mFloatManager");
            if (fm != null) {
                if (hide) {
                    XposedHelpers.callMethod(fm, "hideFloatHandleView");
                    XposedBridge.log(TAG + " hideAllFloatHandles: hideFloatHandleView");
                } else {
                    Object fmView = XposedHelpers.callMethod(fm, "getView");
                    applyHandleAlpha(fmView, false);
                    XposedHelpers.callMethod(fm, "showFloatHandleView");
                    XposedBridge.log(TAG + " hideAllFloatHandles: showFloatHandleView");
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hideAllFloatHandles error: " + t.getMessage());
        }

        // 3) 切换把手模式：隐藏用 1，显示用 4
        switchHandleMode(sCurrentFloatHandleView, hide ? 1 : 4);
        if (!hide) {
            // 显示时恢复圆角，并在动画时长后再恢复一次
            final Object fc = controller;
            // Corners are restored twice: once now, and again after DOCK_ANIM_MS. The second pass
            // reapplies them after the mode-switch animation has finished.
            restoreHandleCorners(sCurrentFloatHandleView, fc);
            if (sCurrentFloatHandleView instanceof View) {
                ((View) sCurrentFloatHandleView).postDelayed(new Runnable() {
                    @Override public void run() {
                        restoreHandleCorners(sCurrentFloatHandleView, fc);
                    }
                }, DOCK_ANIM_MS);
            }
        }
    }

    // 在视图线程上设置 forceHidden 和透明度；post 失败时直接执行
    private void applyHandleAlpha(final Object handleView, final boolean hide) {
        if (!(handleView instanceof View)) return;
        final View v = (View) handleView;
        Runnable r = new Runnable() {
            @Override public void run() {
                try { XposedHelpers.callMethod(v, "setForceHidden", hide); } catch (Throwable ignored) {}
                v.setAlpha(hide ? 0f : 1f);
            }
        };
        if (!v.post(r)) r.run();
    }

    // 恢复把手的圆角与阴影，并刷新把手、容器及子视图的 outline
    private void restoreHandleCorners(final Object handleView, final Object controller) {
        if (!(handleView instanceof View)) return;
        final View v = (View) handleView;
        v.post(new Runnable() {
            @Override public void run() {
                try {
                    IBinder token = v.getWindowToken();
                    if (token != null && controller != null) {
                        XposedHelpers.callMethod(controller, "resetFloatHandleViewCornersAndShadow", token);
                    }
                } catch (Throwable ignored) {}
                restoreOutline(v);
                try {
                    Object cont = XposedHelpers.getObjectField(v, "mFloatHandleViewContainer");
                    if (cont instanceof View) restoreOutline((View) cont);
                } catch (Throwable ignored) {}
                if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) restoreOutline(g.getChildAt(i));
                }
            }
        });
    }

    // 打开 outline 裁剪并刷新 outline
    private void restoreOutline(View v) {
        if (v == null) return;
        v.setClipToOutline(true);
        v.invalidateOutline();
    }

    // 设置 forceHidden，再反射调用 startSwitchModeAnimation(fromMode, toMode, ...) 切换把手模式
    private void switchHandleMode(final Object handleView, final int toMode) {
        if (handleView == null) return;
        try { XposedHelpers.callMethod(handleView, "setForceHidden", toMode == 1); } catch (Throwable ignored) {}
        int fromMode = 4;
        try { fromMode = XposedHelpers.getIntField(handleView, "mCurrentMode"); } catch (Throwable ignored) {}
        Class<?> cls = handleView.getClass();
        while (cls != null && cls != Object.class) {
            for (Method m : cls.getDeclaredMethods()) {
                if (!"startSwitchModeAnimation".equals(m.getName())) continue;
                Class<?>[] ps = m.getParameterTypes();
                if (ps.length < 2 || ps[0] != int.class || ps[1] != int.class) continue;
                try {
                    m.setAccessible(true);
                    if (ps.length == 2) {
                        m.invoke(handleView, fromMode, toMode);
                    } else { // 其余参数留空
                        Object[] args = new Object[ps.length];
                        args[0] = fromMode; args[1] = toMode;
                        m.invoke(handleView, args);
                    }
                    return;
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " startSwitchModeAnimation " + t.getMessage());
                }
            }
            cls = cls.getSuperclass();
        }
    }

    /**
     * Converts dp with the display density and truncates: 20 dp at density 2.75 gives 55 px, and
     * 44 dp at 3 gives 132.
     */
    private int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics());
    }
}
