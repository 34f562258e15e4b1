/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.am;

import android.content.pm.ApplicationInfo;

public class ProcessRecord {
    public final ApplicationInfo info;
    public final int uid;

    public ProcessRecord(ApplicationInfo info) {
        this.info = info;
        this.uid = info.uid;
    }
}
