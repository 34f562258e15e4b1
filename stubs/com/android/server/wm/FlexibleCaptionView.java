/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import host.Framework;

/** The caption bar of a floating window. */
public class FlexibleCaptionView extends FrameLayout {

    public static class RegionManager {
        /** Where the three-dot menu button sits. */
        public final Rect mHandleButtonRegion = new Rect();
    }

    /**
     * The touchable region as rectangles in plain Java: android.graphics.Region's native side does
     * nothing under Robolectric's graphics. Supports the rectangle difference the caption needs.
     */
    public static class TouchRegion extends Region {
        private final Rect mBounds = new Rect();
        private final java.util.List<Rect> mCuts = new java.util.ArrayList<>();

        public TouchRegion(int left, int top, int right, int bottom) {
            mBounds.set(left, top, right, bottom);
        }

        @Override
        public boolean op(int left, int top, int right, int bottom, Op op) {
            if (op != Op.DIFFERENCE) throw new UnsupportedOperationException(op.name());
            mCuts.add(new Rect(left, top, right, bottom));
            return true;
        }

        @Override
        public boolean contains(int x, int y) {
            if (!mBounds.contains(x, y)) return false;
            for (Rect cut : mCuts) if (cut.contains(x, y)) return false;
            return true;
        }
    }

    public final RegionManager mFlexibleCaptionViewRegionMgr = new RegionManager();
    public int mActionFlag = 1;
    public Region mTouchableRegion;
    public boolean mMenuShown;

    public FlexibleCaptionView(Context context) {
        super(context);
    }

    /** Applies the region in which the caption takes touches. */
    public void updateTouchableRegion(Region region) {
        Framework.call(FlexibleCaptionView.class, "updateTouchableRegion", this, new Object[]{region}, a -> {
            mTouchableRegion = (Region) a[0];
            return null;
        });
    }

    /** A tap on the menu button opens the caption menu. */
    public boolean onSingleTapUp(MotionEvent e) {
        return (Boolean) Framework.call(FlexibleCaptionView.class, "onSingleTapUp", this, new Object[]{e}, a -> {
            MotionEvent ev = (MotionEvent) a[0];
            if (mActionFlag == 1 && mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.contains((int) ev.getX(), (int) ev.getY())) {
                mMenuShown = true;
            }
            return true;
        });
    }
}
