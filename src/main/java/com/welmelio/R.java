package com.welmelio;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int AppBaseTheme = 2131820550;
        public static final int AppTheme = 2131820551;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755068;
        public static final int hello_world = 2131755179;
        public static final int menu_settings = 2131755197;

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492903;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230928;

        private drawable() {
        }
    }
}
