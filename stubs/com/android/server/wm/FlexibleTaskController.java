/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.content.res.Configuration;

import host.Framework;

/** On a configuration change or unlock the ROM shows its tasks again (what the keep-alive guards undo). */
public class FlexibleTaskController {
    private final ActivityTaskManagerService mAtms;
    public boolean mIsKeyGuardShowing;

    public FlexibleTaskController(ActivityTaskManagerService atms) {
        mAtms = atms;
    }

    public void onGlobalConfigurationChanged(int displayId, Configuration oldConfig, Configuration newConfig) {
        Framework.call(FlexibleTaskController.class, "onGlobalConfigurationChanged", this,
                new Object[]{displayId, oldConfig, newConfig}, a -> showAll());
    }

    public void notifyKeyguardStateChanged(int displayId, boolean showing) {
        Framework.call(FlexibleTaskController.class, "notifyKeyguardStateChanged", this, new Object[]{displayId, showing}, a -> {
            mIsKeyGuardShowing = (Boolean) a[1];
            return mIsKeyGuardShowing ? null : showAll();
        });
    }

    private Object showAll() {
        for (Task t : mAtms.mRootWindowContainer.mTasks.values()) {
            for (ActivityRecord r : t.mChildren) r.mVisibleRequested = true;
        }
        return null;
    }
}
