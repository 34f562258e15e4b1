/*
 * Reads the auto_wireless_adb switch once from the module's freewindow_prefs file. Only when it is
 * true does it hook every systemReady overload of ActivityManagerService, so that after the
 * original returns the global adb_wifi_enabled setting is written as 1. Every failure is logged
 * rather than thrown, so the system process keeps booting even when the prefs, the class or the
 * settings write fail.
 */
package io.github.cynetor.freewindow;

import android.content.Context;
import android.provider.Settings;

/**
 * Turns wireless debugging on once system_server is ready, when the auto_wireless_adb switch is
 * on (off by default, as ConfigProvider says).
 */
final class WirelessAdbAuto {

    private static final String TAG = "[freewindow-adb]";
    static final String KEY_AUTO_WIRELESS_ADB = "auto_wireless_adb";
    private static final String AMS_CLASS = "com.android.server.am.ActivityManagerService";
    private static final String ADB_WIFI_ENABLED = "adb_wifi_enabled";

    private WirelessAdbAuto() {
    }

    static void install(ClassLoader classLoader) {
        boolean enabled = false;
        try {
            XSharedPreferences prefs = new XSharedPreferences(BuildConfig.APPLICATION_ID, "freewindow_prefs");
            // The default false covers a missing key, and the catch above leaves enabled false
            // when the file cannot be read, so any read problem counts as off.
            enabled = prefs.getBoolean(KEY_AUTO_WIRELESS_ADB, false);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " prefs read failed: " + t.getMessage());
        }
        if (!enabled) {
            XposedBridge.log(TAG + " switch off, wireless debugging left as is");
            return;
        }
        try {
            Class<?> ams = XposedHelpers.findClass(AMS_CLASS, classLoader);
            // hookAllMethods covers each systemReady overload, and the write sits in the after
            // callback, so it runs only once the original has returned; mContext is read from the
            // hooked service instance itself.
            XposedBridge.hookAllMethods(ams, "systemReady", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Context ctx = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                        Settings.Global.putInt(ctx.getContentResolver(), ADB_WIFI_ENABLED, 1);
                        XposedBridge.log(TAG + " system ready -> wireless debugging on");
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " enable failed: " + t.getMessage());
                    }
                }
            });
        } catch (Throwable t) {
            XposedBridge.log(TAG + " systemReady hook failed: " + t.getMessage());
        }
    }
}
