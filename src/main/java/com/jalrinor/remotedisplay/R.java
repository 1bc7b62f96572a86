package com.jalrinor.remotedisplay;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131427330;
        public static final int ic_launcher_round = 2131427333;

        private mipmap() {
        }
    }

    public static final class layout {
        public static final int remote_display_layout = 2131361841;

        private layout() {
        }
    }

    public static final class id {
        public static final int remote_surface_view = 2131165307;

        private id() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131099795;
        public static final int ic_launcher_foreground = 2131099796;

        private drawable() {
        }
    }
}
