/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.audio;

import host.Framework;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HardeningEnforcer {
    public final Set<Integer> mForegroundUids = new CopyOnWriteArraySet<>();

    /** True when the caller may not take audio focus: it is not in the foreground. */
    public boolean blockFocusMethod(int callingUid, String packageName, String method) {
        return (Boolean) Framework.call(HardeningEnforcer.class, "blockFocusMethod", this,
                new Object[]{callingUid, packageName, method}, a -> !mForegroundUids.contains((Integer) a[0]));
    }
}
