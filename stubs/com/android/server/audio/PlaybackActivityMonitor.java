/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackActivityMonitor {
    public final Map<Integer, Float> mUidVolumes = new ConcurrentHashMap<>();

    /** Scales every player of that uid to the volume. */
    public void setVolumeForUid(int uid, float volume, String packageName, boolean fade) {
        mUidVolumes.put(uid, volume);
    }
}
