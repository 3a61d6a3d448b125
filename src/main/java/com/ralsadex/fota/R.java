package com.ralsadex.fota;

public final class R {

    public static final class anim {
        public static final int rotate = 2130968576;
        public static final int slide_in_top = 2130968577;
        public static final int slide_out_bottom = 2130968578;
    }

    public static final class array {
        public static final int auto_check_entries = 2131099651;
        public static final int auto_check_entries_values = 2131099652;
        public static final int reminde_entries = 2131099648;
        public static final int reminde_entries_values = 2131099649;
        public static final int reminde_summery = 2131099650;
    }

    public static final class attr {
        public static final int closeOnTapEnabled = 2130771974;
        public static final int floatingHintInAnimation = 2130771970;
        public static final int floatingHintOutAnimation = 2130771971;
        public static final int floatingHintSidePadding = 2130771969;
        public static final int floatingHintTextAppearance = 2130771968;
        public static final int offsetWidth = 2130771976;
        public static final int openOnTapEnabled = 2130771975;
        public static final int shadowDrawable = 2130771972;
        public static final int shadowWidth = 2130771973;
        public static final int stickTo = 2130771977;
    }

    public static final class bool {
        public static final int def_jrdfota_forbidDownloadwith2G_enable = 2131361799;
        public static final int def_jrdfota_is_auto_download = 2131361794;
        public static final int def_jrdfota_is_auto_install = 2131361795;
        public static final int def_jrdfota_is_clear_status = 2131361797;
        public static final int def_jrdfota_is_enable_download_only_when_wifi = 2131361792;
        public static final int def_jrdfota_is_enable_querry_only_when_wifi = 2131361793;
        public static final int def_jrdfota_is_fota_show = 2131361798;
        public static final int def_jrdfota_root_upgrade = 2131361796;
    }

    public static final class color {
        public static final int blue_normal = 2131165190;
        public static final int blue_pressed = 2131165189;
        public static final int progress_color_downloading = 2131165187;
        public static final int progress_color_init = 2131165186;
        public static final int progress_color_installing = 2131165188;
        public static final int progress_color_resuming = 2131165185;
        public static final int transparent = 2131165184;
    }

    public static final class dimen {
        public static final int button_minWidth = 2131230720;
        public static final int core_margin_top = 2131230726;
        public static final int corner_radius = 2131230721;
        public static final int firmware_paddingTop = 2131230728;
        public static final int info_margin_top = 2131230727;
        public static final int info_progress_size = 2131230729;
        public static final int layer_height = 2131230724;
        public static final int layer_offsetWidth = 2131230725;
        public static final int layer_padding = 2131230722;
        public static final int stroke_width = 2131230723;
    }

    public static final class drawable {
        public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2130837504;
        public static final int btn_bg_check = 2130837505;
        public static final int btn_bg_check_normal = 2130837506;
        public static final int btn_bg_check_pressed = 2130837507;
        public static final int btn_bg_checked = 2130837508;
        public static final int btn_bg_download = 2130837509;
        public static final int btn_bg_download_normal = 2130837510;
        public static final int btn_bg_download_paused_normal = 2130837511;
        public static final int btn_bg_download_paused_pressed = 2130837512;
        public static final int btn_bg_download_pressed = 2130837513;
        public static final int btn_bg_download_resume_normal = 2130837514;
        public static final int btn_bg_download_resume_pressed = 2130837515;
        public static final int btn_bg_downloading_normal = 2130837516;
        public static final int btn_bg_downloading_press = 2130837517;
        public static final int btn_bg_installing_normal = 2130837518;
        public static final int btn_bg_paused = 2130837519;
        public static final int btn_bg_upgrade = 2130837520;
        public static final int btn_bg_upgrade_normal = 2130837521;
        public static final int btn_bg_upgrade_pressed = 2130837522;
        public static final int btn_default_background = 2130837523;
        public static final int btn_flat = 2130837524;
        public static final int firmware = 2130837525;
        public static final int fota = 2130837526;
        public static final int fota_notify_icon = 2130837527;
        public static final int ic_launcher_fota = 2130837528;
        public static final int ic_pause = 2130837529;
        public static final int ic_resume = 2130837530;
        public static final int progress_indicatior_pausing = 2130837531;
        public static final int progress_indicator_checking = 2130837532;
        public static final int progress_indicator_installing = 2130837533;
        public static final int progress_indicator_resuming = 2130837534;
        public static final int rect_normal = 2130837535;
        public static final int rect_pressed = 2130837536;
        public static final int small_check = 2130837537;
        public static final int small_ckeck = 2130837538;
        public static final int small_downlaod = 2130837539;
        public static final int small_download = 2130837540;
        public static final int small_downloading = 2130837541;
        public static final int small_install = 2130837542;
        public static final int small_pause = 2130837543;
        public static final int small_prause = 2130837544;
        public static final int spinner_checking = 2130837545;
        public static final int spinner_installing = 2130837546;
        public static final int spinner_pausing = 2130837547;
        public static final int spinner_resuming = 2130837548;
    }

