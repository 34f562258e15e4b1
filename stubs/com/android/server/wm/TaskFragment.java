/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import host.Framework;

public class TaskFragment {
    ActivityRecord mPausingActivity;

    /** Starts pausing prev: it turns PAUSING and its client is told to pause. */
    public void schedulePauseActivity(ActivityRecord prev, boolean userLeaving, String reason) {
        Framework.call(TaskFragment.class, "schedulePauseActivity", this, new Object[]{prev, userLeaving, reason}, a -> {
            ActivityRecord r = (ActivityRecord) a[0];
            mPausingActivity = r;
            r.setState(ActivityRecord.State.PAUSING, (String) a[2]);
            r.schedulePauseTimeout();
            r.mPauseSentToClient = true;
            return null;
        });
    }
}
