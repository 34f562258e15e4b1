/* Stand-in for the ROM's system_server class of that name (a host that can't run here): only what the module reads or calls. */
package com.android.server.am;

import android.content.Intent;
import android.os.Bundle;

import host.Framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Delivers a broadcast to each registered package that is not excluded. */
public class BroadcastController {
    public final List<String> mRegisteredPackages = new ArrayList<>();
    public final List<String> mLastDelivered = new ArrayList<>();

    final int broadcastIntentLocked(Object callerApp, String callerPackage, String callerFeatureId, Intent intent,
            String resolvedType, Object resultToApp, Object resultTo, int resultCode, String resultData,
            Bundle resultExtras, String[] requiredPermissions, String[] excludedPermissions,
            String[] excludedPackages, int appOp, Bundle bOptions, boolean ordered, boolean sticky,
            int callingPid, int callingUid, int realCallingUid, int realCallingPid, int userId) {
        return (Integer) Framework.call(BroadcastController.class, "broadcastIntentLocked", this, new Object[]{
                callerApp, callerPackage, callerFeatureId, intent, resolvedType, resultToApp, resultTo, resultCode,
                resultData, resultExtras, requiredPermissions, excludedPermissions, excludedPackages, appOp, bOptions,
                ordered, sticky, callingPid, callingUid, realCallingUid, realCallingPid, userId}, a -> {
            // Delivery here is filtered only by excludedPackages; the intent, permissions and user
            // id are ignored, unlike AOSP, which resolves receivers from the intent and checks
            // permissions.
            List<String> excluded = a[12] == null ? new ArrayList<>() : Arrays.asList((String[]) a[12]);
            mLastDelivered.clear();
            for (String p : mRegisteredPackages) if (!excluded.contains(p)) mLastDelivered.add(p);
            return 0;
        });
    }

    public int broadcast(Intent intent, int userId) {
        return broadcastIntentLocked(null, "android", null, intent, null, null, null, 0, null, null, null, null,
                null, -1, null, false, false, 0, 1000, 1000, 0, userId);
    }
}