    public static final class id {
        public static final int action = 2131689495;
        public static final int action_button = 2131689507;
        public static final int auto = 2131689472;
        public static final int bottom = 2131689473;
        public static final int btn_core = 2131689505;
        public static final int btn_download = 2131689493;
        public static final int btn_progress = 2131689503;
        public static final int button = 2131689481;
        public static final int buttonPanel = 2131689488;
        public static final int changelog = 2131689501;
        public static final int contentPanel = 2131689483;
        public static final int core_layout = 2131689502;
        public static final int extra = 2131689497;
        public static final int firmwareInfo = 2131689499;
        public static final int firmwareSize = 2131689500;
        public static final int imageDownload = 2131689506;
        public static final int information = 2131689494;
        public static final int left = 2131689474;
        public static final int leftSpacer = 2131689489;
        public static final int menu_advancedmode = 2131689517;
        public static final int menu_help = 2131689516;
        public static final int menu_reset = 2131689514;
        public static final int menu_setting = 2131689515;
        public static final int message = 2131689511;
        public static final int middle = 2131689475;
        public static final int negative = 2131689490;
        public static final int parentPanel = 2131689482;
        public static final int password = 2131689479;
        public static final int passwordEditText = 2131689480;
        public static final int positive = 2131689491;
        public static final int progress = 2131689496;
        public static final int progressDisp = 2131689508;
        public static final int progress_bar = 2131689510;
        public static final int right = 2131689476;
        public static final int rightSpacer = 2131689492;
        public static final int scrollView = 2131689484;
        public static final int select = 2131689512;
        public static final int size = 2131689487;
        public static final int slidingLayer = 2131689498;
        public static final int spinner = 2131689504;
        public static final int text = 2131689485;
        public static final int text_progress = 2131689509;
        public static final int textalert = 2131689513;
        public static final int tip = 2131689478;
        public static final int top = 2131689477;
        public static final int version = 2131689486;
    }

    public static final class integer {
        public static final int def_jrdfota_auto_remind_count = 2131296258;
        public static final int def_jrdfota_threshold_download_size_need_wifi = 2131296257;
        public static final int rect_index_fix = 2131296256;
    }

    public static final class layout {
        public static final int advanced_validate = 2130903040;
        public static final int dialog_activity = 2130903041;
        public static final int fota = 2130903042;
        public static final int layout_download_button = 2130903043;
        public static final int layout_downloading_notification = 2130903044;
        public static final int layout_network_dialog_include = 2130903045;
        public static final int preference = 2130903046;
    }

    public static final class menu {
        public static final int main = 2131623936;
    }

    public static final class plurals {
        public static final int show_advanced_mode_countdown = 2131492864;
    }

