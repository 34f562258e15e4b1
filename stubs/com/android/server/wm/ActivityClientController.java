/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.os.IBinder;

public class ActivityClientController {
    private final ActivityTaskManagerService mService;

    ActivityClientController(ActivityTaskManagerService service) {
        mService = service;
    }

    /** A client reports its activity paused. */
    void activityPaused(IBinder token) {
        for (Task t : mService.mRootWindowContainer.mTasks.values()) {
            for (ActivityRecord r : t.mChildren) {
                if (r.token == token) r.setState(ActivityRecord.State.PAUSED, "activityPaused");
            }
        }
    }
}
