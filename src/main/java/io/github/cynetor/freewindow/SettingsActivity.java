/*
 * Builds the settings screen. It picks a light or dark theme from a private UI store, draws the
 * content edge to edge under transparent system bars, loads six switches from the module prefs,
 * and writes each toggle back at once. The theme button flips the stored flag and recreates the
 * activity, so onCreate runs again with the other theme. A donate card opens a dialog with a QR
 * image, and tapping the image opens a fullscreen viewer that closes on tap.
 */
package io.github.cynetor.freewindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Launcher activity and settings page. The toggles read and write the
 * module prefs through {@link ModulePrefs}. A theme-only store is kept
 * separate so the theme choice never collides with hook config.
 */
public class SettingsActivity extends Activity {

    /**
     * ModulePrefs and ConfigProvider read stored values under these keys, so changing a value here
     * loses any setting already saved under the old key.
     */
    public static final String KEY_HIDE_BOTTOM_BAR = "hide_bottom_bar";
    public static final String KEY_HIDE_THREE_DOT  = "hide_three_dot_menu";
    public static final String KEY_ENABLE_DOCK     = "enable_float_dock";
    public static final String KEY_KEEP_ALIVE      = "keep_alive_floating";
    public static final String KEY_AUTO_WIRELESS_ADB = "auto_wireless_adb";
    public static final String KEY_UNLOCK_LIMIT    = "unlock_float_limit";

    private static final String UI_PREFS = "ui_prefs";
    private static final String KEY_LIGHT_THEME = "light_theme";

    private Switch bottomBarSwitch;
    private Switch threeDotSwitch;
    private Switch dockSwitch;
    private Switch keepAliveSwitch;
    private Switch autoWirelessAdbSwitch;
    private Switch unlockLimitSwitch;
    /**
     * While true, the switch listeners skip writing, so programmatic setChecked calls are not
     * saved back as user changes.
     */
    private boolean syncing = false; // guards listener callbacks during initial sync

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated layout resolves the matching
        // theme attributes.
        final boolean light = isLightTheme();
        setTheme(light ? R.style.LightTheme : R.style.AppTheme);
        setContentView(R.layout.activity_settings);

        applyImmersiveStatusBar(light);

