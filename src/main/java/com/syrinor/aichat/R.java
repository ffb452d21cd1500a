package com.syrinor.aichat;

/**
 * 应用资源 ID
 */
public final class R {
    private R() { }

    public static final class color {
        public static int black = 0x7f050021;
        public static int blue_light = 0x7f050022;
        public static int gray_background = 0x7f050035;
        public static int green_light = 0x7f050036;
        public static int green_primary = 0x7f050037;
        public static int purple_200 = 0x7f050050;
        public static int purple_500 = 0x7f050051;
        public static int purple_700 = 0x7f050052;
        public static int teal_200 = 0x7f05005f;
        public static int teal_700 = 0x7f050060;
        public static int white = 0x7f050065;

        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int logo = 0x7f070060;

        private drawable() { }
    }

    public static final class font {
        public static int fzstk = 0x7f080000;

        private font() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0e001f;
        public static int ai_assistant_title = 0x7f0e001b;
        public static int greeting_text = 0x7f0e0031;
        public static int input_hint = 0x7f0e0034;
        public static int description_text = 0x7f0e002f;

        private string() { }
    }

    public static final class style {
        public static int Theme_Kfzs = 0x7f0f010e;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;

        private xml() { }
    }
}
