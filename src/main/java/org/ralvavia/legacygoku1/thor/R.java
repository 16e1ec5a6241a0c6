package org.ralvavia.legacygoku1.thor;

/*
 * Identificadores de los recursos compilados de la APK.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int GbaTheme = 0x7f050000;
    }

    public static final class raw {
        private raw() {
        }

        public static int legacy1_back = 0x7f030000;
        public static int legacy1_touch = 0x7f030001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int legacy1_loading = 0x7f010000;
        public static int legacy1_lower_template = 0x7f010001;
        public static int legacy1_section_template = 0x7f010002;
    }
}
