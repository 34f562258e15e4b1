/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm.floathandle;

/** One minimized task on the float handle. */
public class FloatHandleInfo {
    public final int taskId;
    public int side = 1;
    public int appOrientation = -1;
    public Object flexibleTaskInfo;
    private final String packageName;
    private final int userId;

    public FloatHandleInfo(int taskId, String packageName, int userId) {
        this.taskId = taskId;
        this.packageName = packageName;
        this.userId = userId;
    }

    public String getPackageName() { return packageName; }
    public int getUserId() { return userId; }
    public int getTaskId() { return taskId; }
}
