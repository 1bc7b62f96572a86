package com.jalrinor.openfilehelperlib;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131492895;
        public static final int hide_keyboard_content_description = 2131492928;
    }
    public static final class color {
        private color() {}

        public static final int black = 2130968606;
        public static final int transparent = 2130968672;
        public static final int white = 2130968673;
    }
    public static final class drawable {
        private drawable() {}

        public static final int btn_bg = 2131099732;
    }
    public static final class id {
        private id() {}

        public static final int input_layout = 2131165255;
        public static final int hiddenInput = 2131165245;
        public static final int relativeLayout = 2131165306;
        public static final int hideKeyboardButton = 2131165246;
    }
    public static final class style {
        private style() {}

        public static final int inputdialog = 2131558779;
    }
    public static final class layout {
        private layout() {}

        public static final int hidden_input = 2131361819;
    }
}