    public static final class string {
        public static final int advancedmode = 2131427361;
        public static final int app_name = 2131427330;
        public static final int auto_check_18_hours = 2131427378;
        public static final int auto_check_bi_weeks = 2131427375;
        public static final int auto_check_daily = 2131427373;
        public static final int auto_check_frequency = 2131427370;
        public static final int auto_check_half_day = 2131427377;
        public static final int auto_check_manual = 2131427371;
        public static final int auto_check_monthly = 2131427376;
        public static final int auto_check_on_boot = 2131427372;
        public static final int auto_check_weekly = 2131427374;
        public static final int auto_download_when_update_available = 2131427390;
        public static final int back = 2131427354;
        public static final int btn_continue = 2131427350;
        public static final int cancel = 2131427348;
        public static final int check = 2131427346;
        public static final int check_wifi_only = 2131427387;
        public static final int checking_for_updates = 2131427392;
        public static final int crouton_delete_ok = 2131427466;
        public static final int crouton_force_update_tip = 2131427465;
        public static final int crouton_network_ko = 2131427461;
        public static final int crouton_network_roaming_tip = 2131427477;
        public static final int crouton_postpone_tip = 2131427464;
        public static final int crouton_task_missing = 2131427463;
        public static final int crouton_up_to_date = 2131427460;
        public static final int crouton_verify_ko = 2131427467;
        public static final int crouton_wifi_ko = 2131427462;
        public static final int data_connection_required = 2131427395;
        public static final int def_jrdfota_auto_check_interval = 2131427328;
        public static final int def_jrdfota_auto_remind_interval = 2131427329;
        public static final int default_change_log = 2131427459;
        public static final int delete = 2131427355;
        public static final int dialog_cancel = 2131427365;
        public static final int dialog_close = 2131427369;
        public static final int dialog_no = 2131427367;
        public static final int dialog_ok = 2131427364;
        public static final int dialog_title_enter_imei = 2131427472;
        public static final int dialog_title_enter_ref = 2131427471;
        public static final int dialog_title_enter_version = 2131427473;
        public static final int dialog_update = 2131427368;
        public static final int dialog_yes = 2131427366;
        public static final int download = 2131427347;
        public static final int download_wifi_only = 2131427388;
        public static final int help = 2131427360;
        public static final int help_auto_check_interval_info = 2131427444;
        public static final int help_auto_check_interval_title = 2131427443;
        public static final int help_fota_after_update_info = 2131427448;
        public static final int help_fota_after_update_title = 2131427447;
        public static final int help_fota_introduction_info = 2131427446;
        public static final int help_fota_introduction_title = 2131427445;
        public static final int help_root_info = 2131427452;
        public static final int help_root_title = 2131427451;
        public static final int help_wifi_only_info = 2131427450;
        public static final int help_wifi_only_title = 2131427449;
        public static final int hint_password = 2131427474;
        public static final int ignore = 2131427357;
        public static final int info_action_check = 2131427396;
        public static final int info_action_download = 2131427397;
        public static final int info_action_install = 2131427399;
        public static final int info_action_resume = 2131427398;
        public static final int info_checking = 2131427403;
        public static final int info_current_software = 2131427401;
        public static final int info_download_complete = 2131427406;
        public static final int info_download_error = 2131427411;
        public static final int info_download_paused = 2131427407;
        public static final int info_download_verified = 2131427409;
        public static final int info_download_verify = 2131427408;
        public static final int info_download_verify_failed = 2131427410;
        public static final int info_downloading = 2131427405;
        public static final int info_new_software = 2131427402;
        public static final int info_no_new_update = 2131427404;
        public static final int info_total_filesize = 2131427400;
        public static final int install = 2131427349;
        public static final int internet_connection_required = 2131427394;
        public static final int kb = 2131427362;
        public static final int link_firmwareUpdateMsg_new = 2131427426;
        public static final int mb = 2131427363;
        public static final int msg_firmware_upgrade_fail = 2131427442;
        public static final int msg_firmware_upgrade_success = 2131427441;
        public static final int net_btn_continue = 2131427351;
        public static final int no_updates_found = 2131427393;
        public static final int notification_msg_download_complete = 2131427417;
        public static final int notification_msg_download_failed = 2131427418;
        public static final int notification_msg_new_update = 2131427416;
        public static final int notification_title_update_downloading = 2131427413;
        public static final int notification_title_update_result = 2131427412;
        public static final int notification_title_update_result_fail = 2131427415;
        public static final int notification_title_update_result_success = 2131427414;
        public static final int ok = 2131427353;
        public static final int pause = 2131427352;
        public static final int pop_delete_downloaded_package = 2131427433;
        public static final int pop_install_msg_tmo_new = 2131427425;
        public static final int pop_msg_battery_too_low = 2131427434;
        public static final int pop_msg_confirm_download = 2131427422;
        public static final int pop_msg_confirm_install = 2131427423;
        public static final int pop_msg_confirm_install_new = 2131427424;
        public static final int pop_msg_download_fail = 2131427435;
        public static final int pop_msg_download_fail_network_ko = 2131427436;
        public static final int pop_msg_handset_rooted = 2131427429;
        public static final int pop_msg_network_warn = 2131427419;
        public static final int pop_msg_size_info = 2131427427;
        public static final int pop_msg_storage_not_enough = 2131427430;
        public static final int pop_msg_storage_not_found = 2131427431;
        public static final int pop_msg_version_info = 2131427428;
        public static final int pop_msg_version_not_found = 2131427432;
        public static final int pop_network_warn_remind_tip = 2131427420;
        public static final int pop_title_attention = 2131427421;
        public static final int popup_text_warn_2G = 2131427439;
        public static final int popup_text_warn_size_download = 2131427437;
        public static final int popup_text_warn_wifi_only = 2131427438;
        public static final int popup_text_warning_roaming = 2131427440;
        public static final int postpone = 2131427356;
        public static final int reminde_entries_1 = 2131427332;
        public static final int reminde_entries_2 = 2131427333;
        public static final int reminde_entries_3 = 2131427334;
        public static final int reminde_entries_4 = 2131427335;
        public static final int reminde_entries_5 = 2131427336;
        public static final int reminde_summery2_1 = 2131427342;
        public static final int reminde_summery2_2 = 2131427343;
        public static final int reminde_summery2_3 = 2131427344;
        public static final int reminde_summery2_4 = 2131427345;
        public static final int reminde_summery_1 = 2131427337;
        public static final int reminde_summery_2 = 2131427338;
        public static final int reminde_summery_3 = 2131427339;
        public static final int reminde_summery_4 = 2131427340;
        public static final int reminde_summery_5 = 2131427341;
        public static final int reset = 2131427359;
        public static final int settings = 2131427358;
        public static final int show_advanced_mode_already = 2131427454;
        public static final int show_advanced_mode_on = 2131427453;
        public static final int show_crash_info = 2131427455;
        public static final int show_download_task_missing_info = 2131427456;
        public static final int show_network_ko_for_download = 2131427457;
        public static final int show_server_ko_for_download = 2131427458;
        public static final int tip_advanced_mode = 2131427468;
        public static final int titile_auto_download = 2131427389;
        public static final int titile_check_wifi_only = 2131427385;
        public static final int title_delete_current_task = 2131427391;
        public static final int title_download_wifi_only = 2131427386;
        public static final int title_firmware_upgrade = 2131427331;
        public static final int title_information = 2131427475;
        public static final int title_test_crash = 2131427470;
        public static final int title_test_mode = 2131427469;
        public static final int title_test_uploadlog = 2131427476;
        public static final int value_auto_check_bi_weeks = 2131427383;
        public static final int value_auto_check_daily = 2131427381;
        public static final int value_auto_check_manual = 2131427379;
        public static final int value_auto_check_monthly = 2131427384;
        public static final int value_auto_check_on_boot = 2131427380;
        public static final int value_auto_check_weekly = 2131427382;
    }

