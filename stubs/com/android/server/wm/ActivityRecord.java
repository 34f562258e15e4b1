/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

import host.Framework;

public class ActivityRecord {
    public enum State { INITIALIZING, STARTED, RESUMED, PAUSING, PAUSED, STOPPING, STOPPED, FINISHING, DESTROYED }

    public final Task task;
    public final String packageName;
    public final int mUserId;
    public final ActivityInfo info;
    final ActivityTaskManagerService mAtmService;
    final IBinder token = new Binder();
    public boolean finishing;
    public boolean mVisibleRequested = true;
    public boolean mVisible = true;
    public State mState = State.RESUMED;
    public boolean mInStopping;
    public boolean mPauseTimeoutScheduled;
    public boolean mPauseSentToClient;

    public ActivityRecord(ActivityTaskManagerService atm, Task task, ActivityInfo info) {
        this.mAtmService = atm;
        this.task = task;
        this.info = info;
        this.packageName = info.packageName;
        this.mUserId = task.mUserId;
        task.mChildren.add(this);
    }

    public int getUid() { return info.applicationInfo.uid; }

    public void setVisibleRequested(boolean visible) {
        Framework.call(ActivityRecord.class, "setVisibleRequested", this, new Object[]{visible}, a -> {
            mVisibleRequested = (Boolean) a[0];
            return null;
        });
    }

    public void setVisibility(boolean visible) {
        Framework.call(ActivityRecord.class, "setVisibility", this, new Object[]{visible}, a -> {
            mVisible = (Boolean) a[0];
            return null;
        });
    }

    public void setState(State state, String reason) {
        Framework.call(ActivityRecord.class, "setState", this, new Object[]{state, reason}, a -> {
            mState = (State) a[0];
            return null;
        });
    }

    /** Hidden activities are queued to stop. */
    public void makeInvisible() {
        // This stub queues the stop whatever the current state is, whereas AOSP's makeInvisible
        // queues it only for some states.
        Framework.call(ActivityRecord.class, "makeInvisible", this, new Object[0], a -> {
            setVisibleRequested(false);
            addToStopping(true, false, "makeInvisible");
            return null;
        });
    }

    void addToStopping(boolean scheduleIdle, boolean idleDelayed, String reason) {
        Framework.call(ActivityRecord.class, "addToStopping", this, new Object[]{scheduleIdle, idleDelayed, reason}, a -> {
            mInStopping = true;
            setState(State.STOPPING, (String) a[2]);
            return null;
        });
    }

    /**
     * This stub only sets the flag and posts nothing, unlike AOSP, which posts a delayed
     * pause-timeout callback.
     */
    void schedulePauseTimeout() {
        Framework.call(ActivityRecord.class, "schedulePauseTimeout", this, new Object[0], a -> {
            mPauseTimeoutScheduled = true;
            return null;
        });
    }
}
