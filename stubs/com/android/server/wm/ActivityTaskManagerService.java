/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.os.Handler;
import android.os.Looper;

public class ActivityTaskManagerService {
    public final RootWindowContainer mRootWindowContainer = new RootWindowContainer();
    public final ActivityClientController mActivityClientController = new ActivityClientController(this);
    public final Handler mH = new Handler(Looper.getMainLooper());
    public final WindowManagerService mWindowManager = new WindowManagerService(this);
}
