/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.display;

import android.view.Display;
import android.view.DisplayInfo;

import host.Framework;

public class DisplayManagerService {

    public static class BinderService {
        public int mState = Display.STATE_ON;

        public DisplayInfo getDisplayInfo(int displayId) {
            return (DisplayInfo) Framework.call(BinderService.class, "getDisplayInfo", this, new Object[]{displayId}, a -> {
                DisplayInfo info = new DisplayInfo();
                info.state = mState;
                return info;
            });
        }
    }
}
