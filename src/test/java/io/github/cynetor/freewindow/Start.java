package io.github.cynetor.freewindow;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not part of the test run): {@code settings} opens the settings page under
 * Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void settings() {
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] ids = {R.id.switch_bottom_bar, R.id.switch_three_dot, R.id.switch_dock,
                R.id.switch_keep_alive, R.id.switch_unlock_limit, R.id.switch_auto_wireless_adb};
        String[] keys = {SettingsActivity.KEY_HIDE_BOTTOM_BAR, SettingsActivity.KEY_HIDE_THREE_DOT,
                SettingsActivity.KEY_ENABLE_DOCK, SettingsActivity.KEY_KEEP_ALIVE,
                SettingsActivity.KEY_UNLOCK_LIMIT, SettingsActivity.KEY_AUTO_WIRELESS_ADB};
        System.out.println("== settings page: " + page.getString(R.string.settings_title));
        for (int i = 0; i < ids.length; i++) {
            System.out.println(keys[i] + " = " + (((Switch) page.findViewById(ids[i])).isChecked() ? "on" : "off"));
        }
        boolean light = page.getSharedPreferences("ui_prefs", android.content.Context.MODE_PRIVATE).getBoolean("light_theme", true);
        System.out.println("theme = " + (light ? "light (sun icon)" : "dark (moon icon)"));
    }
}
