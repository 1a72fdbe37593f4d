package com.selreno.bet.cld;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034855;
        public static final int purple_500 = 2131034856;
        public static final int purple_700 = 2131034857;
        public static final int teal_200 = 2131034870;
        public static final int teal_700 = 2131034871;
        public static final int white = 2131034874;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165344;
        public static final int ic_launcher_foreground = 2131165345;
        public static final int progress_bar_horizontal = 2131165426;
        public static final int splash = 2131165427;

        private drawable() {
        }
    }

    public static final class id {
        public static final int fullscreenContainer = 2131230928;
        public static final int imageView = 2131230951;
        public static final int progressBar = 2131231078;
        public static final int splashContainer = 2131231145;
        public static final int splashProgressBar = 2131231146;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int activity_splash = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int default_web_client_id = 2131755067;
        public static final int gcm_defaultSenderId = 2131755077;
        public static final int google_api_key = 2131755078;
        public static final int google_app_id = 2131755079;
        public static final int google_crash_reporting_api_key = 2131755080;
        public static final int google_storage_bucket = 2131755081;
        public static final int project_id = 2131755198;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ОлимпБет = 2131821165;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
