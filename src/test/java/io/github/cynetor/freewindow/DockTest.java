package io.github.cynetor.freewindow;

import static io.github.cynetor.freewindow.ModuleHost.dockCards;
import static io.github.cynetor.freewindow.ModuleHost.floats;
import static io.github.cynetor.freewindow.ModuleHost.get;
import static io.github.cynetor.freewindow.ModuleHost.idle;
import static io.github.cynetor.freewindow.ModuleHost.minimized;
import static io.github.cynetor.freewindow.XposedHelpers.callMethod;
import static io.github.cynetor.freewindow.XposedHelpers.getObjectField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerActivityManager.class)
public class DockTest {

    /**
     * Starts a float from the handle with the source "click", then idles 600 before the caller
     * inspects the dock.
     */
    private static void click(Object info) {
        callMethod(get("handleView"), "startFlexibleFreeformFromHandleView", info, "click");
        idle(600);
    }

    /**
     * The label is the second child of the card's first child; the assertions expect the package's
     * last segment, e.g. com.example.maps gives maps.
     */
    private static String label(View card) {
        return ((TextView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Height over width of the snapshot part a preview draws, on a canvas of the preview's size. */
    private static float drawnAspect(View preview) {
        // The canvas records the source rect of drawBitmap instead of drawing, and every callback
        // LivelyHook registered gets it through the fake holder. The result is the crop that
        // LivelyHook.draw picks for a canvas of the preview's layout size.
        Rect[] from = new Rect[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(preview.getLayoutParams().width,
                preview.getLayoutParams().height, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { from[0] = src; }
        };
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Canvas lockCanvas() { return canvas; }
        };
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // For instance, a 400 by 800 bitmap on a canvas with aspect 16/9 is cropped to 400 by 711
        // (800 > 400 × 1.78), giving 711/400 ≈ 1.78.
        return from[0].height() / (float) from[0].width();
    }

    @Test
    public void handleClickOpensDockAndCardTapRestoresThroughOfficialPath() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // Task 401 is minimized before 402, and the dock lists the newer task first, so maps comes
        // before mail.
        Object task = minimized(401, "com.example.mail", "com.example.mail.Main", 10401, new Rect(0, 0, 400, 800));
        minimized(402, "com.example.maps", "com.example.maps.Main", 10402, new Rect(0, 0, 400, 800));
        // lively is true on the minimized task's mExt, and the card tap below must turn it false.
        assertTrue((Boolean) getObjectField(getObjectField(task, "mExt"), "lively"));

        click(floats().get(0));
        ViewGroup cards = dockCards();
        assertEquals(2, cards.getChildCount());
        assertEquals("maps", label(cards.getChildAt(0)));
        assertEquals("mail", label(cards.getChildAt(1)));

        // Tapping the mail card restores task 401 through floatHandles, which records it as
        // mLastStarted. The dock closes and one float is left.
        cards.getChildAt(1).performClick();
        idle(2000);
        assertNull(dockCards());
        assertEquals(401, getObjectField(get("floatHandles.mLastStarted"), "taskId"));
        assertFalse((Boolean) getObjectField(getObjectField(task, "mExt"), "lively"));
        assertEquals(1, floats().size());
    }

    @Test
    public void clearAllRemovesEveryFloatAndForceStops() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(411, "com.example.a", "com.example.a.Main", 10411, new Rect(0, 0, 400, 800));
        minimized(412, "com.example.b", "com.example.b.Main", 10412, new Rect(0, 0, 400, 800));
        click(floats().get(0));
        // The dock root sits two parents above the card list, and its second child is the control
        // that clears every float.
        ViewGroup dock = (ViewGroup) dockCards().getParent().getParent();
        dock.getChildAt(1).performClick();
        idle(600);
        assertNull(dockCards());
        assertEquals(0, floats().size());
        // Both packages appear in the force-stop record, in the order their floats were listed.
        assertEquals("[com.example.a/0, com.example.b/0]", get("ams.mForceStopped").toString());
    }

    @Test
    public void menuCancelsRunningAndCloseLeavesAll() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(421, "com.example.c", "com.example.c.Main", 10421, new Rect(0, 0, 400, 800));
        minimized(422, "com.example.d", "com.example.d.Main", 10422, new Rect(0, 0, 400, 800));
        click(floats().get(0));
        // The first menu item leaves the dock open and both floats alive. The second, on the same
        // card, closes the dock, removes that float and force-stops only com.example.d, the newest
        // task.
        ModuleHost.menu(dockCards().getChildAt(0), "关闭");
        assertNotNull(dockCards());
        assertEquals(2, floats().size());
        ModuleHost.menu(dockCards().getChildAt(0), "取消运行");
        idle(600);
        assertNull(dockCards());
        assertEquals(1, floats().size());
        assertEquals("[com.example.d/0]", get("ams.mForceStopped").toString());
    }

