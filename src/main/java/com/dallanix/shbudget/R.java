package com.dallanix.shbudget;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class id {
        public static int root = 0x7f05003a;
        public static int webview = 0x7f050050;
        private id() {}
    }

    public static final class color {
        public static int paper = 0x7f020007;
        public static int surface = 0x7f020008;
        public static int accent = 0x7f020000;
        private color() {}
    }

    public static final class style {
        public static int Theme_SHBudget = 0x7f0b0005;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class raw {
        public static int ok = 0x7f090000;
        public static int tap = 0x7f090001;
        private raw() {}
    }
}