    public static final class style {
        public static final int FotaActionBarTitleTextStyle = 2131558403;
        public static final int FotaOverflowButton = 2131558404;
        public static final int HoloDialogTheme = 2131558400;
        public static final int Theme_Fota = 2131558401;
        public static final int default_actionbar = 2131558402;
    }

    public static final class styleable {
        public static final int HintEditText_floatingHintInAnimation = 2;
        public static final int HintEditText_floatingHintOutAnimation = 3;
        public static final int HintEditText_floatingHintSidePadding = 1;
        public static final int HintEditText_floatingHintTextAppearance = 0;
        public static final int SlidingLayer_closeOnTapEnabled = 2;
        public static final int SlidingLayer_offsetWidth = 4;
        public static final int SlidingLayer_openOnTapEnabled = 3;
        public static final int SlidingLayer_shadowDrawable = 0;
        public static final int SlidingLayer_shadowWidth = 1;
        public static final int SlidingLayer_stickTo = 5;
        public static final int[] HintEditText = {2130771968, 2130771969, 2130771970, 2130771971};
        public static final int[] SlidingLayer = {2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977};
    }

    public static final class xml {
        public static final int advancedmode_setting = 2131034112;
        public static final int fota_setting = 2131034113;
        public static final int help_setting = 2131034114;
    }
}
