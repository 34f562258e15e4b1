/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.oplus.miragewindow;

import android.os.Bundle;

public class OplusMirageOptions {
    private final int mCastMode;

    private OplusMirageOptions(int castMode) {
        mCastMode = castMode;
    }

    public static OplusMirageOptions makeBackgroundStreamModeOptions() {
        return new OplusMirageOptions(4);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("mirage:castmode", mCastMode);
        return b;
    }
}
