/*
 * Keeps the activities of tasks that sit in the system's floating list running when the system
 * would hide, stop or pause them, by hooking window-manager, activity, power, display, audio and
 * broadcast code in the system server through Xposed. install resolves the framework classes and
 * registers every hook; most hooks ask shouldKeep or isFloating whether the task is in the
 * floating list, and shouldKeep also records the ActivityRecord in sTracked and queues its package
 * for the deviceidle power-save whitelist. The tracked records are reused by the rotation and
 * unlock rechecks, the screen-off broadcast filter and the per-uid answers for interactive, idle,
 * display and keyguard state. Volatile uptime deadlines and a pause-bypass flag let one hook
 * change what another allows, and a 60-second sweep drops whitelist entries once packages leave
 * the floating list or the switch is off. Pauses of kept records are replaced by a posted fake
 * activityPaused, except when the app's category is game.
 */
package io.github.cynetor.freewindow;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;


import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 浮标任务保活：拦截隐藏/停止/暂停，游戏不做假暂停
 */
final class FloatKeepAliveHook {

    /**
     * Prefix on every log line written through XposedBridge.log here, so all keep-alive messages
     * can be filtered together.
     */
    private static final String TAG = "[灵动垠OS-keepalive]";
    /**
     * Preference key of the master switch; keepAliveEnabled reads it from freewindow_prefs with a
     * default of true, so a missing key means keep-alive is on.
     */
    static final String KEY_KEEP_ALIVE = "keep_alive_floating";

    // ====== 系统服务内部类 ======
    private static final String CONTROLLER_CLASS = "com.android.server.wm.FloatHandleController";
    /**
     * Framework classes are resolved by name at install time; when a ROM lacks one, findClassSafe
     * logs it and only the hooks that need that class are skipped, while the other guards still go
     * in.
     */
    private static final String FLEXIBLE_CONTROLLER_CLASS = "com.android.server.wm.FlexibleTaskController";
    private static final String WMS_CLASS = "com.android.server.wm.WindowManagerService";
    private static final String DCS_CLASS = "com.android.server.wm.OplusFlexibleDCSManager"; // 只用于 startMinimize 打 LIVELY 标记
    private static final String RECORD_CLASS = "com.android.server.wm.ActivityRecord";
    private static final String TASK_CLASS = "com.android.server.wm.Task";
    private static final String TASK_FRAGMENT_CLASS = "com.android.server.wm.TaskFragment";
    private static final String BROADCAST_CONTROLLER_CLASS = "com.android.server.am.BroadcastController";
    /**
     * The two BinderService classes are binder entry points of the display and power services, so
     * inside their methods Binder.getCallingUid gives the uid of the querying app, which
     * keptFloatTaskOfUid matches against tracked records.
     */
    private static final String DISPLAY_BINDER_CLASS = "com.android.server.display.DisplayManagerService$BinderService";
    private static final String POWER_BINDER_CLASS = "com.android.server.power.PowerManagerService$BinderService";
    private static final String HARDENING_ENFORCER_CLASS = "com.android.server.audio.HardeningEnforcer";
    /**
     * Compared with ApplicationInfo.category in isGameRecord; only this value makes
     * schedulePauseActivity pass through without a fake pause.
     */
    private static final int CATEGORY_GAME = android.content.pm.ApplicationInfo.CATEGORY_GAME;
    // ActivityRecord 类，install 时解析
    private static Class<?> sRecordClass;

    /**
     * Main-looper handler for delayed work (sweep scheduling, rotation and unlock rechecks, ending
     * the pause bypass); it stays null until install reaches it, and each user checks for null
     * first.
     */
    private static Handler sHandler;
    /**
     * Kept so engineOfPackage can find android.app.AppGlobals through the same loader the hooks
     * were installed with.
     */
    private static ClassLoader sClassLoader;
    /**
     * Reflective handles filled by resolveController; while either is null, isFloating answers
     * false for every task, which disables every guard that depends on the floating list.
     */
    private static Method sGetInstance;
    private static Method sIsInFloatingList;

    /**
     * Enum constant names compared in the setState hook; matching by name() means the hook needs
     * no reference to the framework's state enum class.
     */
    private static final Set<String> STOP_STATES = new HashSet<>();
    static {
        STOP_STATES.add("STOPPING");
        STOP_STATES.add("STOPPED");
    }

    // startMinimize 时写到 Task ext 上的 LIVELY 系列 flag
    private static final String[] LIVELY_FLAGS = new String[] {
            "setLively",
            "setSceenOffPlay",
            "setIgnoreHiddenFlag",
            "setMaintainTaskState",
            "setSkipMoveTaskToBack",
            "dontPauseAfterQActivityIfNeed",
    };

    // 配置缓存：避免每次 hook 触发都读 prefs，仅短 TTL 刷新（秒切感知约 2s）
    private static final long CONFIG_TTL_MS = 2000L;
    /**
     * Starts 4000 ms in the past so the first keepAliveEnabled call always reloads: uptimeMillis
     * is never negative, so now minus -4000 is at least 4000, above the 2000 ms TTL.
     */
    private static volatile long sConfigReadAt = -4000L;
    /**
     * Last value read from preferences; when a read throws, the previous value (initially true)
     * stays in use.
     */
    private static volatile boolean sEnabled = true;

    private FloatKeepAliveHook() {}

    /**
     * Must run with the system server's class loader before any hooked method fires; without
     * ActivityRecord nothing at all is hooked, because the record hooks and the pause skip both
     * use sRecordClass.
     */
    static void install(ClassLoader classLoader) {
        try {
            sRecordClass = XposedHelpers.findClass(RECORD_CLASS, classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " ActivityRecord unavailable: " + t.getMessage());
            return;
        }
        // Built on the main looper so delayed rechecks and sweep scheduling run there rather than
        // on whichever thread fired the hook.
        sHandler = new Handler(Looper.getMainLooper());
        sClassLoader = classLoader; // engineOfPackage 查 AppGlobals 用
        // Resolved before any hook is registered so isFloating can answer from the first hooked
        // call instead of returning false.
        resolveController(classLoader);
        installRecordHooks();
        // The install steps are independent: a step whose class or method is missing only logs,
        // and the remaining guards are still installed.
        boolean paused = installPauseSkip(classLoader);
        installRotationGuard(classLoader);
        installKeyguardGuard(classLoader);
        installFullScreenResetGuard(classLoader);
        installAdjustOptionsGuard(classLoader);
        installFloatEjectGuard(classLoader);
        installAudioFocusGuard(classLoader);
        installAwakeGuard(classLoader);
        installScreenOffGuard(classLoader);
        installDisplayStateGuard(classLoader);
        installKeyguardLockGuard(classLoader);
        boolean marksInstalled = installLivelyMarks(classLoader);
        // An initial sweep on the exemption executor; it runs the same path as the periodic
        // recheck, pruning dead tracked records and removing whitelist entries that are no longer
        // kept.
        sExemptExec.execute(new Runnable() { public void run() { sweepExemptions(); } });
        // One summary line reports whether pause skipping, the floating-list lookup and the LIVELY
        // marks were hooked.
        XposedBridge.log(TAG + " installed (pauseSkip=" + paused
                + ", floatingController=" + (sIsInFloatingList != null ? "ok" : "missing")
                + ", livelyMarks=" + marksInstalled + ")");
    }

