/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm.floathandle;

/** Owns the float handle's window. */
public class FloatManager {
    public FloatHandleView mView;
    public boolean mShowing = true;

    public void hideFloatHandleView() { mShowing = false; }
    public void showFloatHandleView() { mShowing = true; }
    public FloatHandleView getView() { return mView; }
}
