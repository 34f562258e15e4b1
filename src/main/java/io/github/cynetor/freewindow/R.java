package io.github.cynetor.freewindow;

/**
 * Resource ids of the app's resources.
 */
public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int root                       = 0x7f040003;
        public static int scroll                     = 0x7f040004;
        public static int card_donate                = 0x7f040001;
        public static int btnTheme                   = 0x7f040000;
        public static int ivThemeIcon                = 0x7f040002;
        public static int switch_bottom_bar          = 0x7f040006;
        public static int switch_three_dot           = 0x7f040009;
        public static int switch_dock                = 0x7f040007;
        public static int switch_keep_alive          = 0x7f040008;
        public static int switch_auto_wireless_adb   = 0x7f040005;
        public static int switch_unlock_limit        = 0x7f04000a;
    }

    public static final class layout {
        private layout() {}
        public static int activity_settings = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f070000;
        public static int settings_title           = 0x7f070016;
        public static int enable_dock_title        = 0x7f07000c;
        public static int enable_dock_desc         = 0x7f07000b;
        public static int hide_bottom_bar_title    = 0x7f07000e;
        public static int hide_bottom_bar_desc     = 0x7f07000d;
        public static int keep_alive_title         = 0x7f070012;
        public static int keep_alive_desc          = 0x7f070011;
        public static int hide_three_dot_title     = 0x7f070010;
        public static int hide_three_dot_desc      = 0x7f07000f;
        public static int module_desc              = 0x7f070013;
        public static int settings_subtitle        = 0x7f070015;
        public static int settings_hint            = 0x7f070014;
        public static int theme_to_dark            = 0x7f070017;
        public static int theme_to_light           = 0x7f070018;
        public static int dev_options_title        = 0x7f070003;
        public static int dev_auto_wireless_adb_title = 0x7f070002;
        public static int dev_auto_wireless_adb_desc  = 0x7f070001;
        public static int unlock_limit_title       = 0x7f07001a;
        public static int unlock_limit_desc        = 0x7f070019;
        public static int donate_action            = 0x7f070004;
        public static int donate_title             = 0x7f07000a;
        public static int donate_desc              = 0x7f070005;
        public static int donate_qr_desc           = 0x7f070009;
        public static int donate_dialog_title      = 0x7f070008;
        public static int donate_dialog_msg        = 0x7f070007;
        public static int donate_dialog_close      = 0x7f070006;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_gradient         = 0x7f030002;
        public static int bg_gradient_light   = 0x7f030003;
        public static int bg_card             = 0x7f030000;
        public static int bg_card_light       = 0x7f030001;
        public static int bg_pill             = 0x7f030004;
        public static int bg_theme_chip       = 0x7f030005;
        public static int bg_theme_chip_light = 0x7f030006;
        public static int bg_theme_circle     = 0x7f030007;
        public static int btn_theme_bg        = 0x7f030008;
        public static int ic_theme_sun        = 0x7f03000e;
        public static int ic_theme_moon       = 0x7f03000d;
        public static int donate_qr           = 0x7f030009;
        public static int ic_menu_phone       = 0x7f03000b;
        public static int ic_menu_speaker     = 0x7f03000c;
        public static int ic_menu_close       = 0x7f03000a;
    }

    public static final class style {
        private style() {}
        public static int AppTheme      = 0x7f080000;
        public static int LightTheme    = 0x7f080001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f060000;
        public static int ic_launcher_foreground = 0x7f060001;
    }

    public static final class attr {
        private attr() {}
        public static int fwBackground         = 0x7f010000;
        public static int fwCardBackground     = 0x7f010001;
        public static int fwPillBackground     = 0x7f010002;
        public static int fwTextHint           = 0x7f010003;
        public static int fwTextPrimary        = 0x7f010004;
        public static int fwTextSecondary      = 0x7f010005;
        public static int fwThemeChipBackground = 0x7f010006;
    }

    public static final class color {
        private color() {}
        public static int accent_1       = 0x7f020000;
        public static int accent_2       = 0x7f020001;
        public static int bg_start       = 0x7f020004;
        public static int bg_mid         = 0x7f020003;
        public static int bg_end         = 0x7f020002;
        public static int card_bg        = 0x7f020005;
        public static int card_stroke    = 0x7f020006;
        public static int text_primary   = 0x7f020011;
        public static int text_secondary = 0x7f020012;
        public static int text_hint      = 0x7f020010;
        public static int light_bg_start     = 0x7f02000a;
        public static int light_bg_mid       = 0x7f020009;
        public static int light_bg_end       = 0x7f020008;
        public static int light_card         = 0x7f02000b;
        public static int light_card_stroke  = 0x7f02000c;
        public static int light_text_primary   = 0x7f02000e;
        public static int light_text_secondary = 0x7f02000f;
        public static int light_text_hint      = 0x7f02000d;
        public static int ic_launcher_background = 0x7f020007;
    }
}
