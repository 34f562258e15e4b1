/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.audio;

import host.Framework;

public class AudioService {
    public final PlaybackActivityMonitor mPlaybackMonitor = new PlaybackActivityMonitor();

    public AudioService() {
        Framework.constructed(AudioService.class, this);
    }
}
