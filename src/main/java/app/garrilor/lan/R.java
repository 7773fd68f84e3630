package app.garrilor.lan;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}
        public static int ic_launcher = 0x7f010000;
        public static int tv_banner = 0x7f010001;
    }

    public static final class string {

        private string() {}
        public static int app_name = 0x7f020000;
    }

    public static final class style {

        private style() {}
        public static int AppTheme = 0x7f030000;
    }
}
