/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.display;

import android.content.Intent;
import android.os.Bundle;

import host.Framework;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Virtual mirage displays, each with its cast mode. */
public class OplusMirageDisplayManagerService {
    private static OplusMirageDisplayManagerService sInstance;
    public final Map<Integer, Integer> mCastModes = new ConcurrentHashMap<>();
    /** The id of each release, in order. */
    public final List<Integer> mReleased = new CopyOnWriteArrayList<>();
    private int mNextDisplayId = 2;

    public OplusMirageDisplayManagerService() {
        sInstance = this;
    }

    public static OplusMirageDisplayManagerService getInstance() { return sInstance; }

    public synchronized int startMirageWindowMode(Intent intent, Bundle options) {
        int id = mNextDisplayId++;
        mCastModes.put(id, options.getInt("mirage:castmode"));
        return id;
    }

    public int getMirageDisplayCastMode(int displayId) {
        Integer mode = mCastModes.get(displayId);
        return mode == null ? 0 : mode;
    }

    public void releaseVirtualDisplayDevice(int displayId) {
        Framework.call(OplusMirageDisplayManagerService.class, "releaseVirtualDisplayDevice", this, new Object[]{displayId},
                a -> {
                    mReleased.add((Integer) a[0]);
                    return mCastModes.remove((Integer) a[0]);
                });
    }
}
