/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import com.android.server.wm.floathandle.FloatHandleInfo;
import com.android.server.wm.floathandle.FloatHandleView;
import com.android.server.wm.floathandle.FloatManager;

import host.Framework;

import java.util.ArrayList;
import java.util.List;

/** The float handle's list of minimized tasks, at most getLimitMaxFloatNum() of them, oldest first. */
public class FloatHandleController {
    private static FloatHandleController sInstance;

    int mLimitMaxFloatNum;
    final List<FloatHandleInfo> mFloatHandleInfoList = new ArrayList<>();
    public final FloatManager mFloatManager = new FloatManager();
    public FloatHandleInfo mLastStarted;

    public FloatHandleController() {
        mLimitMaxFloatNum = 2;
        sInstance = this;
        Framework.constructed(FloatHandleController.class, this);
    }

    public static FloatHandleController getInstance() {
        return sInstance;
    }

    public int getLimitMaxFloatNum() {
        return (Integer) Framework.call(FloatHandleController.class, "getLimitMaxFloatNum", this, new Object[0],
                a -> mLimitMaxFloatNum);
    }

    public List<FloatHandleInfo> getFloatHandleInfoList() {
        return mFloatHandleInfoList;
    }

    public boolean isInFloatingList(int taskId) {
        synchronized (mFloatHandleInfoList) {
            for (FloatHandleInfo info : mFloatHandleInfoList) if (info.taskId == taskId) return true;
        }
        return false;
    }

    public void addFloatHandle(FloatHandleInfo info) {
        updateInfoMapForAdd(info);
        refresh();
    }

    /** Adds the task; over the limit the oldest leaves the handle. */
    void updateInfoMapForAdd(FloatHandleInfo info) {
        Framework.call(FloatHandleController.class, "updateInfoMapForAdd", this, new Object[]{info}, a -> {
            synchronized (mFloatHandleInfoList) {
                mFloatHandleInfoList.add((FloatHandleInfo) a[0]);
                while (mFloatHandleInfoList.size() > getLimitMaxFloatNum()) mFloatHandleInfoList.remove(0);
            }
            return null;
        });
    }

    public void removeFloatHandle(int taskId, String reason, boolean animate, int type) {
        Framework.call(FloatHandleController.class, "removeFloatHandle", this, new Object[]{taskId, reason, animate, type},
                a -> {
                    if (isNeedRemoveFloat((Integer) a[0])) {
                        removeFloatHandleInner((Integer) a[0], (Boolean) a[2], (Integer) a[3]);
                    }
                    return null;
                });
    }

    /** Whether the task's float must leave the handle: it is on the handle. */
    public boolean isNeedRemoveFloat(int taskId) {
        return (Boolean) Framework.call(FloatHandleController.class, "isNeedRemoveFloat", this, new Object[]{taskId},
                a -> isInFloatingList((Integer) a[0]));
    }

    void removeFloatHandleInner(int taskId, boolean animate, int type) {
        Framework.call(FloatHandleController.class, "removeFloatHandleInner", this, new Object[]{taskId, animate, type},
                a -> {
                    synchronized (mFloatHandleInfoList) {
                        mFloatHandleInfoList.removeIf(i -> i.taskId == (Integer) a[0]);
                    }
                    refresh();
                    return null;
                });
    }

    /** Starts the task again as a floating window; it leaves the handle. */
    public void startActivityByFloatInfo(FloatHandleInfo info, String reason) {
        Framework.call(FloatHandleController.class, "startActivityByFloatInfo", this, new Object[]{info, reason}, a -> {
            mLastStarted = (FloatHandleInfo) a[0];
            synchronized (mFloatHandleInfoList) {
                mFloatHandleInfoList.remove(a[0]);
            }
            refresh();
            return null;
        });
    }

    public void onDisplayRotationTransitionStarting() {
        Framework.call(FloatHandleController.class, "onDisplayRotationTransitionStarting", this, new Object[0], a -> null);
    }

    private void refresh() {
        FloatHandleView view = mFloatManager.getView();
        if (view != null) view.updateIconStyle();
    }
}
