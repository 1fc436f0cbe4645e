package org.bravevel.ime;

public final class R {
    private R() {}

    public static final class font {
        private font() {}
        public static int ibm_plex_mono = 0x7f080000;
        public static int mandombe_single = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int onboarding_title = 0x7f0d0028;
        public static int onboarding_body = 0x7f0d0024;
        public static int onboarding_enable = 0x7f0d0025;
        public static int onboarding_enable_action = 0x7f0d0026;
        public static int onboarding_switch = 0x7f0d0027;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
    }

    public static final class xml {
        private xml() {}
        public static int method = 0x7f100000;
    }
}
