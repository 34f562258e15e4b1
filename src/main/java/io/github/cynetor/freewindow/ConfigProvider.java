/*
 * Publishes the module's six switches to other processes. Each query loosens the file permissions
 * on the prefs through ModulePrefs, reads the current values, and returns them in a new two-column
 * cursor. Nothing is cached between calls. The provider is read-only: insert returns null, and
 * delete and update report zero rows changed.
 */
package io.github.cynetor.freewindow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Exposes the module's six toggles through a ContentProvider so another
 * process can read them with ContentResolver.query() on {@link #CONFIG_URI}.
 * Each row is a key and its value as 1 (on) or 0 (off).
 */
public class ConfigProvider extends ContentProvider {

    public static final String AUTHORITY = "io.github.cynetor.freewindow.config";
    /**
     * query never inspects the uri, so any path under AUTHORITY returns the same rows.
     */
    public static final Uri CONFIG_URI = Uri.parse("content://" + AUTHORITY + "/config");

    @Override
    public boolean onCreate() {
        // Nothing is loaded here; the prefs are read again on every query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        ModulePrefs.makePrefsReadable(getContext());
        SharedPreferences prefs = ModulePrefs.get(getContext());
        // Column "key" holds the setting name and column "value" holds an int, 1 or 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        // Row names are literal strings that equal the SettingsActivity key constants. The
        // defaults match syncFromPrefs, so before any write a reader sees what the UI shows:
        // auto_wireless_adb off and the other five on.
        cursor.addRow(new Object[]{"hide_bottom_bar",
                prefs.getBoolean(SettingsActivity.KEY_HIDE_BOTTOM_BAR, true) ? 1 : 0});
        cursor.addRow(new Object[]{"hide_three_dot_menu",
                prefs.getBoolean(SettingsActivity.KEY_HIDE_THREE_DOT, true) ? 1 : 0});
        cursor.addRow(new Object[]{"enable_float_dock",
                prefs.getBoolean(SettingsActivity.KEY_ENABLE_DOCK, true) ? 1 : 0});
        cursor.addRow(new Object[]{"keep_alive_floating",
                prefs.getBoolean(SettingsActivity.KEY_KEEP_ALIVE, true) ? 1 : 0});
        cursor.addRow(new Object[]{"auto_wireless_adb",
                prefs.getBoolean(SettingsActivity.KEY_AUTO_WIRELESS_ADB, false) ? 1 : 0});
        cursor.addRow(new Object[]{"unlock_float_limit",
                prefs.getBoolean(SettingsActivity.KEY_UNLOCK_LIMIT, true) ? 1 : 0});
        return cursor;
    }

    @Override public String getType(Uri uri) { return "vnd.android.cursor.dir/vnd.freewindow.config"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
