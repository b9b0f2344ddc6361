package br.com.pelnemex.trancentrar;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }

    public static final class color {
        public static int trans_blue = 2130837510;
        public static int trans_pink = 2130837511;
        public static int trans_white = 2130837512;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Trancentrar = 2131361801;

        private style() {
        }
    }
}
