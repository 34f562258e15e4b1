/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.wm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class FlexibleWindowUtils {
    private FlexibleWindowUtils() { }

    /** The app's icon drawn into a bitmap, or null when the package is unknown. */
    public static Bitmap getAdjustAppBitmap(Context context, String packageName, int userId) {
        try {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(packageName, 0));
            Bitmap bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 96, 96);
            icon.draw(new Canvas(bmp));
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
