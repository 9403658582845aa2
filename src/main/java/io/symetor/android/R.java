package io.symetor.android;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int symetor_body_default = 0x7f020006;
        public static int symetor_body_failed = 0x7f020007;
        public static int symetor_body_global_connected = 0x7f020008;
        public static int symetor_body_smart_connected = 0x7f020009;
        public static int symetor_brand = 0x7f02000a;
        public static int symetor_danger = 0x7f02000b;
        public static int symetor_line = 0x7f02000c;
        public static int symetor_mode_global = 0x7f02000d;
        public static int symetor_mode_smart = 0x7f02000e;
        public static int symetor_on_brand = 0x7f02000f;
        public static int symetor_surface = 0x7f020010;
        public static int symetor_text = 0x7f020011;
        public static int symetor_text_muted = 0x7f020012;
    }
    public static final class drawable {
        private drawable() {}

        public static int bg_field = 0x7f040000;
        public static int bg_ghost_button = 0x7f040001;
        public static int bg_primary_button = 0x7f040002;
        public static int ic_brand_claude_code = 0x7f040003;
        public static int ic_brand_github = 0x7f040004;
        public static int ic_brand_globe = 0x7f040005;
        public static int ic_brand_google = 0x7f040006;
        public static int ic_brand_wikipedia = 0x7f040007;
        public static int ic_brand_x = 0x7f040008;
        public static int ic_brand_youtube = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f040010;
        public static int ic_launcher_monochrome = 0x7f040011;
        public static int ic_symetor_brain_circuit = 0x7f040012;
        public static int ic_symetor_circle_fading_plus = 0x7f040013;
        public static int ic_symetor_eye = 0x7f040014;
        public static int ic_symetor_eye_closed = 0x7f040015;
        public static int ic_symetor_file_scan = 0x7f040016;
        public static int ic_symetor_lock = 0x7f040017;
        public static int ic_symetor_mail = 0x7f040018;
        public static int ic_symetor_monitor = 0x7f040019;
        public static int ic_symetor_move_right = 0x7f04001a;
        public static int ic_symetor_network = 0x7f04001b;
        public static int ic_symetor_notification = 0x7f04001c;
        public static int ic_symetor_settings = 0x7f04001d;
        public static int ic_symetor_user = 0x7f04001e;
        public static int symetor_mark_red = 0x7f04002c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class string {
        private string() {}

        public static int account_action_manage = 0x7f090000;
        public static int account_action_sign_out = 0x7f090001;
        public static int account_action_website = 0x7f090002;
        public static int account_expiry_label = 0x7f090003;
        public static int account_fallback_name = 0x7f090004;
        public static int account_plan_active = 0x7f090005;
        public static int account_plan_expired = 0x7f090006;
        public static int account_plan_fallback = 0x7f090007;
        public static int account_plan_state = 0x7f090008;
        public static int account_plan_unavailable = 0x7f090009;
        public static int account_section_subscription = 0x7f09000a;
        public static int account_sign_out_blocked = 0x7f09000b;
        public static int account_status_no_subscription = 0x7f09000c;
        public static int account_status_syncing = 0x7f09000d;
        public static int account_status_unavailable = 0x7f09000e;
        public static int account_title = 0x7f09000f;
        public static int app_name = 0x7f090011;
        public static int avatar_action_connect = 0x7f090012;
        public static int avatar_action_disconnect = 0x7f090013;
        public static int avatar_label_disconnected = 0x7f090014;
        public static int brand_mark = 0x7f090015;
        public static int connection_mode_global = 0x7f09001d;
        public static int connection_mode_smart = 0x7f09001e;
        public static int connection_state_connected_global = 0x7f09001f;
        public static int connection_state_connected_smart = 0x7f090020;
        public static int connection_state_connecting_global = 0x7f090021;
        public static int connection_state_connecting_smart = 0x7f090022;
        public static int connection_state_disconnected = 0x7f090023;
        public static int connection_state_disconnecting = 0x7f090024;
        public static int connection_state_failed = 0x7f090025;
        public static int connection_state_preparing = 0x7f090026;
        public static int diag_auth_state_normal = 0x7f090027;
        public static int diag_control_plane = 0x7f090028;
        public static int diag_dns = 0x7f090029;
        public static int diag_failure_none = 0x7f09002a;
        public static int diag_final_connected = 0x7f09002b;
        public static int diag_final_failed = 0x7f09002c;
        public static int diag_final_pending = 0x7f09002d;
        public static int diag_local_dns = 0x7f09002e;
        public static int diag_mode = 0x7f09002f;
        public static int diag_protect = 0x7f090030;
        public static int diag_protect_value_format = 0x7f090031;
        public static int diag_site_icon = 0x7f090032;
        public static int diag_site_icon_detail_format = 0x7f090033;
        public static int diag_smart_policy = 0x7f090034;
        public static int diag_state_failed = 0x7f090035;
        public static int diag_state_missing = 0x7f090036;
        public static int diag_state_not_applicable = 0x7f090037;
        public static int diag_state_not_run = 0x7f090038;
        public static int diag_state_ready = 0x7f090039;
        public static int diag_tun = 0x7f09003a;
        public static int diag_underlying = 0x7f09003b;
        public static int diag_vpn_network = 0x7f09003c;
        public static int diagnostics_auth_state = 0x7f09003d;
        public static int diagnostics_final_state = 0x7f09003e;
        public static int diagnostics_last_failure = 0x7f09003f;
        public static int diagnostics_refresh = 0x7f090040;
        public static int diagnostics_section_network = 0x7f090041;
        public static int diagnostics_section_status = 0x7f090042;
        public static int diagnostics_section_technical = 0x7f090043;
        public static int diagnostics_title = 0x7f090044;
        public static int error_action_dismiss = 0x7f090045;
        public static int error_action_open_website = 0x7f090046;
        public static int error_action_retry = 0x7f090047;
        public static int error_message_account = 0x7f090048;
        public static int error_message_connection = 0x7f090049;
        public static int error_message_device_admin_disabled = 0x7f09004a;
        public static int error_message_device_auto_replaced = 0x7f09004b;
        public static int error_message_device_disabled = 0x7f09004c;
        public static int error_message_network = 0x7f09004d;
        public static int error_message_session_expired = 0x7f09004e;
        public static int error_message_sign_in = 0x7f09004f;
        public static int error_message_smart_unavailable = 0x7f090050;
        public static int error_message_subscription = 0x7f090051;
        public static int error_title_account = 0x7f090052;
        public static int error_title_account_sync = 0x7f090053;
        public static int error_title_connection = 0x7f090054;
        public static int error_title_device_auto_replaced = 0x7f090055;
        public static int error_title_device_disabled = 0x7f090056;
        public static int error_title_network = 0x7f090057;
        public static int error_title_sign_in = 0x7f090058;
        public static int error_title_smart_unavailable = 0x7f090059;
        public static int error_title_subscription = 0x7f09005a;
        public static int expiry_expired_format = 0x7f09005b;
        public static int expiry_open_subscription = 0x7f09005c;
        public static int expiry_unknown = 0x7f09005d;
        public static int login_action_sign_in = 0x7f09005e;
        public static int login_busy = 0x7f09005f;
        public static int login_description = 0x7f090060;
        public static int login_email_hint = 0x7f090061;
        public static int login_label_email = 0x7f090062;
        public static int login_label_password = 0x7f090063;
        public static int login_legal = 0x7f090064;
        public static int login_no_account = 0x7f090065;
        public static int login_password_hide = 0x7f090066;
        public static int login_password_hint = 0x7f090067;
        public static int login_password_show = 0x7f090068;
        public static int login_title = 0x7f090069;
        public static int mode_explanation_global = 0x7f09006a;
        public static int mode_explanation_smart = 0x7f09006b;
        public static int mode_explanation_with_hint_format = 0x7f09006c;
        public static int mode_icon_global = 0x7f09006d;
        public static int mode_icon_smart = 0x7f09006e;
        public static int mode_switch_hint = 0x7f09006f;
        public static int nav_account = 0x7f090070;
        public static int nav_back = 0x7f090071;
        public static int nav_diagnostics = 0x7f090072;
        public static int nav_settings = 0x7f090073;
        public static int notification_action_disconnect = 0x7f090074;
        public static int notification_channel_description = 0x7f090075;
        public static int notification_channel_name = 0x7f090076;
        public static int notification_title = 0x7f090077;
        public static int rive_probe_character_visible = 0x7f090078;
        public static int rive_probe_empty = 0x7f090079;
        public static int rive_probe_error = 0x7f09007a;
        public static int rive_probe_solid_rect = 0x7f09007b;
        public static int rive_probe_title = 0x7f09007c;
        public static int settings_action_website = 0x7f09007d;
        public static int settings_app_version_value = 0x7f09007e;
        public static int settings_auto_update_check = 0x7f09007f;
        public static int settings_check_update = 0x7f090080;
        public static int settings_check_update_running = 0x7f090081;
        public static int settings_current_version = 0x7f090082;
        public static int settings_product_note = 0x7f090083;
        public static int settings_section_updates = 0x7f090084;
        public static int settings_title = 0x7f090085;
        public static int settings_version_code_format = 0x7f090086;
        public static int shortcuts_action_delete = 0x7f090087;
        public static int shortcuts_action_save = 0x7f090088;
        public static int shortcuts_add = 0x7f090089;
        public static int shortcuts_default_label = 0x7f09008a;
        public static int shortcuts_delete_confirm_action = 0x7f09008b;
        public static int shortcuts_delete_confirm_message = 0x7f09008c;
        public static int shortcuts_delete_confirm_title = 0x7f09008d;
        public static int shortcuts_edit = 0x7f09008e;
        public static int shortcuts_empty = 0x7f09008f;
        public static int shortcuts_error_credentials = 0x7f090090;
        public static int shortcuts_error_duplicate = 0x7f090091;
        public static int shortcuts_error_limit = 0x7f090092;
        public static int shortcuts_error_malformed = 0x7f090093;
        public static int shortcuts_error_required = 0x7f090094;
        public static int shortcuts_error_scheme = 0x7f090095;
        public static int shortcuts_error_too_long = 0x7f090096;
        public static int shortcuts_field_name = 0x7f090097;
        public static int shortcuts_field_url = 0x7f090098;
        public static int shortcuts_icon_loading = 0x7f090099;
        public static int shortcuts_menu_cancel = 0x7f09009a;
        public static int shortcuts_menu_delete = 0x7f09009b;
        public static int shortcuts_menu_edit = 0x7f09009c;
        public static int shortcuts_open_failed = 0x7f09009d;
        public static int shortcuts_url_hint = 0x7f09009e;
        public static int status_connected_success = 0x7f0900a0;
        public static int status_connecting = 0x7f0900a1;
        public static int status_disconnecting = 0x7f0900a2;
        public static int status_failed = 0x7f0900a3;
        public static int update_action_download = 0x7f0900a4;
        public static int update_action_later = 0x7f0900a5;
        public static int update_available_message = 0x7f0900a6;
        public static int update_available_title = 0x7f0900a7;
        public static int update_check_failed = 0x7f0900a8;
        public static int update_notes_empty = 0x7f0900a9;
        public static int update_open_failed = 0x7f0900aa;
        public static int update_up_to_date_format = 0x7f0900ab;
        public static int vpn_permission_denied = 0x7f0900ac;
    }
    public static final class style {
        private style() {}

        public static int Theme_Symetor = 0x7f0a0005;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
