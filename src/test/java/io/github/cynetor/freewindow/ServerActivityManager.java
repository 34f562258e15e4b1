package io.github.cynetor.freewindow;

import android.app.ActivityManager;
import android.app.IActivityManager;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host plumbing: inside system_server, ActivityManager.getService() is the activity manager
 * itself, so force-stops reach the stand-in ActivityManagerService.
 */
@Implements(ActivityManager.class)
public class ServerActivityManager extends ShadowActivityManager {

    @Implementation
    protected static IActivityManager getService() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                    // forceStopPackage is passed on with its first two arguments to the server's
                    // ams, but only once ModuleHost has booted a server; before that it is
                    // dropped.
                    if (method.getName().equals("forceStopPackage") && ModuleHost.server != null) {
                        XposedHelpers.callMethod(XposedHelpers.getObjectField(ModuleHost.server, "ams"),
                                "forceStopPackage", args[0], args[1]);
                    }
                    // Every method, forwarded or not, returns false for boolean, a boxed 0 for int
                    // or long, and null otherwise.
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return Boolean.FALSE;
                    return r == int.class || r == long.class ? (Object) 0 : null;
                });
    }
}