        View btnTheme = findViewById(R.id.btnTheme);
        ImageView ivThemeIcon = findViewById(R.id.ivThemeIcon);
        // Icon shows the current theme: sun in light mode, moon in dark mode.
        ivThemeIcon.setImageResource(light ? R.drawable.ic_theme_sun : R.drawable.ic_theme_moon);
        // Saves the inverse of the theme captured at creation and then recreates. commit is
        // synchronous, so the new onCreate already reads the flipped value.
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_LIGHT_THEME, !light)
                        .commit();
                recreate();
            }
        });

        // syncFromPrefs runs before any listener is attached, so the initial setChecked calls
        // write nothing back.
        bottomBarSwitch = findViewById(R.id.switch_bottom_bar);
        threeDotSwitch  = findViewById(R.id.switch_three_dot);
        dockSwitch      = findViewById(R.id.switch_dock);
        keepAliveSwitch = findViewById(R.id.switch_keep_alive);
        autoWirelessAdbSwitch = findViewById(R.id.switch_auto_wireless_adb);
        unlockLimitSwitch = findViewById(R.id.switch_unlock_limit);
        syncFromPrefs();

        // Each listener writes only its own key, straight away, with no batching.
        bottomBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_HIDE_BOTTOM_BAR, checked);
            }
        });
        threeDotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_HIDE_THREE_DOT, checked);
            }
        });
        dockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_ENABLE_DOCK, checked);
            }
        });
        keepAliveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_KEEP_ALIVE, checked);
            }
        });
        autoWirelessAdbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_AUTO_WIRELESS_ADB, checked);
            }
        });
        unlockLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_UNLOCK_LIMIT, checked);
            }
        });

        // The card may be missing from the layout; without it, no donate entry point exists.
        View donateCard = findViewById(R.id.card_donate);
        if (donateCard != null) {
            donateCard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showDonateDialog();
                }
            });
        }
    }

    /** Show a compact alert dialog with the QR image inside + close action. */
    private void showDonateDialog() {
        // The 18dp padding becomes pixels through screen density; for example, density 2.0 gives
        // 36 px.
        try {
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (18f * density);

            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, pad);

            TextView msg = new TextView(this);
            msg.setText(R.string.donate_dialog_msg);
            msg.setTextSize(13f);
            msg.setLineSpacing(0f, 1.3f);
            box.addView(msg);

            // QR image, sized by adjustViewBounds to the image's aspect ratio.
            ImageView qr = new ImageView(this);
            qr.setImageResource(R.drawable.donate_qr);
            qr.setAdjustViewBounds(true);
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Full width with wrap-content height, together with adjustViewBounds, lets the image
            // height follow its aspect ratio at any screen width.
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = pad;
            box.addView(qr, lp);
            // Rounded corners on the QR image.
            applyRoundedOutline(qr, 16f);
            // Open the fullscreen QR viewer when the user taps the code.
            qr.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showDonateFullImage(); }
            });

            TextView hint = new TextView(this);
            hint.setText(R.string.donate_qr_desc);
            hint.setTextSize(12f);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp2 =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // Half the padding separates the caption from the QR image.
            lp2.topMargin = pad / 2;
            box.addView(hint, lp2);

            // Wrap in a ScrollView so a tall QR on small screens still fits.
            ScrollView sv = new ScrollView(this);
            sv.setVerticalScrollBarEnabled(false);
            sv.setClipToPadding(false);
            sv.addView(box);

            // A null listener on the positive button still closes the dialog, since AlertDialog
            // dismisses after a button click.
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.donate_dialog_title)
                    .setView(sv)
                    .setPositiveButton(R.string.donate_dialog_close, null)
                    .create();
            // The rounded background is applied after show. If styling fails, the dialog keeps its
            // default background and stays open.
            dlg.show();
            // Round the modal panel via the dialog window background.
            try {
                Window w = dlg.getWindow();
                if (w != null) {
                    GradientDrawable bg = new GradientDrawable();
                    // The fill uses the theme's colorBackground, so the rounded panel matches the
                    // light or dark theme.
                    bg.setColor(resolveWindowBackgroundColor());
                    bg.setCornerRadius(20f * density);
                    w.setBackgroundDrawable(bg);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.w("freewindow", "showDonateDialog failed: " + t);
        }
    }

    /** Fullscreen popup that just shows the QR image; tap anywhere to close. */
    private void showDonateFullImage() {
        try {
            // A fullscreen black theme gives the QR the whole screen. The image fills the dialog,
            // so a tap anywhere on it dismisses.
            final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (14f * density);
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.donate_qr);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(pad, pad, pad, pad);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dlg.dismiss(); }
            });
            dlg.setContentView(iv);
            dlg.show();
        } catch (Throwable t) {
            Log.w("freewindow", "showDonateFullImage failed: " + t);
        }
    }

    /** Apply a rounded-rect background + outline clipping to the given view. */
    private void applyRoundedOutline(View v, float radiusDp) {
        try {
            GradientDrawable bg = new GradientDrawable();
            // The white fill sits behind the image, and setClipToOutline clips the view to the
            // rounded outline of this background.
            bg.setColor(0xFFFFFFFF);
            bg.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
            v.setBackground(bg);
            v.setClipToOutline(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the theme's colorBackground as an ARGB int. If the attribute does not resolve or
     * lookup throws, it falls back to opaque white.
     */
    private int resolveWindowBackgroundColor() {
        try {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
                return tv.data;
            }
        } catch (Throwable ignored) {}
        return 0xFFFFFFFF;
    }

    /**
     * Draw the activity content under the status bar + navigation bar. Done so
     * the root gradient background bleeds to the screen edges, while the
     * content is padded clear of the system bars.
     */
    private void applyImmersiveStatusBar(boolean light) {
        try {
            Window window = getWindow();
            // Transparent status and navigation bar colors only take effect with this flag set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
            window.setNavigationBarColor(0x00000000);
            // These layout flags let content extend behind both system bars; padding from the
            // insets listener then keeps it clear.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // On the light theme, both the navigation and status bars get dark icons so they stay
            // visible on the light background.
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            // Dark system bar icons on the light theme.
            if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        } catch (Throwable ignored) {}

        // Without the root view, no padding is managed and the content is left under the bars.
        final View root = findViewById(R.id.root);
        if (root == null) return;
        final View scroll = findViewById(R.id.scroll);
        // Base padding is 20dp; at density 3.0 that is 60 px.
        final int base = (int) (20 * getResources().getDisplayMetrics().density);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The top inset goes on the root and the bottom inset on the scroll view, so the
                // last items can scroll above the navigation bar. For example, with base 60 and
                // top 72, the root's top padding is 132. A top inset of zero falls back to the
                // system status_bar_height resource.
                int top = insets.getSystemWindowInsetTop();
                int bottom = insets.getSystemWindowInsetBottom();
                if (top <= 0) top = statusBarHeight();
                root.setPadding(base, base + top, base, 0);
                if (scroll != null) scroll.setPadding(0, 0, 0, bottom);
                return insets;
            }
        });
        // Padding is set right away from resource heights so the first frame is not drawn under
        // the status bar. The listener replaces it once real insets arrive.
        root.requestApplyInsets();
        // Initial padding until the insets arrive.
        root.setPadding(base, base + statusBarHeight(), base, 0);
        if (scroll != null) scroll.setPadding(0, 0, 0, navigationBarHeight());
    }

    private int statusBarHeight() {
        return systemDimen("status_bar_height");
    }

    private int navigationBarHeight() {
        return systemDimen("navigation_bar_height");
    }

    private int systemDimen(String name) {
        // getIdentifier returns 0 when the resource does not exist, and this method then returns
        // 0.
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * setChecked may fire listeners, so syncing brackets every call.
     */
    private void syncFromPrefs() {
        syncing = true;
        // Defaults must match the ones ConfigProvider uses, so the UI and other processes agree
        // before anything is saved.
        bottomBarSwitch.setChecked(readPref(KEY_HIDE_BOTTOM_BAR, true));
        threeDotSwitch.setChecked(readPref(KEY_HIDE_THREE_DOT, true));
        dockSwitch.setChecked(readPref(KEY_ENABLE_DOCK, true));
        keepAliveSwitch.setChecked(readPref(KEY_KEEP_ALIVE, true));
        autoWirelessAdbSwitch.setChecked(readPref(KEY_AUTO_WIRELESS_ADB, false));
        unlockLimitSwitch.setChecked(readPref(KEY_UNLOCK_LIMIT, true));
        syncing = false;
    }

    /**
     * Each read goes through ModulePrefs.get, which also runs its migration check and permission
     * update every time.
     */
    private boolean readPref(String key, boolean def) {
        return ModulePrefs.get(this).getBoolean(key, def);
    }

    private void writePref(String key, boolean value) {
        // ModulePrefs.get reapplies file permissions before the edit. commit writes synchronously,
        // so the value is on disk when this returns.
        ModulePrefs.get(this).edit().putBoolean(key, value).commit();
    }

    /**
     * With no stored choice, the light theme is used.
     */
    private boolean isLightTheme() {
        return getSharedPreferences(UI_PREFS, MODE_PRIVATE).getBoolean(KEY_LIGHT_THEME, true);
    }
}
