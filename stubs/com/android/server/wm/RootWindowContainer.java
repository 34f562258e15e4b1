/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RootWindowContainer {
    public final Map<Integer, Task> mTasks = new ConcurrentHashMap<>();

    Task getRootTask(int taskId) { return mTasks.get(taskId); }
}
