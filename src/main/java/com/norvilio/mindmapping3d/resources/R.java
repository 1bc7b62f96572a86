package com.norvilio.mindmapping3d.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int file_paths = 2131689472;

        private xml() {
        }
    }

    public static final class drawable {
        public static final int notify_icon_small = 2131099969;

        private drawable() {
        }
    }
}
