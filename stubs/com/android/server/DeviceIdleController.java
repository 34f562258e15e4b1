/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server;

import android.os.IDeviceIdleController;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The power-save whitelist; binderService() is what ServiceManager hands out as "deviceidle". */
public class DeviceIdleController {
    public final Set<String> mPowerSaveWhitelistUserApps = new CopyOnWriteArraySet<>();

    public IDeviceIdleController binderService() {
        return (IDeviceIdleController) Proxy.newProxyInstance(IDeviceIdleController.class.getClassLoader(),
                new Class<?>[]{IDeviceIdleController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addPowerSaveWhitelistApp")) mPowerSaveWhitelistUserApps.add((String) args[0]);
                    if (method.getName().equals("removePowerSaveWhitelistApp")) mPowerSaveWhitelistUserApps.remove((String) args[0]);
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return Boolean.FALSE;
                    if (r == long.class) return 0L;
                    return r == int.class ? (Object) 0 : null;
                });
    }
}
