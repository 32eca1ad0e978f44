package us.calvozo.livelearn;

/** Application-specific resources. */
public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        public static int livelearn_logo = 0x7f07005e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
