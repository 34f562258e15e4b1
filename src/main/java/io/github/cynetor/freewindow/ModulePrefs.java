package io.github.cynetor.freewindow;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Single source of truth for where the module's switches are stored.
 * Opens the prefs world-readable when allowed, otherwise private, and
 * relaxes the file permissions so other processes can read the file.
 */
public final class ModulePrefs {

    public static final String NAME = "freewindow_prefs";
    public static final String PKG = "io.github.cynetor.freewindow";

    private ModulePrefs() {}

    public static SharedPreferences get(Context ctx) {
        SharedPreferences prefs;
        try {
            @SuppressWarnings("deprecation")
            int worldReadable = Context.MODE_WORLD_READABLE;
            prefs = ctx.getSharedPreferences(NAME, worldReadable);
        } catch (SecurityException e) {
            // Expected on API 24+ where MODE_WORLD_READABLE was removed.
            prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        // If an older build put values in the private prefs, migrate them.
        migrateOldPrivatePrefs(ctx, prefs);
        // Runs after migration so a file just written by migrateOldPrivatePrefs also gets the
        // readable bit.
        makePrefsReadable(ctx);
        return prefs;
    }

    /**
     * Sets the world-execute bit on the app data dir and its shared_prefs dir
     * and makes the prefs XML world-readable, so a process under another uid
     * can read the file by path.
     */
    public static void makePrefsReadable(Context ctx) {
        try {
            File dataDir = ctx.getFilesDir().getParentFile();
            if (dataDir == null) return; // /data/data/<pkg>
            // Execute for all users lets other uids traverse the directory to a known path without
            // being able to list it.
            dataDir.setExecutable(true, false);
            File prefsDir = new File(dataDir, "shared_prefs");
            prefsDir.setExecutable(true, false);
            File xml = new File(prefsDir, NAME + ".xml");
            // Before the first commit the file does not exist, so there is nothing to relax; the
            // next get() call covers it.
            if (xml.exists()) xml.setReadable(true, false);
        } catch (Throwable ignored) {
            // Best effort.
        }
    }

    private static void migrateOldPrivatePrefs(Context ctx, SharedPreferences dest) {
        // Only the four original keys are checked and copied; auto_wireless_adb and
        // unlock_float_limit are never migrated.
        if (dest.contains(SettingsActivity.KEY_HIDE_BOTTOM_BAR)
                || dest.contains(SettingsActivity.KEY_HIDE_THREE_DOT)
                || dest.contains(SettingsActivity.KEY_ENABLE_DOCK)
                || dest.contains(SettingsActivity.KEY_KEEP_ALIVE)) {
            return; // already migrated
        }
        // Same instance when get() fell back to MODE_PRIVATE; nothing to copy.
        SharedPreferences old = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (old == dest) return;
        if (!old.contains(SettingsActivity.KEY_HIDE_BOTTOM_BAR)
                && !old.contains(SettingsActivity.KEY_HIDE_THREE_DOT)
                && !old.contains(SettingsActivity.KEY_ENABLE_DOCK)
                && !old.contains(SettingsActivity.KEY_KEEP_ALIVE)) {
            return; // nothing to migrate
        }
        // commit() is synchronous, so the copied values are on disk before get() relaxes the
        // file's permissions. Keys missing in the old store are copied as true.
        dest.edit()
                .putBoolean(SettingsActivity.KEY_HIDE_BOTTOM_BAR,
                        old.getBoolean(SettingsActivity.KEY_HIDE_BOTTOM_BAR, true))
                .putBoolean(SettingsActivity.KEY_HIDE_THREE_DOT,
                        old.getBoolean(SettingsActivity.KEY_HIDE_THREE_DOT, true))
                .putBoolean(SettingsActivity.KEY_ENABLE_DOCK,
                        old.getBoolean(SettingsActivity.KEY_ENABLE_DOCK, true))
                .putBoolean(SettingsActivity.KEY_KEEP_ALIVE,
                        old.getBoolean(SettingsActivity.KEY_KEEP_ALIVE, true))
                .commit();
    }
}
