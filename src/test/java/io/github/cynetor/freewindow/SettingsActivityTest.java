/*
 * Drives SettingsActivity under Robolectric through clicks on its views and checks what it shows
 * and what it saves: switches go to the ModulePrefs file and the theme to ui_prefs. Restart checks
 * build a second activity and expect it to show the saved values. The donate test walks the
 * dialogs that ShadowDialog reports.
 */
package io.github.cynetor.freewindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesShowDefaultsAndPersistAcrossRestart() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = first.get();
        // Defaults: bottom bar and unlock limit on, wireless ADB off.
        assertTrue(((Switch) a.findViewById(R.id.switch_bottom_bar)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.switch_unlock_limit)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.switch_auto_wireless_adb)).isChecked());

        ((Switch) a.findViewById(R.id.switch_dock)).performClick();
        ((Switch) a.findViewById(R.id.switch_auto_wireless_adb)).performClick();
        // Each pref is read with a default opposite to the expected value, so the assert passes
        // only if the click wrote it.
        assertFalse(prefs().getBoolean("enable_float_dock", true));
        assertTrue(prefs().getBoolean("auto_wireless_adb", false));
        // The first page is destroyed before the second is built, so the second can show only what
        // was saved.
        first.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switch_dock)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_auto_wireless_adb)).isChecked());
    }

    @Test
    public void themeButtonFlipsAndPersists() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The default icon is the sun; clicking the theme button stores light_theme false, and a
        // new page shows the moon.
        assertEquals(R.drawable.ic_theme_sun, shadowOf(((ImageView) c.get().findViewById(R.id.ivThemeIcon)).getDrawable()).getCreatedFromResId());
        c.get().findViewById(R.id.btnTheme).performClick();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ui_prefs", Context.MODE_PRIVATE)
                .getBoolean("light_theme", true));
        SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.drawable.ic_theme_moon, shadowOf(((ImageView) dark.findViewById(R.id.ivThemeIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void donateCardOpensQrAndFullImage() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.card_donate).performClick();
        // The donate card opens an AlertDialog, and its QR image is the first clickable ImageView
        // found in the dialog's views.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        ImageView qr = findQr(dlg.getWindow().getDecorView());
        assertEquals(R.drawable.donate_qr, shadowOf(qr.getDrawable()).getCreatedFromResId());
        // Tapping the QR opens a second, different dialog; tapping the first child of its content
        // view dismisses it.
        qr.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full != dlg && full.isShowing());
        ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(full.isShowing());
    }

    /**
     * Depth-first search in child order; returns the first ImageView with a click listener, or
     * null when the tree has none.
     */
    private static ImageView findQr(android.view.View v) {
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView hit = findQr(g.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Opens the same prefs file name the module side reads through ModulePrefs.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ModulePrefs.NAME, Context.MODE_PRIVATE);
    }
}
