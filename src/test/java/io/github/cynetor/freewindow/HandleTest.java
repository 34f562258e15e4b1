/*
 * Robolectric tests of the floating handle's side effects. Muting and unmuting an app go through
 * its dock card's menu, and a mute holds until every process of the app is gone. The handle's icon
 * list shows only the newest float and keeps its first icon drawn after all floats are started.
 */
package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.ModuleHost.dockCards;
import static io.github.cynetor.freewindow.ModuleHost.floats;
import static io.github.cynetor.freewindow.ModuleHost.get;
import static io.github.cynetor.freewindow.ModuleHost.idle;
import static io.github.cynetor.freewindow.ModuleHost.minimized;
import static io.github.cynetor.freewindow.ModuleHost.volume;
import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getObjectField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class HandleTest {

    /**
     * Opens the dock from the first float, picks the item on the first card, then taps outside, so
     * each call starts and ends with the dock closed.
     */
    private static void menu(String item) {
        callMethod(get("handleView"), "startFlexibleFreeformFromHandleView", floats().get(0), "click");
        idle(600);
        ModuleHost.menu(dockCards().getChildAt(0), item);
        ModuleHost.tapOutside();
    }

    @Test
    public void muteAndUnmuteThroughDockMenu() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(601, "com.example.radio", "com.example.radio.Main", 10601, new Rect(0, 0, 400, 800));
        menu("启动静音");
        // The uid's volume drops to 0 after one menu item and is back at 1 after the other.
        assertEquals(0f, volume(10601), 0f);
        menu("取消静音");
        assertEquals(1f, volume(10601), 0f);
    }

    @Test
    public void muteRestoredOnlyOnceEveryProcessOfTheAppIsGone() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(611, "com.example.podcast", "com.example.podcast.Main", 10611, new Rect(0, 0, 400, 800));
        ApplicationInfo second = new ApplicationInfo();
        second.packageName = "com.example.podcast";
        second.uid = 10611;
        Object remote = callMethod(get("ams"), "startProcess", second);
        menu("启动静音");
        // Cleaning up only this second process leaves the first one alive, so the mute must hold
        // until killProcesses ends the rest.
        callMethod(get("ams"), "cleanUpApplicationRecordLocked", remote, 0);
        idle(1500);
        assertEquals(0f, volume(10611), 0f);
        ModuleHost.killProcesses("com.example.podcast");
        assertEquals(1f, volume(10611), 0f);
    }

    @Test
    public void handleShowsNewestIconAndRepaintsFromMemoryWhenEmpty() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(621, "com.example.x", "com.example.x.Main", 10621, new Rect(0, 0, 400, 800));
        minimized(622, "com.example.y", "com.example.y.Main", 10622, new Rect(0, 0, 400, 800));
        // Two floats are minimized, but the adapter holds one entry, the newer package
        // com.example.y.
        List<?> icons = (List<?>) getObjectField(get("handleView.mIconListAdapter"), "mFloatIconViewInfoList");
        assertEquals(1, icons.size());
        assertEquals("com.example.y", getObjectField(icons.get(0), "packageName"));

        // After starting every float none is minimized, yet the first icon view stays visible with
        // a drawable and the list still has one entry.
        for (Object info : floats()) {
            callMethod(get("floatHandles"), "startActivityByFloatInfo", info, "user");
        }
        ImageView first = (ImageView) get("handleView.mIconViewFir");
        assertEquals(View.VISIBLE, first.getVisibility());
        assertNotNull(first.getDrawable());
        assertEquals(1, ((List<?>) getObjectField(get("handleView.mIconListAdapter"), "mFloatIconViewInfoList")).size());
    }
}
