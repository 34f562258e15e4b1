package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.ModuleHost.floats;
import static io.github.cynetor.freewindow.ModuleHost.get;
import static io.github.cynetor.freewindow.ModuleHost.idle;
import static io.github.cynetor.freewindow.ModuleHost.minimized;
import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getObjectField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Display;
import android.view.DisplayInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class KeepAliveTest {

    /**
     * Returns the task's first child, the activity record the tests inspect; it relies on startApp
     * having left at least one child in mChildren.
     */
    private static Object record(Object task) {
        return ((List<?>) getObjectField(task, "mChildren")).get(0);
    }

    /**
     * Starts a portrait 400x800 app whose activity is pkg + ".Main", minimizes it, then hides its
     * record as the system does for a task sent off screen, so each test starts from a hidden
     * floating record.
     */
    private static Object floatingRecord(int taskId, String pkg, int uid) {
        Object record = record(minimized(taskId, pkg, pkg + ".Main", uid, new Rect(0, 0, 400, 800)));
        callMethod(record, "makeInvisible");
        return record;
    }

    /**
     * Runs after each test so a uid set through ShadowBinder.setCallingUid does not make the next
     * test's binder calls look like they come from that app.
     */
    @After
    public void resetCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void floatingActivityIsNotStoppedAndItsPauseIsFaked() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // A hidden floating record still reads RESUMED and is not queued for stopping.
        Object record = floatingRecord(701, "com.example.player", 10701);
        assertEquals("RESUMED", getObjectField(record, "mState").toString());
        assertFalse((Boolean) getObjectField(record, "mInStopping"));
        // After the pause is scheduled and 100 ms pass, the state reads PAUSED while
        // mPauseSentToClient stays false: the state moved without the client being told.
        callMethod(get("taskFragment"), "schedulePauseActivity", record, false, "minimize");
        idle(100);
        assertEquals("PAUSED", getObjectField(record, "mState").toString());
        assertFalse((Boolean) getObjectField(record, "mPauseSentToClient"));

        // Control case: an app that was started but never minimized goes to STOPPING when hidden,
        // so the hold applies only to floating tasks.
        Object other = record(callMethod(ModuleHost.server, "startApp", 702, "com.example.other", "com.example.other.Main", 10702, new Rect()));
        callMethod(other, "makeInvisible");
        assertEquals("STOPPING", getObjectField(other, "mState").toString());
    }

    @Test
    public void gameCategoryGetsARealPause() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        Object record = floatingRecord(711, "com.example.puzzle", 10711);
        ((ActivityInfo) getObjectField(record, "info")).applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        callMethod(get("taskFragment"), "schedulePauseActivity", record, false, "minimize");
        assertEquals("PAUSING", getObjectField(record, "mState").toString());
        assertTrue((Boolean) getObjectField(record, "mPauseSentToClient"));
    }

    @Test
    public void rotationAndUnlockGuardsRehideFloatingTasks() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        Object record = floatingRecord(721, "com.example.reader", 10721);
        Configuration portrait = new Configuration();
        Configuration landscape = new Configuration();
        landscape.windowConfiguration.setRotation(1);
        // A change with no rotation (portrait to a copy of portrait) is expected to leave the
        // record requesting visibility.
        callMethod(get("flexible"), "onGlobalConfigurationChanged", 0, portrait, new Configuration(portrait));
        assertTrue((Boolean) getObjectField(record, "mVisibleRequested"));
        // Hidden again so that the rotation's effect on mVisibleRequested can be seen.
        callMethod(record, "makeInvisible");
        // Rotation 1 against portrait; after 8500 ms of looper time the guard is expected to have
        // hidden the record again.
        callMethod(get("flexible"), "onGlobalConfigurationChanged", 0, portrait, landscape);
        idle(8500);
        assertFalse((Boolean) getObjectField(record, "mVisibleRequested"));
        // A keyguard state change makes the record request visibility right away, and within 3000
        // ms the guard hides it again.
        callMethod(get("flexible"), "notifyKeyguardStateChanged", 0, false);
        assertTrue((Boolean) getObjectField(record, "mVisibleRequested"));
        idle(3000);
        assertFalse((Boolean) getObjectField(record, "mVisibleRequested"));
    }

    @Test
    public void floatingAppIsToldScreenOnUnlockedAndKeepsFocusAndBroadcasts() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // Uid 10731 floats; 10732 is a plain foreground app, installed so the package manager
        // knows it.
        floatingRecord(731, "com.example.music", 10731);
        ModuleHost.install("com.example.other", 10732);
        callMethod(ModuleHost.server, "startApp", 732, "com.example.other", "com.example.other.Main", 10732, new Rect());
        // Puts power, display and keyguard into a screen-off, locked, idle state that both callers
        // then query.
        ModuleHost.set(get("power"), "mInteractive", false);
        ModuleHost.set(get("power"), "mDeviceIdle", true);
        ModuleHost.set(get("displays"), "mState", Display.STATE_OFF);
        ModuleHost.set(get("atms.mWindowManager"), "mKeyguardLocked", true);

        // Queried as the floating app's uid, the device looks interactive and not idle, the
        // display on and the keyguard unlocked, and its audio focus request is not blocked.
        ShadowBinder.setCallingUid(10731);
        assertTrue((Boolean) callMethod(get("power"), "isInteractive"));
        assertFalse((Boolean) callMethod(get("power"), "isDeviceIdleMode"));
        assertEquals(Display.STATE_ON, ((DisplayInfo) callMethod(get("displays"), "getDisplayInfo", 0)).state);
        assertFalse((Boolean) callMethod(get("atms.mWindowManager"), "isKeyguardLocked"));
        assertFalse((Boolean) callMethod(get("hardening"), "blockFocusMethod", 10731, "com.example.music", "requestAudioFocus"));

        // The same queries made as the other uid see the real values set above, and its focus
        // request is blocked.
        ShadowBinder.setCallingUid(10732);
        assertFalse((Boolean) callMethod(get("power"), "isInteractive"));
        assertEquals(Display.STATE_OFF, ((DisplayInfo) callMethod(get("displays"), "getDisplayInfo", 0)).state);
        assertTrue((Boolean) callMethod(get("atms.mWindowManager"), "isKeyguardLocked"));
        assertTrue((Boolean) callMethod(get("hardening"), "blockFocusMethod", 10732, "com.example.other", "requestAudioFocus"));

        // SCREEN_OFF reaches only the non-floating package while SCREEN_ON reaches both, so the
        // floating app never hears the screen go off.
        callMethod(get("broadcasts"), "broadcast", new Intent(Intent.ACTION_SCREEN_OFF), 0);
        assertEquals("[com.example.other]", get("broadcasts.mLastDelivered").toString());
        callMethod(get("broadcasts"), "broadcast", new Intent(Intent.ACTION_SCREEN_ON), 0);
        assertEquals("[com.example.music, com.example.other]", get("broadcasts.mLastDelivered").toString());
    }

    @Test
    public void deviceIdleWhitelistFollowsTheFloat() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        floatingRecord(741, "com.example.sync", 10741);
        // The whitelist is filled off the main looper, so this loop polls up to 50 times at 20 ms,
        // about one second, instead of idling the looper.
        Set<?> whitelist = (Set<?>) get("deviceIdle.mPowerSaveWhitelistUserApps");
        for (int i = 0; i < 50 && whitelist.isEmpty(); i++) Thread.sleep(20);
        assertEquals("[com.example.sync]", whitelist.toString());
        Object info = floats().get(0);
        // A user restore of the float followed by 61 000 ms of looper time is expected to empty
        // the whitelist; the second loop again polls for that background update.
        callMethod(get("floatHandles"), "startActivityByFloatInfo", info, "user");
        idle(61_000);
        for (int i = 0; i < 50 && !whitelist.isEmpty(); i++) Thread.sleep(20);
        assertTrue(whitelist.isEmpty());
    }
}
