/*
 * Checks ConfigProvider as seen through a ContentResolver. The query gives six key/value rows in a
 * fixed order with their defaults, while insert, update and delete change nothing. The rows follow
 * the module's preferences, read again on each query.
 */
package io.github.cynetor.freewindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    /**
     * Column 0 is the key and column 1 its int value; the LinkedHashMap keeps the cursor's row
     * order, so the toString comparison checks the order as well.
     */
    private static Map<String, Integer> rows(ContentResolver cr) {
        Map<String, Integer> out = new LinkedHashMap<>();
        try (Cursor c = cr.query(ConfigProvider.CONFIG_URI, null, null, null, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        }
        return out;
    }

    @Test
    public void queryReturnsSixRowsAndRefusesWrites() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        assertEquals("{hide_bottom_bar=1, hide_three_dot_menu=1, enable_float_dock=1, keep_alive_floating=1,"
                + " auto_wireless_adb=0, unlock_float_limit=1}", rows(cr).toString());

        // commit writes synchronously, so the next query already sees keep_alive_floating as 0 and
        // auto_wireless_adb as 1.
        ModulePrefs.get(app).edit().putBoolean("keep_alive_floating", false)
                .putBoolean("auto_wireless_adb", true).commit();
        ContentValues v = new ContentValues();
        v.put("value", 1);
        // insert answers null, and update and delete each report 0 rows, yet the values written
        // through the preferences still show.
        assertNull(cr.insert(ConfigProvider.CONFIG_URI, v));
        assertEquals(0, cr.update(ConfigProvider.CONFIG_URI, v, null, null));
        assertEquals(0, cr.delete(ConfigProvider.CONFIG_URI, null, null));
        Map<String, Integer> now = rows(cr);
        assertEquals(Integer.valueOf(0), now.get("keep_alive_floating"));
        assertEquals(Integer.valueOf(1), now.get("auto_wireless_adb"));
        assertEquals(6, now.size());
    }
}
