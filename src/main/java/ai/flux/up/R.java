package ai.flux.up;

public final class R {
    private R() {}

    public static final class drawable {
        public static int flux_brand = 2130968576;
        public static int ic_flux = 2130968583;

        private drawable() {}
    }

    public static final class style {
        public static int FluxTheme = 2131296256;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131427328;
        public static int launcher_paths = 2131427329;

        private xml() {}
    }
}
