/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import com.android.server.wm.floathandle.FloatHandleInfo;

import host.Framework;

public class OplusFlexibleDCSManager {

    /** Minimizes a floating task onto the float handle. */
    public void startMinimize(int displayId, Task task) {
        Framework.call(OplusFlexibleDCSManager.class, "startMinimize", this, new Object[]{displayId, task}, a -> {
            Task t = (Task) a[1];
            t.mMinimized = true;
            FloatHandleController.getInstance().addFloatHandle(new FloatHandleInfo(t.mTaskId,
                    t.mBaseIntent.getComponent().getPackageName(), t.mUserId));
            return null;
        });
    }
}
