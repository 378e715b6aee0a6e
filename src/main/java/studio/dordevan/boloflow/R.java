package studio.dordevan.boloflow;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165292;
        public static int logo_b = 2131165293;
        public static int logo_bar = 2131165294;
    }

    public static final class string {
        private string() {}

        public static int a11y_desc = 2131558400;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility = 2131755008;
    }

    public static final class raw {
        private raw() {}

        public static int fx_welcome = 2131492868;
        public static int fx_toggle = 2131492867;
        public static int fx_tap = 2131492866;
        public static int fx_done = 2131492864;
        public static int fx_error = 2131492865;
    }
}
