package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.ModuleHost.floats;
import static io.github.cynetor.freewindow.ModuleHost.get;
import static io.github.cynetor.freewindow.ModuleHost.minimized;
import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getIntField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.provider.Settings;

import io.github.libxposed.api.XposedModuleInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class ModuleTest {

    @Test
    public void frameworkLoadLogsAndInstallsMainHookOnce() throws Exception {
        // System.out is redirected into an autoflushing UTF-8 buffer so the module's log lines can
        // be searched; finally restores it even if boot throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ModuleHost.boot(Collections.emptyMap());
            ClassLoader serverLoader = get("floatHandles").getClass().getClassLoader();
            // A second onSystemServerStarting, given the server's class loader, checks that the
            // main hook is not installed twice.
            ModuleHost.module.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam() {
                @Override public ClassLoader getClassLoader() { return serverLoader; }
            });
        } finally {
            System.setOut(old);
        }
        String log = out.toString("UTF-8");
        assertTrue(log.contains("module loaded: process=system_server systemServer=true framework=stand-in framework 1.0 api=100"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: one occurrence gives two pieces.
        assertEquals(1, log.split("MainHook installed on system_server", -1).length - 1);
        assertEquals(12, callMethod(get("floatHandles"), "getLimitMaxFloatNum"));
    }

    @Test
    public void unlockedLimitKeepsTwelveFloats() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        assertEquals(12, callMethod(get("floatHandles"), "getLimitMaxFloatNum"));
        assertEquals(12, getIntField(get("floatHandles"), "mLimitMaxFloatNum"));
        // Thirteen apps with distinct tasks, packages and uids are minimized; only 12 stay on the
        // handle.
        for (int i = 0; i < 13; i++) minimized(500 + i, "com.example.l" + i, "com.example.l" + i + ".Main", 10500 + i, new Rect(0, 0, 400, 800));
        assertEquals(12, floats().size());
    }

    @Test
    public void limitSwitchOffKeepsSystemTwo() throws Exception {
        ModuleHost.boot(Collections.singletonMap(SettingsActivity.KEY_UNLOCK_LIMIT, false));
        // With the unlock switch off, three minimizes leave two floats and the limit field stays
        // 2.
        for (int i = 0; i < 3; i++) minimized(520 + i, "com.example.m" + i, "com.example.m" + i + ".Main", 10520 + i, new Rect(0, 0, 400, 800));
        assertEquals(2, floats().size());
        assertEquals(2, getIntField(get("floatHandles"), "mLimitMaxFloatNum"));
    }

    @Test
    public void wirelessAdbTurnsOnAtSystemReadyOnlyWhenSwitchedOn() throws Exception {
        // Boots twice in one test: with defaults adb_wifi_enabled stays unset, and after booting
        // with the switch on it reads 1.
        ModuleHost.boot(Collections.emptyMap());
        assertNull(Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), "adb_wifi_enabled"));
        ModuleHost.boot(Collections.singletonMap(SettingsActivity.KEY_AUTO_WIRELESS_ADB, true));
        assertEquals(1, Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "adb_wifi_enabled"));
    }
}
