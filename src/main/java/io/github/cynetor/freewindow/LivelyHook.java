package io.github.cynetor.freewindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.window.ScreenCapture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dock previews and task lookup for MainHook: takes each floating task's snapshot from
 * system_server, shows it in a SurfaceView in the preview style last set, crops it at the dock
 * list's visible bottom, and finds a Task by id.
 */
final class LivelyHook {

    private static final String TAG = "[freewindow-lively]";
    // Same route as MirageWindowHook.taskAlive: mirage WMS -> mAtms -> mRootWindowContainer.
    private static final String MIRAGE_WMS_CLASS = "com.android.server.wm.OplusMirageWindowManagerService";

    private static volatile ClassLoader sClassLoader;
    private static volatile boolean sFixedAspect = true;
    /** Height over width, as MainHook's PREVIEW_ASPECT constants. */
    private static volatile float sAspect = 16f / 9f;
    /** Task id to the snapshot the dock's previews show; emptied by invalidate and release. */
    private static final Map<Integer, Bitmap> sSnapshots = new ConcurrentHashMap<>();

    private LivelyHook() {
    }

    static void install(ClassLoader classLoader) {
        sClassLoader = classLoader;
        try {
            XposedHelpers.findClass(MIRAGE_WMS_CLASS, classLoader);
            XposedBridge.log(TAG + " installed");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " window service unavailable: " + t.getMessage());
        }
    }

    private static Object atms(ClassLoader cl) {
        Class<?> wms = XposedHelpers.findClass(MIRAGE_WMS_CLASS, cl != null ? cl : sClassLoader);
        return XposedHelpers.getObjectField(XposedHelpers.callStaticMethod(wms, "getInstance"), "mAtms");
    }

    /** The system_server Task of that id, or null. */
    static Object taskById(ClassLoader cl, int taskId) {
        try {
            Object root = XposedHelpers.getObjectField(atms(cl), "mRootWindowContainer");
            return XposedHelpers.callMethod(root, "getRootTask", taskId);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " taskById " + taskId + " failed: " + t.getMessage());
            return null;
        }
    }

    static void setPreviewStyle(boolean fixedAspect, float aspect) {
        sFixedAspect = fixedAspect;
        sAspect = aspect;
    }

    /** Never null: without a snapshot the surface shows a plain dark panel. */
    static SurfaceView createSnapshotSurface(Context ctx, Object floatHandleInfo, ClassLoader cl) {
        final SurfaceView view = new SurfaceView(ctx);
        final Bitmap snapshot = snapshotOf(floatHandleInfo, cl);
        final boolean fixed = sFixedAspect;
        final float aspect = sAspect;
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { draw(holder, snapshot, fixed, aspect); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { draw(holder, snapshot, fixed, aspect); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        return view;
    }

    private static Bitmap snapshotOf(Object info, ClassLoader cl) {
        int taskId;
        try {
            taskId = XposedHelpers.getIntField(info, "taskId");
        } catch (Throwable t) {
            return null;
        }
        Bitmap cached = sSnapshots.get(taskId);
        if (cached != null) return cached;
        try {
            Object wms = XposedHelpers.getObjectField(atms(cl), "mWindowManager");
            Bitmap bmp = (Bitmap) XposedHelpers.callMethod(wms, "captureTaskBitmap", taskId,
                    new ScreenCapture.LayerCaptureArgs.Builder(null));
            if (bmp != null) sSnapshots.put(taskId, bmp);
            XposedBridge.log(TAG + " snapshot taskId=" + taskId
                    + (bmp == null ? " none" : " " + bmp.getWidth() + "x" + bmp.getHeight()));
            return bmp;
        } catch (Throwable t) {
            XposedBridge.log(TAG + " snapshot taskId=" + taskId + " failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * With a fixed aspect the snapshot is centre-cropped to the surface's shape (to the style's
     * aspect while the surface has no size), then scaled to the surface.
     */
    private static void draw(SurfaceHolder holder, Bitmap snapshot, boolean fixed, float aspect) {
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        try {
            canvas.drawColor(0xFF202020);
            if (snapshot == null) return;
            if (canvas.getWidth() > 0 && canvas.getHeight() > 0) aspect = canvas.getHeight() / (float) canvas.getWidth();
            int w = snapshot.getWidth();
            int h = snapshot.getHeight();
            Rect src = new Rect(0, 0, w, h);
            if (fixed && aspect > 0f) {
                if (h > w * aspect) {
                    int ch = (int) (w * aspect);
                    src.set(0, (h - ch) / 2, w, (h + ch) / 2);
                } else {
                    int cw = (int) (h / aspect);
                    src.set((w - cw) / 2, 0, (w + cw) / 2, h);
                }
            }
            canvas.drawBitmap(snapshot, src, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** Clips the preview so nothing shows below the given on-screen bottom. */
    static void cropSnapshot(SurfaceView view, int visibleBottom) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int visible = visibleBottom - loc[1];
        if (visible >= view.getHeight()) {
            view.setClipBounds(null);
        } else {
            view.setClipBounds(new Rect(0, 0, view.getWidth(), Math.max(0, visible)));
        }
    }

    /** Whether that task's snapshot is wider than tall; false when there is none. */
    static boolean snapshotIsLandscape(Object floatHandleInfo) {
        try {
            Bitmap bmp = sSnapshots.get(XposedHelpers.getIntField(floatHandleInfo, "taskId"));
            return bmp != null && bmp.getWidth() > bmp.getHeight();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The dock's snapshots are stale (e.g. after a rotation): the next previews retake them. */
    static void invalidateSnapshot(Object info) {
        sSnapshots.clear();
        XposedBridge.log(TAG + " snapshots invalidated");
    }

    /** The dock closed: frees the snapshots its previews held. */
    static void releaseSnapshot(Object info) {
        for (Bitmap bmp : sSnapshots.values()) bmp.recycle();
        sSnapshots.clear();
        XposedBridge.log(TAG + " snapshots released");
    }
}
