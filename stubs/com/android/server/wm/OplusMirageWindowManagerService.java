/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import host.Framework;

public class OplusMirageWindowManagerService {
    private static OplusMirageWindowManagerService sInstance;
    final ActivityTaskManagerService mAtms;

    public OplusMirageWindowManagerService(ActivityTaskManagerService atms) {
        mAtms = atms;
        sInstance = this;
    }

    public static OplusMirageWindowManagerService getInstance() { return sInstance; }

    /** Sends the task behind the others. */
    public void moveTaskToBack(Task task) {
        Framework.call(OplusMirageWindowManagerService.class, "moveTaskToBack", this, new Object[]{task}, a -> {
            ((Task) a[0]).mMovedToBack = true;
            return null;
        });
    }
}
