/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import host.Framework;

/** A floating task's caption: the three-dot menu button on top, the handle bar at the bottom. */
public class FlexibleTaskCaptionView extends FlexibleCaptionView {
    public ImageView mMenuButton;
    public View mBottomFrame;
    public View mBottomHandleView;
    public View mBottomHandleLongView;

    public FlexibleTaskCaptionView(Context context) {
        super(context);
    }

    public void initCaptionView() {
        Framework.call(FlexibleTaskCaptionView.class, "initCaptionView", this, new Object[0], a -> {
            Context c = getContext();
            mMenuButton = new ImageView(c);
            mMenuButton.setContentDescription("更多");
            mMenuButton.setClickable(true);
            addView(mMenuButton);
            mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.set(600, 0, 700, 100);
            FrameLayout bottom = new FrameLayout(c);
            mBottomHandleView = new View(c);
            mBottomHandleLongView = new View(c);
            bottom.addView(mBottomHandleView);
            bottom.addView(mBottomHandleLongView);
            addView(bottom);
            mBottomFrame = bottom;
            return null;
        });
    }
}
