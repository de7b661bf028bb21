package com.java.myapplication;

/**
 * 资源索引类，保存项目中各资源的 id。
 */
public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0003;
    }

    public static final class xml {
        private xml() {
        }

        public static int widget_whale_info = 0x7f0d0002;
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_whale = 0x7f070009;
    }

    public static final class color {
        private color() {
        }

        public static int white = 0x7f02000e;
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MyApplication = 0x7f0b0009;
    }

    public static final class id {
        private id() {
        }

        public static int w_root = 0x7f05007a;
        public static int w_whale = 0x7f05007c;
        public static int w_balance = 0x7f050079;
        public static int w_sub = 0x7f05007b;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int whale = 0x7f040019;
        public static int widget_bg = 0x7f04001a;
        public static int ic_whale_fg = 0x7f04000b;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {
        }

        public static int ya1 = 0x7f090003;
        public static int ya2 = 0x7f090004;
        public static int rua = 0x7f090002;
        public static int d1 = 0x7f090000;
        public static int d2 = 0x7f090001;
    }
}
