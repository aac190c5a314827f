package com.google.android.gms.a;

public final class R {

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131624105;
        public static final int common_google_play_services_enable_text = 2131624106;
        public static final int common_google_play_services_enable_title = 2131624107;
        public static final int common_google_play_services_install_button = 2131624108;
        public static final int common_google_play_services_install_text = 2131624109;
        public static final int common_google_play_services_install_title = 2131624110;
        public static final int common_google_play_services_notification_channel_name = 2131624111;
        public static final int common_google_play_services_notification_ticker = 2131624112;
        public static final int common_google_play_services_unsupported_text = 2131624114;
        public static final int common_google_play_services_update_button = 2131624115;
        public static final int common_google_play_services_update_text = 2131624116;
        public static final int common_google_play_services_update_title = 2131624117;
        public static final int common_google_play_services_updating_text = 2131624118;
        public static final int common_google_play_services_wear_update_text = 2131624119;
        public static final int common_open_on_phone = 2131624120;
        public static final int common_signin_button_text = 2131624121;
        public static final int common_signin_button_text_long = 2131624122;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230921;
        public static final int common_google_signin_btn_icon_dark = 2131230922;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230923;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230924;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230925;
        public static final int common_google_signin_btn_icon_disabled = 2131230926;
        public static final int common_google_signin_btn_icon_light = 2131230927;
        public static final int common_google_signin_btn_icon_light_focused = 2131230928;
        public static final int common_google_signin_btn_icon_light_normal = 2131230929;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230930;
        public static final int common_google_signin_btn_text_dark = 2131230931;
        public static final int common_google_signin_btn_text_dark_focused = 2131230932;
        public static final int common_google_signin_btn_text_dark_normal = 2131230933;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230934;
        public static final int common_google_signin_btn_text_disabled = 2131230935;
        public static final int common_google_signin_btn_text_light = 2131230936;
        public static final int common_google_signin_btn_text_light_focused = 2131230937;
        public static final int common_google_signin_btn_text_light_normal = 2131230938;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230939;
        public static final int googleg_disabled_color_18 = 2131230971;
        public static final int googleg_standard_color_18 = 2131230972;
    }
}
