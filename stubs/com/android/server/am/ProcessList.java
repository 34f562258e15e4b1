/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.am;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessList {
    final List<ProcessRecord> mProcesses = new CopyOnWriteArrayList<>();

    public List<ProcessRecord> getProcesses() { return mProcesses; }
}
