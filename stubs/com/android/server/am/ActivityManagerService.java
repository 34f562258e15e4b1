/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.am;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import host.Framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityManagerService {
    final Context mContext;
    final ProcessList mProcessList = new ProcessList();
    public final List<String> mForceStopped = new CopyOnWriteArrayList<>();
    public boolean mSystemReady;

    public ActivityManagerService(Context context) {
        mContext = context;
    }

    public ProcessRecord startProcess(ApplicationInfo info) {
        ProcessRecord app = new ProcessRecord(info);
        mProcessList.mProcesses.add(app);
        return app;
    }

    public void systemReady(Runnable goingCallback) {
        Framework.call(ActivityManagerService.class, "systemReady", this, new Object[]{goingCallback}, a -> {
            if (a[0] != null) ((Runnable) a[0]).run();
            mSystemReady = true;
            return null;
        });
    }

    /** A dead process leaves the process list. */
    final void cleanUpApplicationRecordLocked(ProcessRecord app, int pid) {
        Framework.call(ActivityManagerService.class, "cleanUpApplicationRecordLocked", this, new Object[]{app, pid}, a -> {
            mProcessList.mProcesses.remove(a[0]);
            return null;
        });
    }

    /** Kills the package's processes and records the stop. */
    public void forceStopPackage(String packageName, int userId) {
        mForceStopped.add(packageName + "/" + userId);
        for (ProcessRecord app : mProcessList.mProcesses) {
            if (packageName.equals(app.info.packageName)) cleanUpApplicationRecordLocked(app, 0);
        }
    }
}
