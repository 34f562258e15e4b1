/*
 * Keeps selected game tasks running when the user minimizes them, by moving each one onto a
 * background-stream mirage display and keeping it resumed there. Xposed hooks on the host window
 * and display services feed a shared set of maps keyed by task id: the hung-up set, the
 * task-to-display map, minimize timestamps, keep-float deadlines and host-released displays. A
 * minimize creates the display on the main handler and then resumes the task. Other hooks block or
 * allow moveTaskToBack, keep the float handle, and release the display after a restore. Self-heal
 * hooks, a periodic reaper and a one-time orphan sweep drop state and displays whose tasks are
 * gone.
 */
package io.github.cynetor.freewindow;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MirageWindowHook {

    private static final String TAG = "[灵动坞OS-hangup]";
    private static final String TASK_CLASS = "com.android.server.wm.Task";
    private static final String MIRAGE_WMS_CLASS = "com.android.server.wm.OplusMirageWindowManagerService";
    private static final String MIRAGE_OPTIONS_CLASS = "com.oplus.miragewindow.OplusMirageOptions";
    private static final String MIRAGE_DISPLAY_CLASS = "com.android.server.display.OplusMirageDisplayManagerService";
    private static final String MIRAGE_KEEP_ALIVE_POLICY_CLASS = "com.android.server.wm.OplusMirageKeepAlivePolicy";
    private static final String MIRAGE_STATE_MONITOR_CLASS = "com.android.server.wm.OplusMirageWindowStateMonitor";
    private static final String FLEXIBLE_DCS_CLASS = "com.android.server.wm.OplusFlexibleDCSManager";
    private static final String FLEXIBLE_CONTROLLER_CLASS = "com.android.server.wm.FlexibleTaskController";
    private static final String FLOAT_CONTROLLER_CLASS = "com.android.server.wm.FloatHandleController";
    private static final String TASKINFO_UID = "TASKINFO_UID";
    private static final String KEY_MIRAGE_CAST_MODE = "mirage:castmode";
    /**
     * Written into the options bundle when the factory leaves the cast-mode key unset, and
     * compared against each display's cast mode by the orphan sweep.
     */
    private static final int CAST_MODE_BACKGROUND_STREAM = 4;
    /**
     * Length of the window after delayedRunUntilExitFlexibleMode during which moveTaskToBack is
     * let through even for hung-up tasks.
     */
    private static final long ALLOW_MOVE_BACK_MS = 2000;
    private static final long MIRAGE_START_DELAY_MS = 0;
    private static final long MIRAGE_RESUME_DELAY_MS = 0;
    /**
     * A second startMinimize for the same task within this many uptime milliseconds of the last
     * accepted one is ignored.
     */
    private static final long MINIMIZE_DEDUPE_MS = 3000;
    /**
     * How long after a minimize the float handle is kept for a task, even when it is not marked as
     * hung up.
     */
    private static final long KEEP_FLOAT_MS = 2800;
    private static final long REAP_INTERVAL_MS = 5000;
    /**
     * Delay before a restored task's mirage display is released, so the host can finish its own
     * restore first.
     */
    private static final long RESTORE_RELEASE_DELAY_MS = 1200;
    private static final long ORPHAN_SWEEP_DELAY_MS = 3000;

    /**
     * Set once by hook() before any hook is installed, and read by every reflective lookup
     * afterward.
     */
    private static ClassLoader sClassLoader;
    /**
     * Main-looper handler for all delayed work. Each scheduling path returns early while it is
     * null.
     */
    private static Handler sMain;
    /**
     * Uptime deadline in milliseconds. moveTaskToBack on a hung-up task passes while the current
     * uptime is at or below it.
     */
    private static volatile long sAllowMoveBackUntil;
    /**
     * Task id mapped to the Runnable the host passed to delayedRunUntilExitFlexibleMode, fired
     * from here once exitFlexibleTask completes.
     */
    private static final Map<Integer, Runnable> sDeferredStart = new ConcurrentHashMap<>();
    /**
     * Identity hash codes of deferred Runnables that have already been posted. This set lets
     * fireDeferredStart and the MirageMonitorRunnable hook run each one only once.
     */
    private static final Set<Integer> sRanStarts = ConcurrentHashMap.newKeySet();
    /**
     * Method names looked up on the task's ext object by keepTaskLively. Each name is invoked with
     * true, or the form that takes 1 or the task.
     */
    private static final String[] LIVELY_FLAGS = {
            "setLively",
            "setMaintainTaskState",
            "setSceenOffPlay",
            "setSkipMoveTaskToBack",
            "setIgnoreHiddenFlag",
            "setInsensibleFlag",
            "dontPauseAfterQActivityIfNeed"
    };

    /**
     * Ids of tasks that were minimized and accepted. moveTaskToBack is blocked for these, and the
     * float handle is kept.
     */
    private static final Set<Integer> sHangUpTasks = ConcurrentHashMap.newKeySet();
    /**
     * Task id mapped to its mirage display id. A task with an entry here is treated as already
     * hanging up, and the reaper polls while the map is non-empty.
     */
    private static final Map<Integer, Integer> sDisplays = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> sMinimizeAt = new ConcurrentHashMap<>();
    /**
     * Display ids recorded by the release hook. A delayed release that finds its id here skips its
     * own release call.
     */
    private static final Set<Integer> sReleasedDisplays = ConcurrentHashMap.newKeySet();
    /**
     * True while a reap is posted, so that attachDisplay and reapDeadTasks never queue more than
     * one.
     */
    private static volatile boolean sReapScheduled;
    /**
     * Task id mapped to the uptime until which its float handle must be kept.
     */
    private static final Map<Integer, Long> sKeepFloatUntil = new ConcurrentHashMap<>();

    private MirageWindowHook() {
    }

    /**
     * The class loader and handler are stored first because every installer and the sweep depend
     * on them. Each installer catches its own failure, so a missing host class disables only that
     * hook.
     */
    static void hook(ClassLoader classLoader) {
        sClassLoader = classLoader;
        sMain = new Handler(Looper.getMainLooper());
        hookMinimize();
        hookMoveTaskToBack();
        hookFlexibleExit();
        hookFlexibleExitDone();
        hookKeepFloatHandle();
        hookReleaseOnRestore();
        hookSelfHeal();
        hookRestoreFromPrimary();
        scheduleOrphanSweep();
    }

    /**
     * Posts a single sweep after ORPHAN_SWEEP_DELAY_MS. Nothing reschedules it.
     */
    private static void scheduleOrphanSweep() {
        if (sMain == null) {
            return;
        }
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                sweepOrphanDisplays();
            }
        }, ORPHAN_SWEEP_DELAY_MS);
    }

    // Releases background-stream mirage displays no live hung-up task owns.
    private static void sweepOrphanDisplays() {
        // Reaches the display manager through ActivityThread's system context, then checks every
        // display it lists. A display is released only when it is in background-stream mode and no
        // tracked live task maps to it.
        try {
            Object service = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass(MIRAGE_DISPLAY_CLASS, sClassLoader), "getInstance");
            if (service == null) {
                return;
            }
            Object activityThread = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityThread", sClassLoader),
                    "currentActivityThread");
            Object context = XposedHelpers.callMethod(activityThread, "getSystemContext");
            Object displayManager = XposedHelpers.callMethod(context, "getSystemService", "display");
            Object displays = XposedHelpers.callMethod(displayManager, "getDisplays");
            // getDisplays is expected to return an array. Any other result ends the sweep without
            // releasing anything.
            if (!(displays instanceof Object[])) {
                return;
            }
            int swept = 0;
            for (Object display : (Object[]) displays) {
                Object id = XposedHelpers.callMethod(display, "getDisplayId");
                if (!(id instanceof Integer)) {
                    continue;
                }
                int displayId = (Integer) id;
                Object mode = XposedHelpers.callMethod(service, "getMirageDisplayCastMode", displayId);
                // A display whose cast mode is not an Integer, or is any value other than
                // CAST_MODE_BACKGROUND_STREAM, is left alone.
                if (!(mode instanceof Integer) || (Integer) mode != CAST_MODE_BACKGROUND_STREAM) {
                    continue;
                }
                // A display mapped only to tasks that taskAlive reports as gone counts as orphaned
                // and is released.
                if (displayOfAnyTask(displayId)) {
                    continue;
                }
                XposedHelpers.callMethod(service, "releaseVirtualDisplayDevice", displayId);
                forgetDisplay(displayId);
                swept++;
            }
            if (swept > 0) {
                XposedBridge.log(TAG + " swept " + swept + " orphan mirage display(s)");
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " sweepOrphanDisplays failed: " + t);
        }
    }

    /**
     * Linear scan of sDisplays. Because taskAlive answers true when its lookup throws, an
     * uncertain task keeps its display.
     */
    private static boolean displayOfAnyTask(int displayId) {
        for (Map.Entry<Integer, Integer> entry : sDisplays.entrySet()) {
            if (entry.getValue() == displayId && taskAlive(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from outside this class. It drops the task from all three tracking maps and queues a
     * delayed release of its display. Negative ids are ignored. A task with no display yields 0,
     * which releaseAfterRestore also ignores.
     */
    static void clearHangUp(int taskId) {
        if (taskId < 0) {
            return;
        }
        boolean wasHangUp = sHangUpTasks.remove(taskId);
        sKeepFloatUntil.remove(taskId);
        Integer displayId = sDisplays.remove(taskId);
        int display = displayId == null ? 0 : displayId;
        XposedBridge.log(TAG + " hangUp cleared taskId=" + taskId + " displayId=" + display
                + " wasHangUp=" + wasHangUp + " left=" + sHangUpTasks.size());
        releaseAfterRestore(display);
    }

    static boolean isHangUp(int taskId) {
        return taskId >= 0 && sHangUpTasks.contains(taskId);
    }

    /**
     * Runs after the host's startMinimize, so the host has finished its own minimize before the
     * task is hung up.
     */
    private static void hookMinimize() {
        try {
            Class<?> dcs = XposedHelpers.findClass(FLEXIBLE_DCS_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(dcs, "startMinimize", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        // Any exception is caught and logged here, so it never reaches the host's
                        // minimize path.
                        onTaskMinimized(param.args);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " handle minimize failed: " + t);
                    }
                }
            });
            XposedBridge.log(TAG + " hooked startMinimize");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookMinimize failed: " + t);
        }
    }

    /**
     * The gating order is: a Task argument, a valid id, no existing display, the dedupe window, a
     * readable base intent, and a game package. Only a task that passes all of these is marked,
     * given a keep-float window and its lively flags, and then handed to startMirage on the main
     * handler.
     */
    private static void onTaskMinimized(Object[] args) {
        Object task = findTask(args);
        if (task == null) {
            XposedBridge.log(TAG + " startMinimize without Task, skip");
            return;
        }
        final int taskId = taskIdOf(task);
        if (taskId < 0) {
            return;
        }
        // This only catches tasks whose display is already attached. A repeat minimize that
        // arrives before the display exists is stopped by the dedupe check below.
        if (displayOf(taskId) > 0) {
            XposedBridge.log(TAG + " task " + taskId + " already hanging up");
            return;
        }
        // The timestamp is recorded here even when a later check rejects the task, so the same
        // task is not re-examined for three seconds.
        if (!shouldHandleMinimize(taskId)) {
            return;
        }
        final Intent baseIntent = baseIntentOf(task);
        if (baseIntent == null) {
            XposedBridge.log(TAG + " base intent null, skip taskId=" + taskId);
            return;
        }
        // The task continues only when FloatKeepAliveHook.isGamePackage accepts its base intent.
        if (!FloatKeepAliveHook.isGamePackage(baseIntent)) {
            return;
        }
        // userIdOf falls back to 0, so the extra is almost always attached. It goes on the copy
        // returned by baseIntentOf, not on the task's own intent.
        int userId = userIdOf(task, args);
        if (userId >= 0) {
            baseIntent.putExtra(TASKINFO_UID, userId);
        }
        // The task is marked before its display exists. From this point moveTaskToBack is blocked
        // for it, except inside the allow window.
        sHangUpTasks.add(taskId);
        armKeepFloat(taskId);
        boolean lively = keepTaskLively(task);
        XposedBridge.log(TAG + " hangUp taskId=" + taskId + " userId=" + userId
                + " pkg=" + pkgOf(baseIntent) + " lively=" + lively);
        if (sMain == null) {
            return;
        }
        // The start is posted with MIRAGE_START_DELAY_MS, so it runs after this hook and the
        // host's startMinimize have returned.
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMirage(taskId, task, baseIntent);
            }
        }, MIRAGE_START_DELAY_MS);
    }

    /**
     * Creates the display, records it against the task, and then posts the resume. A failure or a
     * non-positive id stops the sequence before anything is recorded, and drops the task's hang-up
     * mark.
     */
    private static void startMirage(int taskId, Object task, Intent baseIntent) {
        int displayId;
        try {
            displayId = createMirageDisplay(baseIntent);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " createMirageDisplay failed: " + t);
            displayId = 0;
        }
        // With no display recorded, a later minimize of this task can try again once the dedupe
        // window has passed.
        if (displayId <= 0) {
            XposedBridge.log(TAG + " startMirageWindowMode returned " + displayId
                    + ", skip taskId=" + taskId);
            sHangUpTasks.remove(taskId);
            return;
        }
        // Besides recording the mapping, attachDisplay starts the dead-task reaper if one is not
        // already pending.
        attachDisplay(taskId, displayId);
        XposedBridge.log(TAG + " startMirage taskId=" + taskId + " displayId=" + displayId);
        if (task == null) {
            return;
        }
        if (sMain == null) {
            return;
        }
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeTask(taskId, task);
            }
        }, MIRAGE_RESUME_DELAY_MS);
    }

    /**
     * Builds background-stream options with the host's static factory, turns them into a Bundle,
     * and asks the display service's startMirageWindowMode for a display. A missing bundle, a
     * missing service or a non-Integer result all give 0.
     */
    private static int createMirageDisplay(Intent baseIntent) {
        Class<?> optionsClass = XposedHelpers.findClass(MIRAGE_OPTIONS_CLASS, sClassLoader);
        Object options = XposedHelpers.callStaticMethod(optionsClass, "makeBackgroundStreamModeOptions");
        Bundle bundle = (Bundle) XposedHelpers.callMethod(options, "toBundle");
        if (bundle == null) {
            return 0;
        }
        // The factory's own cast-mode value is kept. CAST_MODE_BACKGROUND_STREAM is written only
        // when the key is absent.
        if (!bundle.containsKey(KEY_MIRAGE_CAST_MODE)) {
            bundle.putInt(KEY_MIRAGE_CAST_MODE, CAST_MODE_BACKGROUND_STREAM);
        }
        Object mgr = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass(MIRAGE_DISPLAY_CLASS, sClassLoader), "getInstance");
        if (mgr == null) {
            return 0;
        }
        Object result = XposedHelpers.callMethod(mgr, "startMirageWindowMode",
                baseIntent == null ? null : new Intent(baseIntent), bundle);
        return result instanceof Integer ? (Integer) result : 0;
    }

    /**
     * Asks the task to resume its top activity on the new display. The result and any failure are
     * only logged.
     */
    private static void resumeTask(int taskId, Object task) {
        if (task == null) {
            return;
        }
        try {
            Object result = XposedHelpers.callMethod(task, "resumeTopActivityUncheckedLocked");
            XposedBridge.log(TAG + " resume taskId=" + taskId + " result=" + result);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " resume taskId=" + taskId + " failed: " + t);
        }
    }

    /**
     * Two hooks cooperate here. The first opens the moveTaskToBack window and captures the host's
     * deferred start Runnable per task. The second stops the host's MirageMonitorRunnable from
     * running a start that fireDeferredStart has already posted.
     */
    private static void hookFlexibleExit() {
        try {
            final Class<?> monitor = XposedHelpers.findClass(MIRAGE_STATE_MONITOR_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(monitor, "delayedRunUntilExitFlexibleMode", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // For example, at uptime 10000 ms this lets a hung-up task's moveTaskToBack
                    // pass until 12000 ms.
                    sAllowMoveBackUntil = SystemClock.uptimeMillis() + ALLOW_MOVE_BACK_MS;
                    Object task = param.args.length > 0 ? param.args[0] : null;
                    Object r = param.args.length > 1 ? param.args[1] : null;
                    int taskId = taskIdOf(task);
                    // A Runnable is stored only when the first argument resolves to a task id. The
                    // window above opens either way.
                    if (taskId >= 0 && r instanceof Runnable) {
                        sDeferredStart.put(taskId, (Runnable) r);
                        XposedBridge.log(TAG + " defer mirage start taskId=" + taskId);
                    }
                    XposedBridge.log(TAG + " allow moveTaskToBack for mirage entry");
                }
            });
            XposedBridge.hookAllMethods(
                    XposedHelpers.findClass(MIRAGE_STATE_MONITOR_CLASS + "$MirageMonitorRunnable", sClassLoader),
                    "run", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Skip the host's own run if the deferred start was already fired by us.
                    Object inner = XposedHelpers.getObjectField(param.thisObject, "mRunnable");
                    // The wrapped Runnable is matched by identity hash code, the same key
                    // fireDeferredStart adds to sRanStarts.
                    if (inner != null && sRanStarts.contains(System.identityHashCode(inner))) {
                        XposedBridge.log(TAG + " skip duplicated mirage start");
                        // Setting a result in the before hook makes the host skip its original
                        // run.
                        param.setResult(null);
                    }
                }
            });
            XposedBridge.log(TAG + " hooked flexible exit");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookFlexibleExit failed: " + t);
        }
    }

    /**
     * sRanStarts.add returns false when the Runnable's identity hash is already present. The first
     * caller posts it, and every later caller returns early.
     */
    private static void fireDeferredStart(final int taskId, final Runnable r, long delayMs) {
        if (!sRanStarts.add(System.identityHashCode(r))) {
            XposedBridge.log(TAG + " mirage start already fired, skip taskId=" + taskId);
            return;
        }
        XposedBridge.log(TAG + " fire deferred mirage start taskId=" + taskId + " delay=" + delayMs);
        if (sMain == null) {
            return;
        }
        // The host's Runnable runs on the main handler inside a try, so a failure there is only
        // logged.
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " deferred mirage start failed: " + t);
                }
            }
        }, delayMs);
    }

    /**
     * After exitFlexibleTask finishes, this fires the start captured for the same task with
     * MIRAGE_START_DELAY_MS.
     */
    private static void hookFlexibleExitDone() {
        try {
            Class<?> controller = XposedHelpers.findClass(FLEXIBLE_CONTROLLER_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(controller, "exitFlexibleTask", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Object task = findTask(param.args);
                        int taskId = taskIdOf(task);
                        // The entry stays in sDeferredStart after firing. sRanStarts is what
                        // prevents a second run.
                        Runnable r = sDeferredStart.get(taskId);
                        if (r == null) {
                            return;
                        }
                        fireDeferredStart(taskId, r, MIRAGE_START_DELAY_MS);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " exit flexible done failed: " + t);
                    }
                }
            });
            XposedBridge.log(TAG + " hooked exitFlexibleTask");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookFlexibleExitDone failed: " + t);
        }
    }

    /**
     * Before the host's moveTaskToBack runs, this lets the call through for tasks that are not
     * hung up, or while the allow window is open. Otherwise it suppresses the call.
     */
    private static void hookMoveTaskToBack() {
        try {
            Class<?> mws = XposedHelpers.findClass(MIRAGE_WMS_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(mws, "moveTaskToBack", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    Object task = param.args.length > 0 ? param.args[0] : null;
                    int taskId = taskIdOf(task);
                    if (!isHangUp(taskId)) {
                        return;
                    }
                    // For example, with sAllowMoveBackUntil at 12000, a call at uptime 11999 or
                    // 12000 passes, and one at 12001 is blocked.
                    if (SystemClock.uptimeMillis() <= sAllowMoveBackUntil) {
                        XposedBridge.log(TAG + " pass moveTaskToBack taskId=" + taskId
                                + " (mirage entry)");
                        return;
                    }
                    XposedBridge.log(TAG + " block moveTaskToBack taskId=" + taskId);
                    param.setResult(null);
                }
            });
            XposedBridge.log(TAG + " hooked moveTaskToBack");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookMoveTaskToBack failed: " + t);
        }
    }

    /**
     * Both float-removal entry points consult shouldKeepFloat. When it returns true, the host
     * method does not run.
     */
    private static void hookKeepFloatHandle() {
        try {
            Class<?> controller = XposedHelpers.findClass(FLOAT_CONTROLLER_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(controller, "removeFloatHandle", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!shouldKeepFloat(param.args)) {
                        return;
                    }
                    XposedBridge.log(TAG + " keep float handle");
                    param.setResult(null);
                }
            });
            XposedBridge.hookAllMethods(controller, "isNeedRemoveFloat", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!shouldKeepFloat(param.args)) {
                        return;
                    }
                    param.setResult(false);
                }
            });
            XposedBridge.log(TAG + " hooked keep float handle");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookKeepFloatHandle failed: " + t);
        }
    }

    /**
     * startActivityByFloatInfo clears the task's hang-up state before the host restores it, then
     * queues the display release after the host returns. removeFloatHandleInner can be suppressed
     * the same way as removeFloatHandle, and afterward releases any display still recorded for its
     * task.
     */
    private static void hookReleaseOnRestore() {
        try {
            Class<?> controller = XposedHelpers.findClass(FLOAT_CONTROLLER_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(controller, "startActivityByFloatInfo", new XC_MethodHook() {
                // Carries the display taken in beforeHookedMethod over to afterHookedMethod.
                private int displayId;

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    int taskId = taskIdFromArgs(param.args);
                    // Yields 0 when the arguments give no task id or the task had no display. The
                    // after hook then schedules nothing.
                    displayId = clearHangUpValue(taskId);
                    if (taskId >= 0) {
                        XposedBridge.log(TAG + " restore from float info taskId=" + taskId
                                + " displayId=" + displayId);
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    releaseAfterRestore(displayId);
                }
            });
            XposedBridge.hookAllMethods(controller, "removeFloatHandleInner", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!shouldKeepFloat(param.args)) {
                        return;
                    }
                    XposedBridge.log(TAG + " keep float handle inner");
                    param.setResult(null);
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // takeDisplay removes the mapping. A task that was never hung up returns 0 and
                    // nothing is released.
                    int displayId = takeDisplay(taskIdFromArgs(param.args));
                    if (displayId > 0) {
                        XposedBridge.log(TAG + " float handle inner removed, displayId=" + displayId);
                        releaseAfterRestore(displayId);
                    }
                }
            });
            XposedBridge.log(TAG + " hooked release on restore");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookReleaseOnRestore failed: " + t);
        }
    }

    /**
     * Keeps the tracking maps in step with the host. A display released by the host drops every
     * task mapped to it. Stacks moved back to the default display drop the listed tasks, or all
     * tracked tasks when no list is given.
     */
    private static void hookSelfHeal() {
        try {
            Class<?> disp = XposedHelpers.findClass(MIRAGE_DISPLAY_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(disp, "releaseVirtualDisplayDevice", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // The first argument is taken as the display id only when it is an Integer.
                    // Anything else becomes -1 and is ignored.
                    int displayId = (param.args.length > 0 && param.args[0] instanceof Integer)
                            ? (Integer) param.args[0] : -1;
                    if (displayId > 0) {
                        sReleasedDisplays.add(displayId);
                        onDisplayReleased(displayId);
                    }
                }
            });
            Class<?> mws = XposedHelpers.findClass(MIRAGE_WMS_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(mws, "moveStacksToDefaultDisplay", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    onStacksMovedBack(param.args);
                }
            });
            XposedBridge.log(TAG + " hooked self heal");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookSelfHeal failed: " + t);
        }
    }

    /**
     * When the host starts a hung-up task from the primary screen's recents, this clears its state
     * through clearHangUp, which also queues its display release. No log marks a successful
     * install.
     */
    private static void hookRestoreFromPrimary() {
        try {
            Class<?> policy = XposedHelpers.findClass(MIRAGE_KEEP_ALIVE_POLICY_CLASS, sClassLoader);
            XposedBridge.hookAllMethods(policy, "onStartFromPrimaryScreenRecents", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    int taskId = taskIdFromArgs(param.args);
                    // Tasks that are not hung up are left to the host untouched.
                    if (taskId < 0 || !isHangUp(taskId)) {
                        return;
                    }
                    XposedBridge.log(TAG + " restore from primary taskId=" + taskId);
                    clearHangUp(taskId);
                }
            });
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hookRestoreFromPrimary failed: " + t);
        }
    }

    /**
     * Waits RESTORE_RELEASE_DELAY_MS and then asks the display service to release the display,
     * unless the id is already in sReleasedDisplays. In both cases the id is removed from that set
     * at the end. Ids of zero or below are ignored.
     */
    private static void releaseAfterRestore(final int displayId) {
        if (displayId <= 0) {
            return;
        }
        if (sMain == null) {
            return;
        }
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sReleasedDisplays.contains(displayId)) {
                    XposedBridge.log(TAG + " display" + displayId + " released by host, skip");
                    forgetDisplay(displayId);
                    return;
                }
                try {
                    Class<?> disp = XposedHelpers.findClass(MIRAGE_DISPLAY_CLASS, sClassLoader);
                    Object svc = XposedHelpers.callStaticMethod(disp, "getInstance");
                    if (svc != null) {
                        XposedHelpers.callMethod(svc, "releaseVirtualDisplayDevice", displayId);
                    }
                    XposedBridge.log(TAG + " release display" + displayId);
                } catch (Throwable t) {
                    XposedBridge.log(TAG + " release display" + displayId + " failed: " + t);
                }
                // The id is forgotten even when the release call threw, so it never stays marked.
                forgetDisplay(displayId);
            }
        }, RESTORE_RELEASE_DELAY_MS);
    }

    private static void forgetDisplay(int displayId) {
        sReleasedDisplays.remove(displayId);
    }

    /**
     * Tries every LIVELY_FLAGS method on the task's ext object and returns true if at least one
     * could be invoked. Only a failing getExtImpl aborts the whole attempt.
     */
    private static boolean keepTaskLively(Object task) {
        if (task == null) {
            return false;
        }
        Object wrapper = task;
        try {
            // When getWrapper is unavailable, the ext object is looked up on the task itself.
            wrapper = XposedHelpers.callMethod(task, "getWrapper");
        } catch (Throwable ignored) {
        }
        Object ext;
        try {
            ext = XposedHelpers.callMethod(wrapper, "getExtImpl");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " get task ext failed: " + t);
            return false;
        }
        List<String> applied = new ArrayList<>();
        for (String flag : LIVELY_FLAGS) {
            if (invokeLivelyFlag(ext, flag, task, true)) {
                applied.add(flag);
            }
        }
        if (!applied.isEmpty()) {
            XposedBridge.log(TAG + " lively " + joinNames(applied));
        }
        return !applied.isEmpty();
    }

    // Calls the first one-argument method of that name taking a boolean, an int or the task.
    private static boolean invokeLivelyFlag(Object ext, String name, Object task, boolean value) {
        // Walks the class and all its superclasses, including private methods via setAccessible.
        // An invocation that throws is swallowed, and the next candidate with that name is tried.
        for (Class<?> cls = ext.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                if (!name.equals(m.getName()) || m.getParameterCount() != 1) {
                    continue;
                }
                Class<?> p = m.getParameterTypes()[0];
                try {
                    m.setAccessible(true);
                    // The order of preference is boolean, then int, then the task. For example,
                    // setLively(boolean) receives true, an int form receives 1, and a form whose
                    // parameter type the task is an instance of receives the task.
                    if (p == boolean.class) {
                        m.invoke(ext, value);
                        return true;
                    }
                    if (p == int.class) {
                        m.invoke(ext, value ? 1 : 0);
                        return true;
                    }
                    if (task != null && p.isInstance(task)) {
                        m.invoke(ext, task);
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * For example, ["setLively", "setInsensibleFlag"] becomes "setLively/setInsensibleFlag", and
     * an empty list gives "".
     */
    private static String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(n);
        }
        return sb.toString();
    }

    /**
     * Only accepted calls refresh the timestamp. For example, an accept at 1000 ms is followed by
     * a reject at 2500 ms (1500 < 3000), which leaves 1000 in place. A call at 4100 ms (3100 ≥
     * 3000) is accepted and stores 4100.
     */
    private static boolean shouldHandleMinimize(int taskId) {
        long now = SystemClock.uptimeMillis();
        Long last = sMinimizeAt.get(taskId);
        if (last != null && now - last < MINIMIZE_DEDUPE_MS) {
            return false;
        }
        sMinimizeAt.put(taskId, now);
        return true;
    }

    /**
     * Opens a keep-float window ending KEEP_FLOAT_MS from now. A repeat call replaces the
     * deadline.
     */
    private static void armKeepFloat(int taskId) {
        if (taskId < 0) {
            return;
        }
        sKeepFloatUntil.put(taskId, SystemClock.uptimeMillis() + KEEP_FLOAT_MS);
    }

    /**
     * Ignores invalid ids, and overwrites any display previously recorded for the task.
     */
    private static void attachDisplay(int taskId, int displayId) {
        if (taskId < 0 || displayId <= 0) {
            return;
        }
        sDisplays.put(taskId, displayId);
        scheduleReap();
    }

    /**
     * The flag is cleared before reapDeadTasks runs, so the reap can queue its own follow-up.
     */
    private static void scheduleReap() {
        if (sMain == null || sReapScheduled) {
            return;
        }
        sReapScheduled = true;
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                sReapScheduled = false;
                reapDeadTasks();
            }
        }, REAP_INTERVAL_MS);
    }

    /**
     * Dead task ids are collected first and removed afterward. Each removed task's display is then
     * released through the delayed path. While any display remains tracked, the reap repeats every
     * REAP_INTERVAL_MS, and it stops once sDisplays is empty.
     */
    private static void reapDeadTasks() {
        if (sDisplays.isEmpty()) {
            return;
        }
        List<Integer> dead = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : sDisplays.entrySet()) {
            if (!taskAlive(entry.getKey())) {
                dead.add(entry.getKey());
            }
        }
        for (Integer taskId : dead) {
            Integer displayId = sDisplays.remove(taskId);
            sHangUpTasks.remove(taskId);
            sKeepFloatUntil.remove(taskId);
            XposedBridge.log(TAG + " reap dead taskId=" + taskId + " displayId=" + displayId);
            if (displayId != null) {
                releaseAfterRestore(displayId);
            }
        }
        if (!sDisplays.isEmpty()) {
            scheduleReap();
        }
    }

    // Treated as alive whenever the lookup itself fails.
    private static boolean taskAlive(int taskId) {
        // Goes from the window service instance through mAtms and mRootWindowContainer to
        // getRootTask(taskId). A non-null root task means the task is alive.
        try {
            Object wms = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass(MIRAGE_WMS_CLASS, sClassLoader), "getInstance");
            Object atms = XposedHelpers.getObjectField(wms, "mAtms");
            Object root = XposedHelpers.getObjectField(atms, "mRootWindowContainer");
            Object rootTask = XposedHelpers.callMethod(root, "getRootTask", taskId);
            return rootTask != null;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Returns 0 when the task has no recorded display. Callers treat any value above 0 as hanging
     * up.
     */
    private static int displayOf(int taskId) {
        Integer displayId = sDisplays.get(taskId);
        return displayId == null ? 0 : displayId;
    }

    /**
     * Removes and returns the task's display, or 0. Negative ids return 0 without touching the
     * map.
     */
    private static int takeDisplay(int taskId) {
        if (taskId < 0) {
            return 0;
        }
        Integer displayId = sDisplays.remove(taskId);
        return displayId == null ? 0 : displayId;
    }

    /**
     * Performs the same state removal as clearHangUp, but without logging or scheduling a release.
     * The caller gets the display id and decides when to release it.
     */
    private static int clearHangUpValue(int taskId) {
        if (taskId < 0) {
            return 0;
        }
        sHangUpTasks.remove(taskId);
        sKeepFloatUntil.remove(taskId);
        return takeDisplay(taskId);
    }

    /**
     * Several tasks can map to the same display. All of them are dropped from the three tracking
     * maps.
     */
    private static void onDisplayReleased(int displayId) {
        List<Integer> gone = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : sDisplays.entrySet()) {
            if (entry.getValue() == displayId) {
                gone.add(entry.getKey());
            }
        }
        for (Integer taskId : gone) {
            sDisplays.remove(taskId);
            sHangUpTasks.remove(taskId);
            sKeepFloatUntil.remove(taskId);
        }
        if (!gone.isEmpty()) {
            XposedBridge.log(TAG + " display" + displayId + " released, cleared "
                    + gone.size() + " task(s)");
        }
    }

    /**
     * An argument list with no ids is taken to mean everything moved back, and all tracked state
     * is cleared. Otherwise only the listed ids are dropped, and the log reports how many of them
     * were actually tracked.
     */
    private static void onStacksMovedBack(Object[] args) {
        List<Integer> targets = taskIdsOfCollection(args);
        if (targets.isEmpty()) {
            int count = sDisplays.size();
            sDisplays.clear();
            sHangUpTasks.clear();
            sKeepFloatUntil.clear();
            if (count > 0) {
                XposedBridge.log(TAG + " stacks moved back, cleared " + count + " task(s), no task list");
            }
            return;
        }
        int cleared = 0;
        for (Integer taskId : targets) {
            boolean hadDisplay = sDisplays.remove(taskId) != null;
            boolean wasHangUp = sHangUpTasks.remove(taskId);
            // Listed ids that had neither a display nor a hang-up mark are not counted as cleared.
            if (!hadDisplay && !wasHangUp) {
                continue;
            }
            sKeepFloatUntil.remove(taskId);
            cleared++;
        }
        if (cleared > 0) {
            XposedBridge.log(TAG + " stacks moved back, cleared " + cleared + " task(s) "
                    + targets + ", still hanging " + sDisplays.size());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> taskIdsOfCollection(Object[] args) {
        List<Integer> ids = new ArrayList<>();
        if (args == null) {
            return ids;
        }
        for (Object arg : args) {
            if (arg instanceof Collection) {
                for (Object item : (Collection<Object>) arg) {
                    if (item instanceof Integer) {
                        ids.add((Integer) item);
                    }
                }
            } else if (arg instanceof int[]) {
                for (int v : (int[]) arg) {
                    ids.add(v);
                }
            }
        }
        return ids;
    }

    /**
     * Takes the first argument that resolves to a task id, either through taskIdOf or as a bare
     * Integer. With an id, the float handle is kept if the task is hung up or inside its
     * keep-float window. With no id, it is kept while any task's window is still open.
     */
    private static boolean shouldKeepFloat(Object[] args) {
        if (args == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        int argTaskId = -1;
        for (Object arg : args) {
            int id = taskIdOf(arg);
            if (id >= 0) {
                argTaskId = id;
                break;
            }
            // An Integer argument is used as the task id as it stands, and it wins over any
            // task-like object that appears later in the list.
            if (arg instanceof Integer) {
                argTaskId = (Integer) arg;
                break;
            }
        }
        boolean keep;
        if (argTaskId < 0) {
            // No task in the arguments: keep while any keep-float window is still open.
            keep = false;
            for (Long until : sKeepFloatUntil.values()) {
                if (now <= until) {
                    keep = true;
                    break;
                }
            }
        } else {
            Long until = sKeepFloatUntil.get(argTaskId);
            // For example, 1000 ms after a minimize with an armed deadline and no hang-up mark,
            // now ≤ until keeps the handle. At 3000 ms it is kept only if the task is still hung
            // up.
            keep = isHangUp(argTaskId) || (until != null && now <= until);
        }
        XposedBridge.log(TAG + " keep float check taskId=" + argTaskId + " keep=" + keep
                + " hangUp=" + (argTaskId >= 0 && isHangUp(argTaskId))
                + " args=" + describeArgs(args));
        return keep;
    }

    /**
     * Lists only the simple class names, so the log never prints argument contents. For example,
     * the output can look like "[FloatHandleInfo, null, Integer]". The only caller has already
     * checked args for null.
     */
    private static String describeArgs(Object[] args) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object a = args[i];
            sb.append(a == null ? "null" : a.getClass().getSimpleName());
        }
        return sb.append(']').toString();
    }

    /**
     * Matches the exact Task class name, so subclass instances are not recognized.
     */
    private static Object findTask(Object[] args) {
        if (args == null) {
            return null;
        }
        for (Object arg : args) {
            if (arg != null && TASK_CLASS.equals(arg.getClass().getName())) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Uses taskIdOf first. For a FloatHandleInfo argument, it falls back to the int field taskId.
     * Returns -1 when no argument yields an id.
     */
    private static int taskIdFromArgs(Object[] args) {
        if (args == null) {
            return -1;
        }
        for (Object arg : args) {
            int id = taskIdOf(arg);
            if (id >= 0) {
                return id;
            }
            if (arg != null && arg.getClass().getName().contains("FloatHandleInfo")) {
                try {
                    return XposedHelpers.getIntField(arg, "taskId");
                } catch (Throwable ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Accepts only the exact Task class and class names containing FloatHandleInfo or
     * ZoomTaskInfo. It reads mTaskId, then taskId, and takes the first that holds an Integer.
     */
    private static int taskIdOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        String cls = obj.getClass().getName();
        if (!TASK_CLASS.equals(cls) && !cls.contains("FloatHandleInfo") && !cls.contains("ZoomTaskInfo")) {
            return -1;
        }
        for (String field : new String[]{"mTaskId", "taskId"}) {
            Object value = XposedHelpers.getObjectField(obj, field);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return -1;
    }

    /**
     * Checks the non-Task arguments first, taking the first non-negative Integer among userId,
     * mUserId and uid. It then falls back to the task's mUserId, and finally to 0.
     */
    private static int userIdOf(Object task, Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg == null || TASK_CLASS.equals(arg.getClass().getName())) {
                    continue;
                }
                for (String field : new String[]{"userId", "mUserId", "uid"}) {
                    Object value = XposedHelpers.getObjectField(arg, field);
                    if (value instanceof Integer && (Integer) value >= 0) {
                        return (Integer) value;
                    }
                }
            }
        }
        if (task != null) {
            Object value = XposedHelpers.getObjectField(task, "mUserId");
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return 0;
    }

    /**
     * Returns a copy of the task's base intent, so extras added later never change the task's own
     * intent. Any reflective failure is logged and gives null.
     */
    private static Intent baseIntentOf(Object task) {
        try {
            Object taskInfo = XposedHelpers.callMethod(task, "getTaskInfo");
            Object intent = XposedHelpers.getObjectField(taskInfo, "baseIntent");
            if (intent instanceof Intent) {
                return new Intent((Intent) intent);
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " base intent failed: " + t);
        }
        return null;
    }

    /**
     * Used only for logging. It prefers the component's short form, then the package, and returns
     * the text "null" for a null intent.
     */
    private static String pkgOf(Intent intent) {
        if (intent == null) {
            return "null";
        }
        ComponentName component = intent.getComponent();
        return component == null ? String.valueOf(intent.getPackage()) : component.flattenToShortString();
    }

}
