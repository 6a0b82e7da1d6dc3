package com.beldetor.iptv;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        public static final int home_ic_exit = 0x7f020000;
        public static final int home_ic_movies = 0x7f020001;
        public static final int home_ic_refresh = 0x7f020002;
        public static final int home_ic_series = 0x7f020003;
        public static final int home_ic_settings = 0x7f020004;
        public static final int home_ic_tv = 0x7f020005;
        public static final int home_png_exit = 0x7f020006;
        public static final int home_png_movies = 0x7f020007;
        public static final int home_png_refresh = 0x7f020008;
        public static final int home_png_series = 0x7f020009;
        public static final int home_png_settings = 0x7f02000a;
        public static final int home_png_tv = 0x7f02000b;
        public static final int home_static_background = 0x7f02000c;
        public static final int ic_launcher_foreground = 0x7f02000d;
        public static final int like_backdrop_placeholder = 0x7f02000e;
        public static final int like_banner = 0x7f02000f;
        public static final int like_channel_placeholder = 0x7f020010;
        public static final int like_home_logo = 0x7f020011;
        public static final int like_poster_placeholder = 0x7f020012;
        public static final int lmz_brightness_high = 0x7f020013;
        public static final int lmz_brightness_low = 0x7f020014;
        public static final int lmz_lock_closed = 0x7f020015;
        public static final int lmz_lock_open = 0x7f020016;
        public static final int lmz_tv_banner = 0x7f020017;
        public static final int lmz_volume_off = 0x7f020018;
        public static final int lmz_volume_up = 0x7f020019;
        public static final int quantum_ic_forward_10_white_24 = 0x7f02001a;
        public static final int quantum_ic_replay_10_white_24 = 0x7f02001b;
        public static final int settings_ic_cache = 0x7f02001c;
        public static final int settings_ic_device = 0x7f02001d;
        public static final int settings_ic_info = 0x7f02001e;
        public static final int settings_ic_parental = 0x7f02001f;
        public static final int settings_ic_player = 0x7f020020;
        public static final int settings_ic_server = 0x7f020021;
        public static final int youtube_promo_demo = 0x7f020022;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
        public static final int launcher_foreground = 0x7f010001;
    }
}
