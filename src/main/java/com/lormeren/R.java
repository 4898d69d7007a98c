package com.lormeren;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int btnBattery = 2131230808;
        public static int btnCancelRecord = 2131230809;
        public static int btnExport = 2131230810;
        public static int btnFeedback = 2131230811;
        public static int btnFoundIt = 2131230812;
        public static int btnFullScreen = 2131230813;
        public static int btnPlay = 2131230814;
        public static int btnRecord = 2131230815;
        public static int btnRemote = 2131230816;
        public static int btnStopAlarm = 2131230817;
        public static int btnTest = 2131230818;
        public static int btnToggle = 2131230819;
        public static int meter = 2131230971;
        public static int meterGroup = 2131230972;
        public static int rbLoose = 2131231057;
        public static int rbNormal = 2131231058;
        public static int rbStrict = 2131231059;
        public static int rgStrictness = 2131231063;
        public static int seekSensitivity = 2131231090;
        public static int swFlash = 2131231126;
        public static int tvFooter = 2131231176;
        public static int tvPattern = 2131231177;
        public static int tvPitch = 2131231178;
        public static int tvRecordInfo = 2131231179;
        public static int tvRemote = 2131231180;
        public static int tvSensitivity = 2131231181;
        public static int tvStatus = 2131231182;
        public static int tvTest = 2131231183;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_ringing = 2131427357;
    }

    public static final class string {
        private string() {}
        public static int action_battery = 2131689499;
        public static int action_cancel = 2131689500;
        public static int action_export = 2131689501;
        public static int action_feedback = 2131689502;
        public static int action_found_it = 2131689503;
        public static int action_fullscreen = 2131689504;
        public static int action_play = 2131689505;
        public static int action_play_stop = 2131689506;
        public static int action_record_new = 2131689507;
        public static int action_record_take = 2131689508;
        public static int action_recording = 2131689509;
        public static int action_start_listening = 2131689510;
        public static int action_stop_listening = 2131689511;
        public static int action_test = 2131689512;
        public static int action_test_stop = 2131689513;
        public static int app_name = 2131689515;
        public static int channel_alarm = 2131689530;
        public static int channel_inbox = 2131689531;
        public static int channel_listening = 2131689532;
        public static int export_failed = 2131689539;
        public static int export_message = 2131689540;
        public static int export_save = 2131689541;
        public static int export_saved = 2131689542;
        public static int export_share = 2131689543;
        public static int export_subject = 2131689544;
        public static int export_synth_note = 2131689545;
        public static int export_text = 2131689546;
        public static int export_title = 2131689547;
        public static int footer = 2131689551;
        public static int inbox_text = 2131689554;
        public static int label_flash = 2131689556;
        public static int label_sensitivity = 2131689557;
        public static int label_strictness = 2131689558;
        public static int need_mic = 2131689659;
        public static int need_pattern = 2131689660;
        public static int no_pattern = 2131689661;
        public static int notif_listening = 2131689662;
        public static int notif_mic_busy = 2131689663;
        public static int notif_paused = 2131689664;
        public static int notif_paused_text = 2131689665;
        public static int notif_ringing = 2131689666;
        public static int notif_ringing_remote = 2131689667;
        public static int notif_ringing_text = 2131689668;
        public static int owner_checking = 2131689669;
        public static int owner_failed = 2131689670;
        public static int owner_hint = 2131689671;
        public static int owner_message = 2131689672;
        public static int owner_off = 2131689673;
        public static int owner_on = 2131689674;
        public static int owner_remove = 2131689675;
        public static int owner_save = 2131689676;
        public static int owner_title = 2131689677;
        public static int owner_wrong = 2131689678;
        public static int play_failed = 2131689684;
        public static int play_synth_note = 2131689685;
        public static int record_hint = 2131689686;
        public static int remote_bad_email = 2131689687;
        public static int remote_code_message = 2131689688;
        public static int remote_code_title = 2131689689;
        public static int remote_done_message = 2131689690;
        public static int remote_done_title = 2131689691;
        public static int remote_email_hint = 2131689692;
        public static int remote_intro = 2131689693;
        public static int remote_link = 2131689694;
        public static int remote_linked = 2131689695;
        public static int remote_name_hint = 2131689696;
        public static int remote_resend = 2131689697;
        public static int remote_send_code = 2131689698;
        public static int remote_sending = 2131689699;
        public static int remote_setup = 2131689700;
        public static int remote_setup_message = 2131689701;
        public static int remote_setup_title = 2131689702;
        public static int remote_unlink = 2131689703;
        public static int remote_unlink_message = 2131689704;
        public static int remote_unlink_title = 2131689705;
        public static int ringing_screen = 2131689706;
        public static int section_pattern = 2131689711;
        public static int section_remote = 2131689712;
        public static int section_settings = 2131689713;
        public static int section_tips = 2131689714;
        public static int status_off = 2131689718;
        public static int status_on = 2131689719;
        public static int status_ringing = 2131689720;
        public static int strict_loose = 2131689721;
        public static int strict_normal = 2131689722;
        public static int strict_strict = 2131689723;
        public static int tips = 2131689724;
    }

    public static final class style {
        private style() {}
        public static int SectionTitle = 2131755349;
        public static int Theme_LormeRen = 2131755637;
        public static int Theme_LormeRen_Ringing = 2131755638;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034207;
    }

    public static final class plurals {
        private plurals() {}
        public static int inbox_title = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165328;
        public static int ic_stat_whistle = 2131165337;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
