/*
 * Stand-in for system_server's start (a host that can't run here): creates the services the module
 * hooks, after the framework has loaded the module, and does what system_server itself does to
 * them (start apps, minimize them, kill processes).
 */
package com.android.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.view.WindowManager;

import com.android.server.am.ActivityManagerService;
import com.android.server.am.BroadcastController;
import com.android.server.audio.AudioService;
import com.android.server.audio.HardeningEnforcer;
import com.android.server.display.DisplayManagerService;
import com.android.server.display.OplusMirageDisplayManagerService;
import com.android.server.power.PowerManagerService;
import com.android.server.wm.ActivityRecord;
import com.android.server.wm.ActivityTaskManagerService;
import com.android.server.wm.FlexibleTaskController;
import com.android.server.wm.FloatHandleController;
import com.android.server.wm.OplusFlexibleDCSManager;
import com.android.server.wm.OplusMirageWindowManagerService;
import com.android.server.wm.Task;
import com.android.server.wm.TaskFragment;
import com.android.server.wm.floathandle.FloatHandleView;

public class SystemServer {
    public final Context context;
    public final ActivityTaskManagerService atms = new ActivityTaskManagerService();
    public final FloatHandleController floatHandles = new FloatHandleController();
    public final OplusFlexibleDCSManager dcs = new OplusFlexibleDCSManager();
    public final OplusMirageWindowManagerService mirageWindows = new OplusMirageWindowManagerService(atms);
    public final OplusMirageDisplayManagerService mirageDisplays = new OplusMirageDisplayManagerService();
    public final FlexibleTaskController flexible = new FlexibleTaskController(atms);
    public final TaskFragment taskFragment = new TaskFragment();
    public final ActivityManagerService ams;
    public final AudioService audio = new AudioService();
    public final HardeningEnforcer hardening = new HardeningEnforcer();
    public final BroadcastController broadcasts = new BroadcastController();
    public final DisplayManagerService.BinderService displays = new DisplayManagerService.BinderService();
    public final PowerManagerService.BinderService power = new PowerManagerService.BinderService();
    public final DeviceIdleController deviceIdle = new DeviceIdleController();
    public final FloatHandleView handleView;

    public SystemServer(Context context) {
        this.context = context;
        ams = new ActivityManagerService(context);
        handleView = new FloatHandleView(context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        lp.width = 120;
        lp.height = 240;
        context.getSystemService(WindowManager.class).addView(handleView, lp);
    }

    public void systemReady() {
        // No going-ready callback is passed, so nothing runs before the ready flag is set; AOSP's
        // system_server passes a callback there that starts the remaining services.
        ams.systemReady(null);
    }

    /** Starts the app's activity in a new task of that id, with its process. */
    public Task startApp(int taskId, String packageName, String activity, int uid, Rect bounds) {
        Task task = new Task(taskId, uid / 100000,
                new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(packageName, activity)), bounds);
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activity;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        new ActivityRecord(atms, task, info);
        atms.mRootWindowContainer.mTasks.put(taskId, task);
        ams.startProcess(info.applicationInfo);
        broadcasts.mRegisteredPackages.add(packageName);
        return task;
    }

    /** The user minimizes the floating task onto the float handle. */
    public void minimize(Task task) {
        dcs.startMinimize(0, task);
    }
}
