/*
 * Checks that a minimized game, recognised here by a Unity player activity, is hung up on a mirage
 * display instead of being sent to the back. It also checks that the hang-up ends when the game is
 * restored, when its task dies or when the host releases the display. displays reads the module's
 * cast-mode map keyed by display id, and movedBack tries moveTaskToBack and reports whether it
 * took effect.
 */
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

import android.graphics.Rect;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class MirageTest {

    private static final String UNITY = "com.unity3d.player.UnityPlayerActivity";

    private static Map<?, ?> displays() {
        return (Map<?, ?>) get("mirageDisplays.mCastModes");
    }

    /**
     * Calls the hooked moveTaskToBack and then reads the task's own flag, so false means the move
     * was blocked.
     */
    private static boolean movedBack(Object task) {
        callMethod(get("mirageWindows"), "moveTaskToBack", task);
        return (Boolean) getObjectField(task, "mMovedToBack");
    }

    @Test
    public void minimizedGameHangsUpOnMirageDisplayUntilRestored() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        Object game = minimized(801, "com.example.racing", UNITY, 10801, new Rect(0, 0, 800, 400));
        idle(3000);
        // After 3000 ms the map holds a single entry for display 2, the task stays resumed and it
        // cannot be moved back.
        assertEquals("{2=4}", displays().toString());
        assertTrue((Boolean) getObjectField(game, "mResumed"));
        assertFalse(movedBack(game));
        // Asking the handle to remove this float neither marks it for removal nor drops it from
        // the list.
        callMethod(get("floatHandles"), "removeFloatHandle", 801, null, true, 5);
        assertFalse((Boolean) callMethod(get("floatHandles"), "isNeedRemoveFloat", 801));
        assertEquals(1, floats().size());

        Object info = floats().get(0);
        // A user restore releases the display within 1500 ms, and moving the task to the back
        // works again.
        callMethod(get("floatHandles"), "startActivityByFloatInfo", info, "user");
        idle(1500);
        assertTrue(displays().isEmpty());
        assertTrue(movedBack(game));
    }

    @Test
    public void hostReleaseWithinRestoreDelayIsTheOnlyRelease() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(831, "com.example.kart", UNITY, 10831, new Rect(0, 0, 800, 400));
        idle(3000);
        Object info = floats().get(0);
        callMethod(get("floatHandles"), "startActivityByFloatInfo", info, "user");
        // The host releases display 2 right after the restore, before its 1500 ms pass; the
        // released list must then hold exactly one 2.
        callMethod(get("mirageDisplays"), "releaseVirtualDisplayDevice", 2);
        idle(1500);
        assertEquals("[2]", get("mirageDisplays.mReleased").toString());
    }

    @Test
    public void ordinaryAppIsNotHungUp() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // A portrait app with an ordinary activity gets no cast-mode entry and is moved back
        // normally.
        Object app = minimized(811, "com.example.notes", "com.example.notes.Main", 10811, new Rect(0, 0, 400, 800));
        idle(3000);
        assertTrue(displays().isEmpty());
        assertTrue(movedBack(app));
    }

    @Test
    public void gameWithRefusedMirageDisplayIsNotHungUp() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // With mNextDisplayId forced to 0, the game gets no cast-mode entry and is moved back like
        // any app.
        ModuleHost.set(get("mirageDisplays"), "mNextDisplayId", 0);
        Object game = minimized(841, "com.example.chess", UNITY, 10841, new Rect(0, 0, 800, 400));
        idle(3000);
        assertTrue(displays().isEmpty());
        assertTrue(movedBack(game));
    }

    @Test
    public void deadGameTaskIsReapedAndHostReleaseClearsHangUp() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(821, "com.example.rpg", UNITY, 10821, new Rect(0, 0, 800, 400));
        // The two games take display ids 2 and 3 in start order.
        Object second = minimized(822, "com.example.shooter", UNITY, 10822, new Rect(0, 0, 800, 400));
        idle(100);
        assertEquals(2, displays().size());
        ((Map<?, ?>) get("atms.mRootWindowContainer.mTasks")).remove(821);
        idle(6500);
        assertEquals("{3=4}", displays().toString());
        // Once the host releases display 3, the surviving game's hang-up ends and it can be moved
        // back.
        callMethod(get("mirageDisplays"), "releaseVirtualDisplayDevice", 3);
        assertTrue(movedBack(second));
    }
}