    // ────────────────────────────────────────────────────────────────────────
    // startMinimize 时写 LIVELY 系列 flag
    // ────────────────────────────────────────────────────────────────────────
    /** 给 OplusFlexibleDCSManager.startMinimize 打 hook，写入 LIVELY 系列 flag。 */
    private static boolean installLivelyMarks(ClassLoader classLoader) {
        // Returns false when the DCS manager class is missing, which install reports as
        // livelyMarks=false.
        Class<?> dcs = findClassSafe(classLoader, DCS_CLASS);
        if (dcs == null) return false;
        // Writing the flags both before and after startMinimize means the task carries them while
        // the call runs and again once it returns, even if the call changes them.
        return hookAllSafe(dcs, "startMinimize", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                // taskArg may return null here, in which case markTaskLively does nothing.
                markTaskLively(taskArg(p));
            }
            @Override protected void afterHookedMethod(MethodHookParam p) {
                markTaskLively(taskArg(p));
            }
        });
    }

    /** 对 Task 的 ext wrapper 写 LIVELY 系列 flag。 */
    private static void markTaskLively(Object task) {
        if (task == null) return;
        // The setters are called on the ext object, which may be the task itself when neither
        // getExtImpl path works.
        Object ext = extOf(task);
        // callQuietly swallows failures, so a ROM missing any one setter still gets the others;
        // each flag in LIVELY_FLAGS is set to true.
        for (String flag : LIVELY_FLAGS) callQuietly(ext, flag, true);
        // insensible=1，清除时写回 0
        callQuietly(ext, "setInsensibleFlag", 1);
    }

    /** 清除LIVELY系列 flag */
    static void clearTaskLively(Object task) {
        // Reverses markTaskLively with the same setters: every LIVELY flag false and the
        // insensible flag 0; a null task is ignored.
        if (task == null) return;
        Object ext = extOf(task);
        for (String flag : LIVELY_FLAGS) callQuietly(ext, flag, false);
        callQuietly(ext, "setInsensibleFlag", 0);
    }

    /** Task -> ext wrapper：getWrapper().getExtImpl()，失败回退 getExtImpl()，再不行用自身。 */
    private static Object extOf(Object task) {
        Object wrapper;
        Object ext;
        try {
            // Any exception from getWrapper or from getExtImpl on the wrapper, including a null
            // wrapper, falls back to task.getExtImpl() and, if that also throws, to the task
            // object itself.
            wrapper = XposedHelpers.callMethod(task, "getWrapper");
            ext = XposedHelpers.callMethod(wrapper, "getExtImpl");
        } catch (Throwable t) {
            try { ext = XposedHelpers.callMethod(task, "getExtImpl"); }
            catch (Throwable t2) { ext = task; }
        }
        return ext;
    }

    /** 从 hook 参数里取 Task：优先按类名精确匹配，退到第二个参数。 */
    private static Object taskArg(XC_MethodHook.MethodHookParam param) {
        // Scans the arguments for an object whose runtime class name is exactly the Task class
        // name; a subclass would not match and falls through to args[1], whatever its type.
        Object[] args = param.args;
        if (args == null) return null;
        for (Object arg : args) {
            if (arg != null && TASK_CLASS.equals(arg.getClass().getName())) return arg;
        }
        // With fewer than two arguments and no exact Task match the result is null.
        return args.length > 1 ? args[1] : null;
    }

    // ────────────────────────────────────────────────────────────────────────
    // 游戏识别：nativeLibraryDir 里的引擎特征 so + 顶层 Activity 类名前缀。
    // ────────────────────────────────────────────────────────────────────────
    private static final String[] SO_UNREAL = {"libUE4.so", "libUE5.so"};
    /**
     * Exact library file names looked for in nativeLibraryDir; engineFromLib tests each file
     * against the four sets in the order they are declared.
     */
    private static final String[] SO_UNITY = {"libunity.so"};
    private static final String[] SO_COCOS = {"libcocos2dcpp.so", "libcocos2djs.so", "libcocos.so"};
    private static final String[] SO_EJOY  = {"libejoysdk_bundle_vm.so", "libejoysdk_inside_vm.so"};
    private static final String[] GAME_ACTIVITY_PREFIXES = {
            "com.epicgames.ue4.", "com.ejoy2dx.", "com.unity3d.player.", "org.cocos2dx."};
    /** Intent 目标包是否游戏（识别出引擎）。 */
    static boolean isGamePackage(Intent intent) {
        // Needs an explicit component: an intent without one gives false, as does a package whose
        // engine resolves to none.
        if (intent == null) return false;
        ComponentName cn = intent.getComponent();
        if (cn == null) return false;
        // The component's class name doubles as the top-activity name for the class-prefix
        // fallback when no engine library is found.
        String engine = engineOfPackage(cn.getPackageName(), cn.getClassName());
        return !"none".equals(engine);
    }
    /**
     * Package name to engine tag, shared by engineOfPackage and probeGame; none is stored as well,
     * so a non-game is not probed again from the cache.
     */
    private static final ConcurrentHashMap<String, String> sEngineCache = new ConcurrentHashMap<String, String>();
    /** pkg -> 游戏引擎名(ue/unity/cocos/ejoy/engine)；非游戏 "none"。 */
    private static String engineOfPackage(String pkg, String topClass) {
        // A cached entry wins even when topClass differs from the one used by the call that stored
        // it.
        String cached = sEngineCache.get(pkg);
        if (cached != null) return cached;
        String engine = "none";
        boolean definitive = false;
        try {
            // Reaches the package manager through AppGlobals.getInitialApplication by reflection;
            // any failure, for example an unknown package, leaves engine at none and moves on to
            // the class-name check.
            Class<?> appGlobals = XposedHelpers.findClass("android.app.AppGlobals", sClassLoader);
            Object application = XposedHelpers.callStaticMethod(appGlobals, "getInitialApplication");
            if (application != null) {
                Object pm = XposedHelpers.callMethod(application, "getPackageManager");
                // Flags 0 requests only the basic ApplicationInfo, which already carries
                // nativeLibraryDir.
                Object info = XposedHelpers.callMethod(pm, "getApplicationInfo", pkg, 0);
                Object nativeLibDir = readField(info, "nativeLibraryDir");
                if (nativeLibDir instanceof String) {
                    engine = engineFromLib((String) nativeLibDir);
                    definitive = true;
                }
            }
        } catch (Throwable ignored) {}
        // Reaching this line with none always ends with definitive true, so every lookup is
        // cached; a package with no engine library and no matching class prefix is cached as none.
        if ("none".equals(engine)) { engine = engineFromClass(topClass); definitive = true; }
        if (definitive) sEngineCache.put(pkg, engine);
        return engine;
    }
    /** 反射调方法，忽略异常。 */
    private static void callQuietly(Object target, String method, Object... args) {
        // Reflection helper for optional setters: a null target or a missing or throwing method is
        // silently ignored, so callers cannot tell whether anything ran.
        if (target == null) return;
        try { XposedHelpers.callMethod(target, method, args); } catch (Throwable ignored) {}
    }


    // ────────────────────────────────────────────────────────────────────────
    // ActivityRecord hooks
    // ────────────────────────────────────────────────────────────────────────

    private static boolean installRecordHooks() {
        // True when at least one of the six hookAllSafe calls below hooked something.
        boolean any = false;

        // makeInvisible：只记录，不拦
        any |= hookAllSafe(sRecordClass, "makeInvisible", new XC_MethodHook() {
            // Only observes: the call is never cancelled, and one log line is written per kept
            // task, though shouldKeep still registers the record and requests the exemption.
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // Only void overloads are handled; the same return-type test guards the
                    // setState, addToStopping and schedulePauseTimeout hooks.
                    if (((Method) param.method).getReturnType() != void.class) {
                        return;
                    }
                    if (!shouldKeep(param.thisObject)) {
                        return;
                    }
                    logSkip(param.thisObject, "invisible");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " makeInvisible hook error: " + t.getMessage());
                }
            }
        });
        //拒绝抬成可见
        any |= hookAllSafe(sRecordClass, "setVisibleRequested", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // Overloads without a leading Boolean argument pass through untouched.
                    if (param.args.length < 1) return;
                    Object arg = param.args[0];
                    if (!(arg instanceof Boolean)) return;
                    boolean visible = (Boolean) arg;
                    if (!shouldKeep(param.thisObject)) return;
                    if (visible) {
                        // sUserFloatOpenAt is set to now plus 2000 ms when moveTaskToFront is let
                        // through; e.g. a tap at uptime 10000 sets 12000, so a raise at 11500 is
                        // allowed and one at 12500 is turned into false.
                        if (SystemClock.uptimeMillis() < sUserFloatOpenAt) {
                           logOnce("useropen_" + taskIdOf(param.thisObject),
                                    "task" + taskIdOf(param.thisObject) + " 用户从浮标打开，放行可见");
                            return;
                        }
                        // Rewriting the argument instead of cancelling lets the original method
                        // run its normal false path for a task that must stay hidden.
                        param.args[0] = Boolean.FALSE;
                        logOnce("deny_raised_" + taskIdOf(param.thisObject),
                                "task" + taskIdOf(param.thisObject) + " 拒绝抬成可见（浮标保持）");
                    } else {
                        // A request to hide is left unchanged; only the log notes that the task is
                        // kept.
                        logSkip(param.thisObject, "visible_requested_false");
                    }
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " setVisibleRequested hook error: " + t.getMessage());
                }
            }
        });
        // 只拦 setVisibility(true)
        any |= hookAllSafe(sRecordClass, "setVisibility", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // Only the single-argument overload with a true value is rewritten; false
                    // always passes.
                    if (param.args.length != 1) return;
                    Object arg = param.args[0];
                    if (!(arg instanceof Boolean) || !(Boolean) arg) return;
                    if (!shouldKeep(param.thisObject)) return;
                    // Uses the same user-open window as setVisibleRequested, so both hooks agree
                    // on when the task may become visible.
                    if (SystemClock.uptimeMillis() < sUserFloatOpenAt) return; // 用户打开，放行
                    param.args[0] = Boolean.FALSE;
                    logOnce("deny_visibility_" + taskIdOf(param.thisObject),
                            "task" + taskIdOf(param.thisObject) + " 拒绝提交可见性（浮标保持）");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " setVisibility hook error: " + t.getMessage());
                }
            }
        });
        // 不进入 STOPPING/STOPPED
        any |= hookAllSafe(sRecordClass, "setState", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    String state;
                    // Non-enum first arguments are ignored, so overloads that pass the state
                    // differently are left alone.
                    Object arg = param.args.length > 0 ? param.args[0] : null;
                    if (arg instanceof Enum<?>) {
                        state = ((Enum<?>) arg).name();
                    } else {
                        return;
                    }
                    if (((Method) param.method).getReturnType() != void.class) {
                        return;
                    }
                    if (!shouldKeep(param.thisObject)) {
                        return;
                    }
                    // Cancels the transition entirely: setResult(null) on a void method skips the
                    // original body, so the record stays in its current state instead of moving to
                    // STOPPING or STOPPED.
                    if (STOP_STATES.contains(state)) {
                        logSkip(param.thisObject, "state_" + state);
                        param.setResult(null);
                        return;
                    }
                    // 浮标内起新页面后的短窗内（且不在用户打开窗口内）不进 RESUMED，焦点留原处。
                    if ("RESUMED".equals(state)
                            && SystemClock.uptimeMillis() < sSuppressFloatEjectAt
                            && SystemClock.uptimeMillis() >= sUserFloatOpenAt) {
                        // Worked window: a same-package launch at uptime 5000 sets
                        // sSuppressFloatEjectAt to 7500; with no user open pending, a RESUMED at
                        // 6000 is dropped, while one at 8000, or one inside a user-open window,
                        // proceeds.
                        int curTid = taskIdOf(param.thisObject);
                        logOnce("skip_resume_" + curTid,
                                "task" + curTid + " 换集新页面不进 RESUMED（保持 started，焦点不动）");
                        param.setResult(null);
                    }
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " setState hook error: " + t.getMessage());
                }
            }
        });
        // 不加入 stopping 列表
        any |= hookAllSafe(sRecordClass, "addToStopping", new XC_MethodHook() {
            // Cancels the void call for kept records, so this method never adds them to the
            // stopping list.
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    if (((Method) param.method).getReturnType() != void.class) {
                        return;
                    }
                    if (!shouldKeep(param.thisObject)) {
                        return;
                    }
                    logSkip(param.thisObject, "add_to_stopping");
                    param.setResult(null);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " addToStopping hook error: " + t.getMessage());
                }
            }
        });
        // 假暂停后的短窗内不排 pause 超时
        any |= hookAllSafe(sRecordClass, "schedulePauseTimeout", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // Checks run from cheapest to costliest: no-argument overload, then the bypass
                    // flag, then shouldKeep, which also has side effects.
                    if (param.args.length != 0) {
                        return;
                    }
                    // sPauseBypassActive is true for 2000 ms after a fake activityPaused has run
                    // in scheduleFakePause; outside that span pause timeouts are scheduled
                    // normally.
                    if (!sPauseBypassActive) {
                        return;
                    }
                    if (!shouldKeep(param.thisObject)) {
                        return;
                    }
                    if (((Method) param.method).getReturnType() != void.class) {
                        return;
                    }
                    param.setResult(null);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " schedulePauseTimeout hook error: " + t.getMessage());
                }
            }
        });
        return any;
    }

    // 浮标 record 跟踪与 deviceidle 豁免
    private static final long EXEMPT_SWEEP_MS = 60_000L;
    /**
     * taskId to a weak reference of the last kept ActivityRecord seen for it; weak so tracking
     * never holds a record in memory, and collected entries are dropped by the sweep or skipped by
     * readers.
     */
    private static final ConcurrentHashMap<Integer, WeakReference<Object>> sTracked = new ConcurrentHashMap<Integer, WeakReference<Object>>();
    /**
     * Packages this code has put on the power-save whitelist, mapped to the user id read from the
     * record (0 when unreadable); the sweep removes exactly the keys not found in its keep set.
     */
    private static final ConcurrentHashMap<String, Integer> sExempted = new ConcurrentHashMap<String, Integer>();
    /**
     * At most one delayed sweep is pending: set by compareAndSet when posting and cleared when the
     * delayed runnable fires.
     */
    private static final AtomicBoolean sSweepScheduled = new AtomicBoolean(false);
    /**
     * A single worker thread, so game probing, whitelist additions and sweeps run one at a time in
     * submission order.
     */
    private static final ExecutorService sExemptExec = Executors.newSingleThreadExecutor();

    /** 浮标应用加入 deviceidle 省电白名单（每包一次），并安排回扫。 */
    private static void exemptFloat(Object record) {
        // Requires a non-empty String packageName on the record; otherwise nothing is added or
        // scheduled.
        Object pkgObj = readField(record, "packageName");
        if (!(pkgObj instanceof String)) return;
        final String pkg = (String) pkgObj;
        if (pkg.isEmpty()) return;
        Object userIdObj = readField(record, "mUserId");
        int userId = userIdObj instanceof Integer ? (Integer) userIdObj : 0;
        // putIfAbsent makes the whitelist call once per package; a later record of the same
        // package only keeps the sweep alive. The entry is written before the binder call, so a
        // failed addition is not retried while the entry remains.
        if (sExempted.putIfAbsent(pkg, userId) != null) {
            scheduleExemptSweep();
            return;
        }
        // 先读出轻量字段，游戏探测放到线程池里
        Object info = readField(record, "info");
        Object ai = readField(info, "applicationInfo");
        Object topObj = readField(info, "name");
        final String topClassName = topObj instanceof String ? (String) topObj : null;
        Object libDirObj = readField(ai, "nativeLibraryDir");
        final String libDirName = libDirObj instanceof String ? (String) libDirObj : null;
        Object cat = readField(ai, "category");
        final int categoryValue = cat instanceof Integer ? (Integer) cat : 0;
        // Listing the library directory touches the file system, so it runs on the executor
        // instead of on the thread that fired the hook.
        sExemptExec.execute(new Runnable() { public void run() {
            // probeGame only logs; the whitelist call below runs whatever it concludes.
            probeGame(pkg, topClassName, libDirName, categoryValue);
            try {
                boolean ok = deviceIdleCall("addPowerSaveWhitelistApp", pkg);
                XposedBridge.log(TAG + (ok ? " exempt " : " exempt failed ") + pkg);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " exempt error " + pkg + ": " + t.getMessage());
            }
        }});
        // Scheduled after the addition is queued, so the package is checked again within 60
        // seconds.
        scheduleExemptSweep();
    }


    private static void scheduleExemptSweep() {
        // Only the caller that flips false to true posts; concurrent callers return at once.
        if (!sSweepScheduled.compareAndSet(false, true)) return;
        Handler h = sHandler;
        // Without a handler the flag is reset so a later call, once install has created the
        // handler, can still post.
        if (h == null) { sSweepScheduled.set(false); return; }
        h.postDelayed(new Runnable() { public void run() {
            // Clearing the flag before queueing the sweep lets the sweep's own call to
            // scheduleExemptSweep post the next round.
            sSweepScheduled.set(false);
            sExemptExec.execute(new Runnable() { public void run() { sweepExemptions(); } });
        }}, EXEMPT_SWEEP_MS);
    }

    // 游戏判定（只打日志）
    private static void probeGame(String pkg, String topClassName, String libDirName, int category) {
        // Cache first; a miss tries the library directory and then the class prefix, the same
        // order as engineOfPackage.
        String engine = sEngineCache.get(pkg);
        if (engine == null) {
            engine = engineFromLib(libDirName);
            if ("none".equals(engine)) engine = engineFromClass(topClassName);
            // Only answers backed by a known library directory are stored; with a null directory
            // the answer came from the class name alone and is recomputed next time.
            if (libDirName != null) sEngineCache.put(pkg, engine); // lib 目录未知不缓存，留待重试
        }
        // The log line ends in APP or GAME; the category is printed for comparison but does not
        // decide, unlike in isGameRecord.
        XposedBridge.log(TAG + " probe " + pkg + " top=" + (topClassName == null ? "-" : topClassName)
                + " cat=" + category + " engine=" + engine + " => "
                + ("none".equals(engine) ? "APP" : "GAME"));
    }
    /** 扫 nativeLibraryDir 里的特征 so 判引擎（ue/unity/cocos/ejoy）。 */
    private static String engineFromLib(String nativeLibDir) {
        // A null or empty path, a missing directory or a listing error all give a null array and
        // therefore none.
        String[] files = null;
        try { files = (nativeLibDir == null || nativeLibDir.isEmpty()) ? null : new File(nativeLibDir).list(); }
        catch (Throwable ignored) {}
        if (files == null) return "none";
        // The first file in listing order that matches any set decides; File.list promises no
        // order, so an app shipping libraries of two engines may report either.
        for (String f : files) {
            if (contains(SO_UNREAL, f)) return "ue";
            if (contains(SO_UNITY, f)) return "unity";
            if (contains(SO_COCOS, f)) return "cocos";
            if (contains(SO_EJOY, f))  return "ejoy";
        }
        return "none";
    }
    /** 顶层 Activity 类名前缀兜底。 */
    private static String engineFromClass(String cls) {
        // Fallback by the top activity's class name prefix: a name under one of the four listed
        // prefixes gets that prefix's tag; null or any other name gives none.
        if (cls == null) return "none";
        if (cls.startsWith("com.epicgames.ue4.")) return "ue";
        if (cls.startsWith("com.ejoy2dx."))      return "ejoy";
        if (cls.startsWith("com.unity3d.player.")) return "unity";
        if (cls.startsWith("org.cocos2dx."))    return "cocos";
        for (String p : GAME_ACTIVITY_PREFIXES) if (cls.startsWith(p)) return "engine";
        return "none";
    }
    /**
     * Exact, case-sensitive match against one signature list; a null file name never matches.
     */
    private static boolean contains(String[] arr, String s) {
        if (s == null) return false;
        for (String a : arr) if (a.equals(s)) return true;
        return false;
    }

    /** 60秒跟随浮标活跃情况，关闭浮标后要退出deviceidle白名单 */
    private static void sweepExemptions() {
        // First pass drops entries whose record was collected; remove(key, ref) only removes when
        // the map still holds that same reference, so a newer record put by shouldKeep meanwhile
        // survives.
        for (Map.Entry<Integer, WeakReference<Object>> e : sTracked.entrySet()) {
            WeakReference<Object> ref = e.getValue();
            if (ref == null || ref.get() == null) sTracked.remove(e.getKey(), ref);
        }
        HashSet<String> keep = new HashSet<String>();
        // With keep-alive switched off the keep set stays empty, so every exempted package is
        // taken off the whitelist in this pass.
        if (keepAliveEnabled()) {
            for (Map.Entry<Integer, WeakReference<Object>> e : sTracked.entrySet()) {
                WeakReference<Object> ref = e.getValue();
                Object record = ref == null ? null : ref.get();
                if (record == null) continue;
                // A live record counts only if its task is still in the floating list; a package
                // kept by any one task stays exempt.
                if (!isFloating(e.getKey())) continue;
                Object pkg = readField(record, "packageName");
                if (pkg instanceof String) keep.add((String) pkg);
            }
        }
        // Iterates a copy of the keys so entries can be removed in the loop; each removal happens
        // before the binder call, so a failing removal is not retried.
        for (String pkg : new ArrayList<String>(sExempted.keySet())) {
            if (keep.contains(pkg)) continue;
            sExempted.remove(pkg);
            try {
                boolean ok = deviceIdleCall("removePowerSaveWhitelistApp", pkg);
                XposedBridge.log(TAG + (ok ? " exempt off " : " exempt off failed ") + pkg);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " exempt off error " + pkg + ": " + t.getMessage());
            }
        }
        // Rounds repeat every 60 seconds while any package remains exempt; once the set is empty,
        // sweeps stop until exemptFloat schedules again.
        if (!sExempted.isEmpty()) scheduleExemptSweep(); // 还有豁免包 → 继续 60 秒回扫
    }

    /**
     * Finds the deviceidle binder through ServiceManager and IDeviceIdleController.Stub by
     * reflection with a null loader, which XposedHelpers treats as the boot class loader; false
     * when the service or interface is unavailable or anything throws, true only when the named
     * method returned normally.
     */
    private static boolean deviceIdleCall(String methodName, String pkg) {
        try {
            Class<?> sm = XposedHelpers.findClass("android.os.ServiceManager", null);
            Object binder = XposedHelpers.callStaticMethod(sm, "getService", "deviceidle");
            if (!(binder instanceof IBinder)) return false;
            Class<?> stub = XposedHelpers.findClass("android.os.IDeviceIdleController$Stub", null);
            Object svc = XposedHelpers.callStaticMethod(stub, "asInterface", binder);
            if (svc == null) return false;
            // Callers pass addPowerSaveWhitelistApp or removePowerSaveWhitelistApp with a package
            // name.
            XposedHelpers.callMethod(svc, methodName, pkg);
            return true;
        } catch (Throwable t) {
            XposedBridge.log(TAG + " deviceidle " + methodName + " failed: " + t.getMessage());
            return false;
        }
    }


    // ────────────────────────────────────────────────────────────────────────
    // Pause skip
    // ────────────────────────────────────────────────────────────────────────

    /** 假 activityPaused 之后 2s 内为 true，期间不排 pause 超时。 */
    private static volatile boolean sPauseBypassActive = false;
    // 浮标内起新页面后的抑制截止时间，以及用户从浮标打开的放行截止时间
    private static volatile long sSuppressFloatEjectAt = 0;
    /**
     * Both are uptimeMillis deadlines, 0 meaning already expired: sSuppressFloatEjectAt is set to
     * now+2500 by the same-package launch detector, sUserFloatOpenAt to now+2000 by an allowed
     * moveTaskToFront; volatile because hooks on different threads read them.
     */
    private static volatile long sUserFloatOpenAt = 0;

    /**
     * Returns false when TaskFragment is missing or schedulePauseActivity cannot be hooked.
     */
    private static boolean installPauseSkip(ClassLoader classLoader) {
        Class<?> taskFragmentClass;
        try {
            taskFragmentClass = XposedHelpers.findClass(TASK_FRAGMENT_CLASS, classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " TaskFragment unavailable: " + t.getMessage());
            return false;
        }
        return hookAllSafe(taskFragmentClass, "schedulePauseActivity", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // The record to pause must be the first argument and an ActivityRecord; other
                    // overloads pass through.
                    if (param.args.length == 0 || !sRecordClass.isInstance(param.args[0])) {
                        return;
                    }
                    Object record = param.args[0];
                    if (!shouldKeep(record)) {
                        return;
                    }
                    // Games, judged by category alone, are paused normally; the engine detection
                    // is not consulted here.
                    if (isGameRecord(record)) {
                        logSkip(record, "pause_passthrough_game");
                        return;
                    }
                    // When the fake activityPaused cannot be prepared the real pause runs, so a
                    // missing token or controller never leaves the pause unanswered.
                    if (!scheduleFakePause(record)) {
                        return;
                    }
                    logSkip(record, "pause");
                    // mPausingActivity is set before cancelling so the posted activityPaused finds
                    // this record as the one being paused.
                    markPausing(param.thisObject, record);
                    param.setResult(null);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " schedulePauseActivity hook error: " + t.getMessage());
                }
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────────
    // 旋转保护
    // ────────────────────────────────────────────────────────────────────────

    private static final AtomicBoolean sRotationGuard = new AtomicBoolean(false);
    /**
     * Delays after a rotation ends at which tracked tasks are hidden again; a rotation ending at t
     * gets rechecks at t+0.8, 2, 4 and 8 seconds, the last also clearing the guard.
     */
    private static final long[] ROTATION_CHECK_DELAYS_MS = {800L, 2000L, 4000L, 8000L};

    /** 横竖屏切换期间压制系统对浮标的反操作。 */
    private static void installRotationGuard(ClassLoader classLoader) {
        Class<?> flexible = findClassSafe(classLoader, FLEXIBLE_CONTROLLER_CLASS);
        if (flexible != null) {
            // args[1] and args[2] are read as the old and new configuration; only a change of
            // windowConfiguration.mRotation counts, so other configuration changes pass untouched.
            boolean hooked = hookAllSafe(flexible, "onGlobalConfigurationChanged", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (param.args.length < 3) return;
                        if (!isRotationChange(param.args[1], param.args[2])) return;
                        // The per-call object extra carries the decision to afterHookedMethod, so
                        // only calls that began a rotation schedule its end.
                        param.setObjectExtra("fw_rotated", Boolean.TRUE);
                        beginRotation();
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " rotation config hook error: " + t.getMessage());
                    }
                }
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        if (!Boolean.TRUE.equals(param.getObjectExtra("fw_rotated"))) return;
                        scheduleRotationEnd();
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " rotation config after error: " + t.getMessage());
                    }
                }
            });
            if (!hooked) {
                XposedBridge.log(TAG + " rotation config hook missing (ok on some ROMs)");
            }
        }
        Class<?> floatCtrl = findClassSafe(classLoader, CONTROLLER_CLASS);
        if (floatCtrl != null) {
            // A second rotation trigger: the controller's no-argument transition callback, handled
            // the same way before and after the call.
            hookAllSafe(floatCtrl, "onDisplayRotationTransitionStarting", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (param.args.length != 0) return;
                        beginRotation();
                    } catch (Throwable ignored) {}
                }
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        if (param.args.length == 0) scheduleRotationEnd();
                    } catch (Throwable ignored) {}
                }
            });
        }
    }
    /** 旋转开始：开保护 + 立即重藏一次。 */
    private static void beginRotation() {
        // compareAndSet collapses overlapping starts: while the guard is set, another start
        // neither rehides nor logs.
        if (!sRotationGuard.compareAndSet(false, true)) return;
        rehideTracked("rotation");
        XposedBridge.log(TAG + " rotation guard on");
    }
    /** 旋转结束：延迟几次复查，最后一次撤保护。 */
    private static void scheduleRotationEnd() {
        // Without a handler nothing is scheduled and the guard flag keeps its value.
        final Handler h = sHandler;
        if (h == null) return;
        // One runnable per delay, each capturing whether it is the last; only the last clears the
        // guard.
        for (int i = 0; i < ROTATION_CHECK_DELAYS_MS.length; i++) {
            final boolean last = (i == ROTATION_CHECK_DELAYS_MS.length - 1);
            h.postDelayed(new Runnable() { @Override public void run() {
                try {
                    rehideTracked("rotation_recheck");
                    if (last) sRotationGuard.set(false);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " rotation recheck error: " + t.getMessage());
                }
            }}, ROTATION_CHECK_DELAYS_MS[i]);
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 解锁保护：解锁后复查，把浮标可见性压回去。
    // ────────────────────────────────────────────────────────────────────────

    private static final AtomicBoolean sUnlockGuard = new AtomicBoolean(false);
    /**
     * Recheck delays after unlock, at 800, 1600 and 2600 ms; the last one clears the unlock guard.
     */
    private static final long[] UNLOCK_CHECK_DELAYS_MS = {800L, 1600L, 2600L};

    /** 解锁（notifyKeyguardStateChanged 第二参数为 false）时复查重藏；锁屏不拦。 */
    private static void installKeyguardGuard(ClassLoader classLoader) {
        Class<?> flexible = findClassSafe(classLoader, FLEXIBLE_CONTROLLER_CLASS);
        if (flexible == null) return;
        boolean hooked = hookAllSafe(flexible, "notifyKeyguardStateChanged", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // The second argument is read as the keyguard-showing flag; true means
                    // locking, which this guard leaves alone.
                    if (param.args.length < 2) return;
                    Object showing = param.args[1];
                    if (!(showing instanceof Boolean)) return;
                    if ((Boolean) showing) return; // 锁屏开启不拦
                    param.setObjectExtra("fw_unlocking", Boolean.TRUE);
                    beginUnlockGuard();
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " keyguard hook error: " + t.getMessage());
                }
            }
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    // Only calls marked in beforeHookedMethod schedule the rechecks.
                    if (!Boolean.TRUE.equals(param.getObjectExtra("fw_unlocking"))) return;
                    scheduleUnlockGuardEnd();
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " keyguard after error: " + t.getMessage());
                }
            }
        });
        if (!hooked) {
            XposedBridge.log(TAG + " keyguard state hook missing");
        }
    }
    /** 解锁开始：开保护 + 立即重藏一次。 */
    private static void beginUnlockGuard() {
        // As in beginRotation, a second unlock while the guard is set does nothing at start.
        if (!sUnlockGuard.compareAndSet(false, true)) return;
        rehideTracked("unlock");
        XposedBridge.log(TAG + " unlock guard on");
    }
    /** 解锁结束：延迟几次复查，最后一次撤保护。 */
    private static void scheduleUnlockGuardEnd() {
        final Handler h = sHandler;
        // Here a missing handler clears the guard, so the next unlock can rehide again.
        if (h == null) {
            sUnlockGuard.set(false);
            return;
        }
        for (int i = 0; i < UNLOCK_CHECK_DELAYS_MS.length; i++) {
            final boolean last = (i == UNLOCK_CHECK_DELAYS_MS.length - 1);
            h.postDelayed(new Runnable() { @Override public void run() {
                try {
                    rehideTracked("unlock_recheck");
                    if (last) sUnlockGuard.set(false);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " unlock recheck error: " + t.getMessage());
                }
            }}, UNLOCK_CHECK_DELAYS_MS[i]);
        }
    }
    /** 把所有跟踪中且仍浮动的 record 可见性压回 false。 */
    private static void rehideTracked(String reason) {
        // Shared by the rotation and unlock guards; only live records whose task still floats and
        // whose mVisibleRequested is currently true are touched.
        for (Map.Entry<Integer, WeakReference<Object>> e : sTracked.entrySet()) {
            WeakReference<Object> ref = e.getValue();
            Object record = ref == null ? null : ref.get();
            if (record == null) continue;
            if (!isFloating(e.getKey())) continue;
            try {
                if (!Boolean.TRUE.equals(readField(record, "mVisibleRequested"))) continue;
                // callNoArg first looks for setVisibleRequested(Boolean); when the method takes a
                // primitive boolean that lookup fails and the name-based fallback invokes it with
                // Boolean.FALSE unboxed. The call also passes through this class's own
                // setVisibleRequested hook, which leaves false unchanged.
                Object recheck = callNoArg(record, "setVisibleRequested", Boolean.FALSE);
                // Logged once per task and reason only when the invoked method returns
                // Boolean.TRUE; a void method yields null and logs nothing.
                if (Boolean.TRUE.equals(recheck)) {
                    logOnce("rehide_" + e.getKey() + "_" + reason,
                                    "task" + e.getKey() + " rehide (" + reason + ")");
                }
            } catch (Throwable t) {
                XposedBridge.log(TAG + " rehide error: " + t.getMessage());
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 锁屏/息屏时跳过全屏重置
    // ────────────────────────────────────────────────────────────────────────

    /** 锁屏或息屏时跳过对浮标任务的 resetFlexibleTaskToFullScreen。 */
    private static void installFullScreenResetGuard(ClassLoader classLoader) {
        Class<?> flexible = findClassSafe(classLoader, FLEXIBLE_CONTROLLER_CLASS);
        if (flexible == null) return;
        hookAllSafe(flexible, "resetFlexibleTaskToFullScreen", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // Handles only the two-argument form whose first argument is non-null and
                    // whose second is an Integer.
                    if (param.args.length != 2) return;
                    if (param.args[0] == null || !(param.args[1] instanceof Integer)) return;
                    int taskId = taskIdOfObject(param.args[0]);
                    // A task counts when it is in the floating list or still tracked with a live
                    // record.
                    if (!isKeptFloat(taskId)) return;
                    // When the device is neither locked nor screen-off the reset runs as usual.
                    if (!isLockedOrOff(param.thisObject)) return;
                    logOnce("skip_fullscreen_" + taskId, "task" + taskId + " skip fullscreen reset");
                    param.setResult(null);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " fullscreen reset hook error: " + t.getMessage());
                }
            }
        });
    }
    /** task 是否在浮窗跟踪里或FW浮窗列表里。 */
    private static boolean isKeptFloat(int taskId) {
        // Non-positive ids, including the -1 from taskIdOfObject, are never kept.
        if (taskId <= 0) return false;
        if (isFloating(taskId)) return true;
        WeakReference<Object> ref = sTracked.get(taskId);
        return ref != null && ref.get() != null;
    }
    /** 锁屏或息屏为真。 */
    private static boolean isLockedOrOff(Object flexibleTaskController) {
        // Reads the controller's keyguard field first; if that is not true, asks its flexible
        // window manager service via isScreenOff, and any missing object or method gives false.
        if (Boolean.TRUE.equals(readField(flexibleTaskController, "mIsKeyGuardShowing"))) return true;
        Object fwms = readField(flexibleTaskController, "mFlexibleWindowManagerService");
        return Boolean.TRUE.equals(callNoArg(fwms, "isScreenOff"));
    }

    // ────────────────────────────────────────────────────────────────────────
    // 浮标内起新页面
    // ────────────────────────────────────────────────────────────────────────

    /** 同包在浮标内起新页面时，开一个短窗抑制摘浮标。 */
    private static void installAdjustOptionsGuard(ClassLoader classLoader) {
        Class<?> flexible = findClassSafe(classLoader, FLEXIBLE_CONTROLLER_CLASS);
        if (flexible == null) return;
        // An after hook: it reads the arguments and the computed result but never changes that
        // result.
        boolean hooked = hookAllSafe(flexible, "isAllowedToAdjustOptions", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (!keepAliveEnabled()) return;
                    if (param.args.length < 4) return;
                    // Only the int-returning variant with at least four arguments is inspected;
                    // args[1] is taken as the current record and args[2] as the one being
                    // launched.
                    if (((Method) param.method).getReturnType() != int.class) return;
                    Object record = param.args[2];
                    Object currentRecord = param.args[1];
                    if (record == null || currentRecord == null) return;
                    Object task = readField(currentRecord, "task");
                    // The task is read from field task, falling back to mTask when that is null or
                    // absent.
                    if (task == null) task = readField(currentRecord, "mTask");
                    int currentTaskId = taskIdOfObject(task);
                    if (currentTaskId <= 0 || !isFloating(currentTaskId)) return;
                    Object currentPkg = readField(currentRecord, "packageName");
                    Object launchedPkg = readField(record, "packageName");
                    if (!(currentPkg instanceof String) || !(launchedPkg instanceof String)) return;
                    // Only a launch from the floating task into its own package opens the window;
                    // another package's activity is left to normal handling.
                    if (!currentPkg.equals(launchedPkg)) return;
                    // Opens a 2500 ms window, e.g. from uptime 20000 until 22500, during which
                    // moveTaskToFront is cancelled for floating tasks and RESUMED is skipped for
                    // kept records.
                    sSuppressFloatEjectAt = SystemClock.uptimeMillis() + 2500L;
                    logOnce("floatjump_" + currentTaskId, "task" + currentTaskId
                            + " 浮标内起新页面（" + launchedPkg + "）"
                            + "，reason=" + param.getResult() + " 不摘浮标");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " isAllowedToAdjustOptions hook error: " + t.getMessage());
                }
            }
        });
        if (!hooked) {
            XposedBridge.log(TAG + " isAllowedToAdjustOptions not hooked");
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 浮标移出保护
    // ────────────────────────────────────────────────────────────────────────


    /** 窗口内起了新界面不退出浮标。 */
    private static boolean installFloatEjectGuard(ClassLoader classLoader) {
        Class<?> floatCtrl = findClassSafe(classLoader, CONTROLLER_CLASS);
        if (floatCtrl == null) return false;
        // Only the two-argument form whose second argument is the task is handled; tasks outside
        // the floating list pass.
        boolean hooked = hookAllSafe(floatCtrl, "moveTaskToFront", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    if (param.args.length != 2) return;
                    Object task = param.args[1];
                    if (task == null) return;
                    int taskId = taskIdOfObject(task);
                    if (taskId <= 0 || !isFloating(taskId)) return;
                    // Inside the same-package launch window the call is cancelled so the task
                    // stays in the floating list; outside it the call proceeds and opens the
                    // user-open window.
                    if (SystemClock.uptimeMillis() < sSuppressFloatEjectAt) {
                        param.setResult(null); // 跳过：不摘浮标
                        logOnce("eject_" + taskId, "task" + taskId + " 起新页面时不移出浮标（保留浮标，不弹窗）");
                        return;
                    }
                    // 正常放行时记下用户从浮标打开的时间窗
                    sUserFloatOpenAt = SystemClock.uptimeMillis() + 2000L;
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " moveTaskToFront hook error: " + t.getMessage());
                }
            }
        });
        if (!hooked) {
            XposedBridge.log(TAG + " FloatHandleController.moveTaskToFront missing");
        }
        return hooked;
    }


    // ────────────────────────────────────────────────────────────────────────
    // 音频焦点
    // ────────────────────────────────────────────────────────────────────────

    /** 浮标应用请求音频焦点时不拦（blockFocusMethod 返回 false）。 */
    private static void installAudioFocusGuard(ClassLoader classLoader) {
        Class<?> enforcer = findClassSafe(classLoader, HARDENING_ENFORCER_CLASS);
        if (enforcer == null) return;
        hookAllSafe(enforcer, "blockFocusMethod", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    if (!keepAliveEnabled()) return;
                    // args[0] is taken as the requesting uid; when it belongs to a live tracked
                    // record whose task floats, the method is forced to return false.
                    if (param.args.length == 0) return;
                    Object uidArg = param.args[0];
                    if (!(uidArg instanceof Integer)) return;
                    int taskId = keptFloatTaskOfUid((Integer) uidArg);
                    if (taskId <= 0) return;
                    // The boolean return-type test comes after the uid lookup and keeps a Boolean
                    // result off other overloads.
                    if (((Method) param.method).getReturnType() != boolean.class) return;
                    logOnce("focus_" + taskId, "task" + taskId + " audio focus allowed");
                    param.setResult(Boolean.FALSE);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " audio focus hook error: " + t.getMessage());
                }
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────────
    // 伪装清醒
    // ────────────────────────────────────────────────────────────────────────

    /** 浮标应用查询时报告亮屏交互、非 deviceidle。 */
    private static void installAwakeGuard(ClassLoader classLoader) {
        // Three no-argument boolean queries are answered for floating apps: interactive true,
        // device idle false, light device idle false.
        Class<?> pm = findClassSafe(classLoader, POWER_BINDER_CLASS);
        if (pm == null) return;
        hookAwakeAnswer(pm, "isInteractive", Boolean.TRUE);
        hookAwakeAnswer(pm, "isDeviceIdleMode", Boolean.FALSE);
        hookAwakeAnswer(pm, "isLightDeviceIdleMode", Boolean.FALSE);
    }

    /** 给无参 boolean 电源 API 打 hook，浮标持有者调用时伪装返回。 */
    private static void hookAwakeAnswer(Class<?> pm, final String name, final Boolean answer) {
        // Each answer is decided per call from the binder caller's uid; callers without a floating
        // tracked task get the real value.
        hookAllSafe(pm, name, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    if (!keepAliveEnabled()) return;
                    if (param.args.length != 0) return;
                    if (((Method) param.method).getReturnType() != boolean.class) return;
                    int taskId = keptFloatTaskOfUid(Binder.getCallingUid());
                    if (taskId <= 0) return;
                    // Logged once per method and task, e.g. key awake_isInteractive_42.
                    logOnce("awake_" + name + "_" + taskId,
                            "task" + taskId + " " + name + " -> " + answer);
                    param.setResult(answer);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " " + name + " hook error: " + t.getMessage());
                }
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────────
    // 息屏广播
    // ────────────────────────────────────────────────────────────────────────

    /**
     * SCREEN_OFF 广播发送前把浮标包名合并进 excludedPackages，浮标应用收不到息屏广播。
     */
    private static void installScreenOffGuard(ClassLoader classLoader) {
        Class<?> bc = findClassSafe(classLoader, BROADCAST_CONTROLLER_CLASS);
        if (bc == null) return;
        boolean installed = false;
        // Scans declared overloads of broadcastIntentLocked with at least 20 parameters and hooks
        // the first one that has a third String[] parameter and hooks without error.
        for (final Method method : bc.getDeclaredMethods()) {
            if (!"broadcastIntentLocked".equals(method.getName())
                    || method.getParameterCount() < 20) continue;
            final int excludedIdx = excludedPackagesIndex(method);
            if (excludedIdx < 0) continue;
            try {
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        try {
                            if (!keepAliveEnabled()) return;
                            Intent intent = null;
                            // The first Intent argument is taken as the broadcast; any action
                            // other than SCREEN_OFF is untouched.
                            for (Object arg : param.args) {
                                if (arg instanceof Intent) { intent = (Intent) arg; break; }
                            }
                            if (intent == null) return;
                            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
                            ArrayList<String> floats = keptFloatPackages();
                            if (floats.isEmpty()) return;
                            ArrayList<String> merged = new ArrayList<String>();
                            // Merging keeps the caller's excluded packages first, skipping nulls
                            // and duplicates, then appends the floating packages; e.g. existing
                            // [a] with floats [b, a] becomes [a, b].
                            Object current = param.args[excludedIdx];
                            if (current instanceof String[]) {
                                for (String p : (String[]) current) {
                                    if (p != null && !merged.contains(p)) merged.add(p);
                                }
                            }
                            for (String p : floats) if (!merged.contains(p)) merged.add(p);
                            // A new array replaces the argument, so the caller's array object
                            // itself is not written to.
                            param.args[excludedIdx] = merged.toArray(new String[0]);
                            // The key contains the merged list, so each distinct combination is
                            // logged once.
                            logOnce("screenoff_" + merged, "screen off skipped for " + floats);
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " screen-off hook error: " + t.getMessage());
                        }
                    }
                });
                installed = true;
                break;
            } catch (Throwable t) {
                XposedBridge.log(TAG + " screen-off hook failed: " + t.getMessage());
            }
        }
        if (!installed) {
            XposedBridge.log(TAG + " BroadcastController.broadcastIntentLocked not hooked");
        }
    }
    /** 广播方法里第 3 个 String[]（excludedPackages）下标。 */
    private static int excludedPackagesIndex(Method method) {
        // Counts String[] parameters and returns the index of the third; e.g. types (Intent,
        // String[], int, String[], String[]) give 4. Fewer than three gives -1 and that overload
        // is skipped.
        int seen = 0;
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String[].class && ++seen == 3) return i;
        }
        return -1;
    }
    /** 仍在浮标里的跟踪包名列表（合并息屏排除用）。 */
    private static ArrayList<String> keptFloatPackages() {
        // Distinct package names of live tracked records whose task is still floating, in map
        // iteration order.
        ArrayList<String> result = new ArrayList<String>(2);
        for (Map.Entry<Integer, WeakReference<Object>> e : sTracked.entrySet()) {
            WeakReference<Object> ref = e.getValue();
            Object record = ref == null ? null : ref.get();
            if (record == null || !isFloating(e.getKey())) continue;
            Object pkg = readField(record, "packageName");
            if (pkg instanceof String && !result.contains((String) pkg)) result.add((String) pkg);
        }
        return result;
    }

    /** 浮标应用查 DisplayInfo 时把 state 报成 STATE_ON。 */
    private static void installDisplayStateGuard(ClassLoader classLoader) {
        Class<?> dm = findClassSafe(classLoader, DISPLAY_BINDER_CLASS);
        if (dm == null) return;
        boolean installed = hookAllSafe(dm, "getDisplayInfo", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (!keepAliveEnabled()) return;
                    // Only the single-argument getDisplayInfo is handled, and the caller's uid
                    // must own a floating tracked task.
                    if (param.args.length != 1) return;
                    int taskId = keptFloatTaskOfUid(Binder.getCallingUid());
                    if (taskId <= 0) return;
                    Object info = param.getResult();
                    if (info == null) return;
                    Object stateObj = readField(info, "state");
                    if (!(stateObj instanceof Integer)) return;
                    int state = (Integer) stateObj;
                    // A display already on is returned as is; any other state becomes STATE_ON on
                    // a copy.
                    if (state == Display.STATE_ON) return; // 已亮无须改
                    // If no copy can be made the real info is returned unchanged rather than
                    // editing the object the service produced.
                    Object copy = copyDisplayInfo(info);
                    if (copy == null) return;
                    setIntField(copy, "state", Display.STATE_ON);
                    param.setResult(copy);
                    logOnce("display_" + taskId, "task" + taskId + " display state " + state + " -> ON");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " display state hook error: " + t.getMessage());
                }
            }
        });
        if (!installed) {
            XposedBridge.log(TAG + " getDisplayInfo not hooked");
        }
    }
    /** 经拷贝构造器克隆一份 DisplayInfo，供改 state 后返回（不改系统真值）。 */
    private static Object copyDisplayInfo(Object info) {
        try {
            // Uses the runtime class's copy constructor (one taking its own type), so the copy has
            // the same runtime type; any reflection failure gives null.
            Constructor<?> ctor = info.getClass().getDeclaredConstructor(info.getClass());
            ctor.setAccessible(true);
            return ctor.newInstance(info);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 锁屏状态
    // ────────────────────────────────────────────────────────────────────────

    /** 浮标应用查询 WMS.isKeyguardLocked 时报告未锁屏。 */
    private static void installKeyguardLockGuard(ClassLoader classLoader) {
        Class<?> wms = findClassSafe(classLoader, WMS_CLASS);
        if (wms == null) return;
        boolean installed = hookAllSafe(wms, "isKeyguardLocked", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (!keepAliveEnabled()) return;
                    if (param.args.length != 0) return;
                    // Only a true answer is rewritten; a false answer needs no change.
                    if (!Boolean.TRUE.equals(param.getResult())) return;
                    int taskId = keptFloatTaskOfUid(Binder.getCallingUid());
                    if (taskId <= 0) return;
                    param.setResult(Boolean.FALSE);
                    logOnce("keyguard_" + taskId, "task" + taskId + " keyguard reported unlocked");
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " keyguard lock hook error: " + t.getMessage());
                }
            }
        });
        if (!installed) {
            XposedBridge.log(TAG + " WMS.isKeyguardLocked not hooked");
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 假暂停 / 反射
    // ────────────────────────────────────────────────────────────────────────

    private static final String[] TOKEN_FIELDS = {
            "token", "mToken", "mClientToken", "activityToken", "mActivityToken", "mAppToken",
    };

    /** 把 fragment.mPausingActivity 设为该 record，配合假 activityPaused。 */
    private static void markPausing(Object fragment, Object record) {
        // Walks up from the fragment's runtime class until a class declares mPausingActivity, sets
        // it and stops; if none does, nothing changes.
        if (fragment == null || record == null) return;
        for (Class<?> c = fragment.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mPausingActivity");
                f.setAccessible(true);
                f.set(fragment, record);
                return;
            } catch (Throwable ignored) {
            }
        }
    }
    /** 不走真 pause，往 ATMS 主线程 post activityPaused(token)，让系统当作已暂停继续下一步。 */
    private static boolean scheduleFakePause(Object record) {
        // Every prerequisite is read before anything is posted: the service, its activity client
        // controller, its handler mH, a binder token and a declared activityPaused(IBinder); any
        // missing piece returns false and the real pause proceeds.
        if (record == null) return false;
        Object atmService = readField(record, "mAtmService");
        if (atmService == null) return false;
        Object controller = readField(atmService, "mActivityClientController");
        if (controller == null) return false;
        Object mH = readField(atmService, "mH");
        if (!(mH instanceof Handler)) return false;
        IBinder token = findToken(record);
        if (token == null) return false;
        final Method finalMethod;
        try {
            Method m = controller.getClass().getDeclaredMethod("activityPaused", IBinder.class);
            m.setAccessible(true);
            finalMethod = m;
        } catch (Throwable t) {
            return false;
        }
        ((Handler) mH).post(new Runnable() { @Override public void run() {
            try {
                finalMethod.invoke(controller, token);
                // The bypass flag is set only after a successful invoke and cleared 2000 ms later;
                // overlapping fake pauses each post their own clear, so the earliest clear ends
                // the bypass.
                sPauseBypassActive = true;
                Handler h = sHandler;
                if (h != null) h.postDelayed(new Runnable() {
                    @Override public void run() { sPauseBypassActive = false; }
                }, 2000L);
            } catch (Throwable t) {
                XposedBridge.log(TAG + " fake pause failed: " + t.getMessage());
            }
        }});
        // True means the runnable was posted, not that activityPaused succeeded; a failure inside
        // it is only logged.
        return true;
    }

    private static IBinder findToken(Object record) {
        // Fields are tried in TOKEN_FIELDS order and the first IBinder value wins; a field holding
        // a non-binder is skipped.
        for (String f : TOKEN_FIELDS) {
            Object v = readField(record, f);
            if (v instanceof IBinder) return (IBinder) v;
        }
        return null;
    }

    /** 解析 FloatHandleController.getInstance / isInFloatingList 反射句柄。 */
    private static void resolveController(ClassLoader classLoader) {
        // Both handles are resolved together; if either lookup fails both are cleared, so
        // isFloating never sees a half-resolved pair.
        try {
            Class<?> ctrl = XposedHelpers.findClass(CONTROLLER_CLASS, classLoader);
            sGetInstance = ctrl.getDeclaredMethod("getInstance");
            sGetInstance.setAccessible(true);
            // isInFloatingList is looked up with a primitive int parameter.
            sIsInFloatingList = ctrl.getDeclaredMethod("isInFloatingList", int.class);
            sIsInFloatingList.setAccessible(true);
        } catch (Throwable t) {
            sGetInstance = null;
            sIsInFloatingList = null;
            XposedBridge.log(TAG + " FloatHandleController unavailable: " + t.getMessage());
        }
    }


    // ────────────────────────────────────────────────────────────────────────
    // 判定与工具
    // ────────────────────────────────────────────────────────────────────────

    /** record 所在任务是否在浮标里且需要保活；命中时登记跟踪并申请豁免。 */
    private static boolean shouldKeep(Object record) {
        // A kept record needs all of: non-null, the switch on, finishing not true,
        // MirageWindowHook.isHangUp false for its task, and the task in the floating list.
        if (record == null) return false;
        if (!keepAliveEnabled()) return false;
        try {
            if (Boolean.TRUE.equals(readField(record, "finishing"))) return false;
            int taskId = taskIdOf(record);
            if (MirageWindowHook.isHangUp(taskId)) return false;
            if (!isFloating(taskId)) return false;
            WeakReference<Object> ref = sTracked.get(taskId);
            // A new weak reference replaces the entry only when the task now shows a different
            // record object or the old one was collected, so repeated hooks for the same record
            // allocate nothing.
            if (ref == null || ref.get() != record) {
                sTracked.put(taskId, new WeakReference<Object>(record));
            }
            // Every positive answer also passes through exemptFloat, which deduplicates by package
            // and keeps the sweep scheduled.
            exemptFloat(record); // 加入 deviceidle 白名单
            return true;
        } catch (Throwable t) {
            // Any reflection error counts as not kept, so the hooked system method runs unchanged.
            return false;
        }
    }

    /** 应用 category 为游戏时不做假暂停。 */
    private static boolean isGameRecord(Object record) {
        // Decided only from ApplicationInfo.category; a missing info, applicationInfo or
        // non-Integer category means not a game.
        Object info = readField(record, "info");
        if (info == null) {
            return false;
        }
        Object ai = readField(info, "applicationInfo");
        if (ai == null) {
            return false;
        }
        Object cat = readField(ai, "category");
        return cat instanceof Integer && (Integer) cat == CATEGORY_GAME;
    }

    /** uid 对应的浮标任务 id，没有返回 -1。 */
    private static int keptFloatTaskOfUid(final int uid) {
        // Uids of 0 or below never match. Returns the first live floating entry whose
        // record.getUid() equals uid; with several tasks of one uid, the id returned depends on
        // map iteration order.
        if (uid <= 0) return -1;
        for (final Map.Entry<Integer, WeakReference<Object>> e : sTracked.entrySet()) {
            WeakReference<Object> ref = e.getValue();
            final Object record = ref == null ? null : ref.get();
            if (record == null) {
                continue;
            }
            if (!isFloating(e.getKey())) {
                continue;
            }
            Object curUid = callNoArg(record, "getUid");
            if (curUid instanceof Integer && (Integer) curUid == uid) {
                return e.getKey();
            }
        }
        return -1;
    }

    /**
     * Compares windowConfiguration.mRotation of the two configurations; any missing piece or
     * non-Integer value means no rotation, e.g. 0 to 1 is a rotation and 1 to 1 is not.
     */
    private static boolean isRotationChange(Object oldConfig, Object newConfig) {
        if (oldConfig == null || newConfig == null) {
            return false;
        }
        Object oldWc = readField(oldConfig, "windowConfiguration");
        Object newWc = readField(newConfig, "windowConfiguration");
        if (oldWc == null || newWc == null) {
            return false;
        }
        Object oldRot = readField(oldWc, "mRotation");
        Object newRot = readField(newWc, "mRotation");
        if (!(oldRot instanceof Integer) || !(newRot instanceof Integer)) {
            return false;
        }
        return ((Integer) oldRot).intValue() != ((Integer) newRot).intValue();
    }
    /** 该 task 是否在浮动列表中。 */
    private static boolean isFloating(int taskId) {
        // Resolves the controller singleton on every call through getInstance, then asks
        // isInFloatingList; non-positive ids, missing handles, a null controller or any exception
        // all give false. The handles are copied to locals so one pair serves the whole call.
        if (taskId <= 0) return false;
        Method getInstance = sGetInstance;
        Method testInFloatingList = sIsInFloatingList;
        if (getInstance == null || testInFloatingList == null) return false;
        try {
            Object controller = getInstance.invoke(null);
            if (controller == null) return false;
            Object result = testInFloatingList.invoke(controller, taskId);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            return false;
        }
    }

    /** FW 总开关；短 TTL 缓存，避免每次 hook 触发都读 prefs。 */
    private static boolean keepAliveEnabled() {
        // Within 2000 ms of the last read the cached value is returned, e.g. reads at 5000 and
        // 6500 share one load and 7100 reloads. The stamp is updated before reading, so a failing
        // read is not retried until the TTL passes.
        long now = SystemClock.uptimeMillis();
        if (now - sConfigReadAt < CONFIG_TTL_MS) return sEnabled;
        sConfigReadAt = now;
        try {
            // Reads the module's own freewindow_prefs file through XSharedPreferences, reloading
            // so a change made in the app is seen within one TTL.
            XSharedPreferences prefs = new XSharedPreferences(BuildConfig.APPLICATION_ID, "freewindow_prefs");
            prefs.reload();
            sEnabled = prefs.getBoolean(KEY_KEEP_ALIVE, true);
        } catch (Throwable ignored) {}
        return sEnabled;
    }

    /**
     * Sentinel compared by identity to mark calls that pass no argument; it is never handed to a
     * reflected method.
     */
    private static final Object NO_ARG = new Object();

    private static Object callNoArg(Object receiver, String name) {
        return callNoArg(receiver, name, NO_ARG);
    }

    /**
     * Returns null for a null receiver, a missing method or a throwing method, which is also what
     * a void method or a real null result gives.
     */
    private static Object callNoArg(Object receiver, String name, Object arg) {
        if (receiver == null) {
            return null;
        }
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // The exact lookup uses the argument's runtime class, e.g. Boolean.class for
                // Boolean.FALSE, so a method declared with a primitive boolean is not found here
                // and is left to the loose match below.
                Method m = arg == NO_ARG ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, arg.getClass());
                m.setAccessible(true);
                return arg == NO_ARG ? m.invoke(receiver) : m.invoke(receiver, arg);
            } catch (Throwable ignored) {
            }
        }
        // 按参数类型找不到时，按名字宽松匹配单参方法
        if (arg != NO_ARG) {
            for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    // Any single-parameter method with that name is tried, subclass first;
                    // reflection unboxes or rejects the argument, and a rejection moves on to the
                    // next candidate.
                    if (name.equals(m.getName()) && m.getParameterCount() == 1) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(receiver, arg);
                        } catch (Throwable ignore) {}
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks superclasses for a declared field with this name, private ones included; a null
     * target, a missing field and a field holding null all return null.
     */
    private static Object readField(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Sets the first field with this name found from the runtime class upward; a non-int field
     * throws inside the try and the search continues, ending silently.
     */
    private static void setIntField(Object target, String name, int value) {
        if (target == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(target, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads task when it is non-null, otherwise mTask; taskIdOfObject then turns a missing object
     * into -1.
     */
    private static int taskIdOf(Object record) {
        Object task = readField(record, readField(record, "task") == null ? "mTask" : "task");
        return taskIdOfObject(task);
    }

    /**
     * mTaskId must be an Integer; a null task or missing field gives -1, which every caller treats
     * as not floating.
     */
    private static int taskIdOfObject(Object task) {
        Object id = readField(task, "mTaskId");
        return id instanceof Integer ? (Integer) id : -1;
    }

    /**
     * Keys are never removed, so each key logs once for the life of the process.
     */
    private static final ConcurrentHashMap<String, Boolean> sLoggedTasks = new ConcurrentHashMap<String, Boolean>();
    private static final ConcurrentHashMap<String, Boolean> sLogOnce = new ConcurrentHashMap<String, Boolean>();

    /**
     * The key is taskId/reason, e.g. 42/pause, so each kept task logs each kind of skip once.
     */
    private static void logSkip(Object record, String reason) {
        int taskId = taskIdOf(record);
        String key = taskId + "/" + reason;
        if (sLoggedTasks.putIfAbsent(key, Boolean.TRUE) == null) {
            XposedBridge.log(TAG + " keep task" + taskId + " (" + reason + ")");
        }
    }

    private static void logOnce(String key, String msg) {
        if (sLogOnce.putIfAbsent(key, Boolean.TRUE) == null) {
            XposedBridge.log(TAG + " " + msg);
        }
    }

    /** 批量 hook 某类的同名方法，容错。 */
    private static boolean hookAllSafe(Class<?> clazz, String methodName, XC_MethodHook callback) {
        // True when hookAllMethods hooked at least one method of that name declared in clazz; a
        // missing name or a hooking error is logged and gives false.
        try {
            if (XposedBridge.hookAllMethods(clazz, methodName, callback).size() > 0) {
                return true;
            }
            XposedBridge.log(TAG + " method not found: " + clazz.getName() + "." + methodName);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook " + methodName + " failed: " + t.getMessage());
        }
        return false;
    }

    /**
     * Returns null instead of throwing so each install step can skip itself when its class is
     * absent.
     */
    private static Class<?> findClassSafe(ClassLoader classLoader, String name) {
        try {
            return XposedHelpers.findClass(name, classLoader);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " class missing: " + name + " (" + t.getMessage() + ")");
            return null;
        }
    }
}
