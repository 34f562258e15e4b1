/*
 * Robolectric tests that build the system_server caption view through ModuleHost and check what
 * the module's hooks do to it. Booted with an empty switch map, the bottom bar views are gone, the
 * menu button is detached, and a tap at x 650 is swallowed and carved out of the touchable region.
 * With both switches off, all of that stays untouched.
 */
package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getObjectField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class CaptionTest {

    private static View caption() throws Exception {
        View caption = (View) XposedHelpers.newInstance(ModuleHost.serverClass("com.android.server.wm.FlexibleTaskCaptionView"),
                RuntimeEnvironment.getApplication());
        callMethod(caption, "initCaptionView");
        return caption;
    }

    /**
     * Feeds an 800 by 100 touch region, so both (650, 50) and (300, 50) lie inside the rectangle
     * before any carving.
     */
    private static Region touchable(View caption) throws Exception {
        callMethod(caption, "updateTouchableRegion", XposedHelpers.newInstance(
                ModuleHost.serverClass("com.android.server.wm.FlexibleCaptionView$TouchRegion"), 0, 0, 800, 100));
        return (Region) getObjectField(caption, "mTouchableRegion");
    }

    /**
     * Returns mMenuShown after a single tap-up at (x, y), so true means the tap reached the menu.
     */
    private static boolean tap(View caption, int x, int y) {
        callMethod(caption, "onSingleTapUp", MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return (Boolean) getObjectField(caption, "mMenuShown");
    }

    @Test
    public void bottomBarHiddenAndThreeDotMenuRemovedSwallowedAndCarved() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        View caption = caption();
        for (String f : new String[]{"mBottomFrame", "mBottomHandleView", "mBottomHandleLongView"}) {
            assertEquals(View.GONE, ((View) getObjectField(caption, f)).getVisibility());
        }
        assertNull(((View) getObjectField(caption, "mMenuButton")).getParent());
        // The tap at 650 does not show the menu and that point is left out of the touchable
        // region, while 300 on the same row stays in.
        assertFalse(tap(caption, 650, 50));
        Region region = touchable(caption);
        assertFalse(region.contains(650, 50));
        assertTrue(region.contains(300, 50));
    }

    @Test
    public void switchesOffLeaveCaptionAsIs() throws Exception {
        Map<String, Boolean> off = new HashMap<>();
        off.put(SettingsActivity.KEY_HIDE_BOTTOM_BAR, false);
        off.put(SettingsActivity.KEY_HIDE_THREE_DOT, false);
        ModuleHost.boot(off);
        View caption = caption();
        assertEquals(View.VISIBLE, ((View) getObjectField(caption, "mBottomFrame")).getVisibility());
        assertNotNull(((View) getObjectField(caption, "mMenuButton")).getParent());
        assertTrue(touchable(caption).contains(650, 50));
        assertTrue(tap(caption, 650, 50));
    }
}
