/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.graphics.Bitmap;
import android.window.ScreenCapture;

import host.Framework;

public class WindowManagerService {
    private final ActivityTaskManagerService mAtmService;
    public boolean mKeyguardLocked;
    public int mCaptures;

    WindowManagerService(ActivityTaskManagerService atm) {
        mAtmService = atm;
    }

    public boolean isKeyguardLocked() {
        return (Boolean) Framework.call(WindowManagerService.class, "isKeyguardLocked", this, new Object[0], a -> mKeyguardLocked);
    }

    /** A picture of the task at its bounds' size, or null for an unknown task. */
    public Bitmap captureTaskBitmap(int taskId, ScreenCapture.LayerCaptureArgs.Builder args) {
        Task task = mAtmService.mRootWindowContainer.getRootTask(taskId);
        if (task == null) return null;
        mCaptures++;
        return Bitmap.createBitmap(task.mBounds.width(), task.mBounds.height(), Bitmap.Config.ARGB_8888);
    }
}
