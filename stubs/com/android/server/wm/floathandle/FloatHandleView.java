/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm.floathandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.server.wm.FloatHandleController;
import com.android.server.wm.FlexibleWindowUtils;

import host.Framework;

import java.util.ArrayList;
import java.util.List;

/** The float handle at the screen edge: the minimized apps' icons. */
public class FloatHandleView extends FrameLayout {
    public final FloatIconListAdapter mIconListAdapter = new FloatIconListAdapter();
    public final ImageView mIconViewFir;
    public int mCurrentMode = 4;
    public boolean mForceHidden;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public FloatHandleView(Context context) {
        super(context);
        mIconViewFir = new ImageView(context);
        addView(mIconViewFir);
        FloatHandleController.getInstance().mFloatManager.mView = this;
    }

    /** Its window runs on system_server's UI thread, the main looper here. */
    @Override
    public Handler getHandler() {
        // android.view.View.getHandler gives null while the view is not attached to a window; this
        // stub instead falls back to a Handler on the main looper, so work posted from a detached
        // float handle still runs.
        Handler attached = super.getHandler();
        return attached != null ? attached : mUiHandler;
    }

    @SuppressWarnings("unchecked")
    public List<FloatHandleInfo> getFloatHandleInfoList() {
        return (List<FloatHandleInfo>) Framework.call(FloatHandleView.class, "getFloatHandleInfoList", this, new Object[0],
                a -> new ArrayList<>(FloatHandleController.getInstance().getFloatHandleInfoList()));
    }

    /** Brings the app back from the handle as a floating window. */
    public boolean startFlexibleFreeformFromHandleView(FloatHandleInfo info, String reason) {
        return (Boolean) Framework.call(FloatHandleView.class, "startFlexibleFreeformFromHandleView", this,
                new Object[]{info, reason}, a -> {
                    FloatHandleController.getInstance().startActivityByFloatInfo((FloatHandleInfo) a[0], (String) a[1]);
                    return true;
                });
    }

    /** A tap brings back the newest app. */
    public boolean onSingleTapUp(MotionEvent e) {
        return (Boolean) Framework.call(FloatHandleView.class, "onSingleTapUp", this, new Object[]{e}, a -> {
            List<FloatHandleInfo> infos = getFloatHandleInfoList();
            return !infos.isEmpty() && startFlexibleFreeformFromHandleView(infos.get(infos.size() - 1), "onSingleTapUp");
        });
    }

    /** One icon per app in the list; the first icon view shows the head, or hides when empty. */
    public void updateIconStyle() {
        Framework.call(FloatHandleView.class, "updateIconStyle", this, new Object[0], a -> {
            List<FloatHandleInfo> infos = getFloatHandleInfoList();
            mIconListAdapter.setFloatIconViewInfoList(new ArrayList<>());
            for (FloatHandleInfo info : infos) {
                mIconListAdapter.addFloatIconViewInfo(new FloatIconViewInfo(FlexibleWindowUtils.getAdjustAppBitmap(
                        getContext(), info.getPackageName(), info.getUserId()), info.getPackageName(), info.taskId));
            }
            if (mIconListAdapter.mFloatIconViewInfoList.isEmpty()) {
                mIconViewFir.setImageDrawable(null);
                mIconViewFir.setVisibility(GONE);
            } else {
                mIconViewFir.setImageBitmap(mIconListAdapter.mFloatIconViewInfoList.get(0).bitmap);
                mIconViewFir.setVisibility(VISIBLE);
            }
            return null;
        });
    }

    public void setForceHidden(boolean hidden) { mForceHidden = hidden; }

    void startSwitchModeAnimation(int fromMode, int toMode) { mCurrentMode = toMode; }

    public static class FloatIconListAdapter {
        public List<FloatIconViewInfo> mFloatIconViewInfoList = new ArrayList<>();

        public boolean addFloatIconViewInfo(FloatIconViewInfo info) {
            return (Boolean) Framework.call(FloatIconListAdapter.class, "addFloatIconViewInfo", this, new Object[]{info},
                    a -> mFloatIconViewInfoList.add((FloatIconViewInfo) a[0]));
        }

        public void setFloatIconViewInfoList(List<FloatIconViewInfo> list) { mFloatIconViewInfoList = list; }

        public void notifyDataSetChanged() { }
    }

    public static class FloatIconViewInfo {
        public final Bitmap bitmap;
        public final String packageName;
        public final int handleId;

        public FloatIconViewInfo(Bitmap bitmap, String packageName, int handleId) {
            this.bitmap = bitmap;
            this.packageName = packageName;
            this.handleId = handleId;
        }
    }
}