    @Test
    public void tapWithThreeFloatsOpensDockListingAll() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        minimized(431, "com.example.e", "com.example.e.Main", 10431, new Rect(0, 0, 400, 800));
        minimized(432, "com.example.f", "com.example.f.Main", 10432, new Rect(0, 0, 400, 800));
        minimized(433, "com.example.g", "com.example.g.Main", 10433, new Rect(0, 0, 400, 800));
        // A single tap on the handle with three floats opens the dock without starting any task,
        // so mLastStarted stays null.
        assertTrue((Boolean) callMethod(get("handleView"), "onSingleTapUp",
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        idle(600);
        assertEquals(3, dockCards().getChildCount());
        assertNull(get("floatHandles.mLastStarted"));
        ModuleHost.tapOutside();
        assertNull(dockCards());
    }

    @Test
    public void previewsFollowSnapshotShapeCropAndRebuildOnRotation() throws Exception {
        ModuleHost.boot(Collections.emptyMap());
        // Task 441 is landscape (800 by 400) and the other two are portrait. Being oldest, the
        // video card comes third and chat second.
        minimized(441, "com.example.video", "com.example.video.Main", 10441, new Rect(0, 0, 800, 400));
        minimized(442, "com.example.chat", "com.example.chat.Main", 10442, new Rect(0, 0, 400, 800));
        minimized(443, "com.example.news", "com.example.news.Main", 10443, new Rect(0, 0, 400, 800));
        click(floats().get(0));
        ViewGroup cards = dockCards();
        // Child 1 of a card is its preview SurfaceView.
        View chat = ((ViewGroup) cards.getChildAt(1)).getChildAt(1);
        View video = ((ViewGroup) cards.getChildAt(2)).getChildAt(1);
        // Portrait snapshots get 16/9 previews and the landscape one gets 9/16, and the drawn crop
        // matches each preview's shape.
        assertEquals(16f / 9f, chat.getLayoutParams().height / (float) chat.getLayoutParams().width, 0.02f);
        assertEquals(9f / 16f, video.getLayoutParams().height / (float) video.getLayoutParams().width, 0.02f);
        assertEquals(16f / 9f, drawnAspect(chat), 0.02f);
        assertEquals(9f / 16f, drawnAspect(video), 0.02f);
        // cropSnapshot has clipped the third preview short of its full height, at the dock list's
        // visible bottom.
        Rect clip = video.getClipBounds();
        assertNotNull(clip);
        assertTrue(clip.height() < video.getHeight());
        // Three captures, one for each task on first opening.
        assertEquals(3, get("atms.mWindowManager.mCaptures"));

        // The rotation invalidates the snapshots, so the rebuilt dock captures all three again
        // (6), with portrait previews now at 13/9. Closing releases them, so reopening in portrait
        // captures once more per task (9).
        RuntimeEnvironment.setQualifiers("+land");
        idle(1500);
        cards = dockCards();
        assertEquals(3, cards.getChildCount());
        chat = ((ViewGroup) cards.getChildAt(1)).getChildAt(1);
        assertEquals(13f / 9f, chat.getLayoutParams().height / (float) chat.getLayoutParams().width, 0.02f);
        assertEquals(6, get("atms.mWindowManager.mCaptures"));
        ModuleHost.tapOutside();
        RuntimeEnvironment.setQualifiers("+port");
        click(floats().get(0));
        assertEquals(9, get("atms.mWindowManager.mCaptures"));
        ModuleHost.tapOutside();
    }
}
