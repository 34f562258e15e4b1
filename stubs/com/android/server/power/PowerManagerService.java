/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.power;

import host.Framework;

public class PowerManagerService {

    public static class BinderService {
        public boolean mInteractive = true;
        public boolean mDeviceIdle;
        public boolean mLightDeviceIdle;

        public boolean isInteractive() {
            return (Boolean) Framework.call(BinderService.class, "isInteractive", this, new Object[0], a -> mInteractive);
        }

        public boolean isDeviceIdleMode() {
            return (Boolean) Framework.call(BinderService.class, "isDeviceIdleMode", this, new Object[0], a -> mDeviceIdle);
        }

        public boolean isLightDeviceIdleMode() {
            return (Boolean) Framework.call(BinderService.class, "isLightDeviceIdleMode", this, new Object[0], a -> mLightDeviceIdle);
        }
    }
}
