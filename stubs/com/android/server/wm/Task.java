/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Task {
    public final int mTaskId;
    public final int mUserId;
    public final Intent mBaseIntent;
    public final Rect mBounds;
    public final List<ActivityRecord> mChildren = new ArrayList<>();
    public final Ext mExt = new Ext();
    public boolean mMinimized;
    public boolean mMovedToBack;
    public boolean mResumed;

    public Task(int taskId, int userId, Intent baseIntent, Rect bounds) {
        mTaskId = taskId;
        mUserId = userId;
        mBaseIntent = baseIntent;
        mBounds = bounds;
    }

    public Wrapper getWrapper() { return new Wrapper(); }

    /**
     * Only taskId and a copy of the base intent are filled in here, whereas AOSP's Task fills the
     * whole RunningTaskInfo, including its top activity and configuration.
     */
    public ActivityManager.RunningTaskInfo getTaskInfo() {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.taskId = mTaskId;
        info.baseIntent = new Intent(mBaseIntent);
        return info;
    }

    /** Resumes the task's top activity where the task now is. */
    boolean resumeTopActivityUncheckedLocked() {
        mResumed = true;
        if (!mChildren.isEmpty()) mChildren.get(mChildren.size() - 1).setState(ActivityRecord.State.RESUMED, "resume");
        return true;
    }

    public class Wrapper {
        public Ext getExtImpl() { return mExt; }
    }

    /** The ROM's per-task extension flags. */
    public static class Ext {
        public boolean lively, screenOffPlay, ignoreHidden, maintainState, skipMoveToBack, noPauseAfterQ;
        public int insensible;

        public void setLively(boolean v) { lively = v; }
        public void setSceenOffPlay(boolean v) { screenOffPlay = v; }
        public void setIgnoreHiddenFlag(boolean v) { ignoreHidden = v; }
        public void setMaintainTaskState(boolean v) { maintainState = v; }
        public void setSkipMoveTaskToBack(boolean v) { skipMoveToBack = v; }
        public void dontPauseAfterQActivityIfNeed(boolean v) { noPauseAfterQ = v; }
        public void setInsensibleFlag(int v) { insensible = v; }
    }
}
