package com.google.vr.widgets.common;

public final class R {
    public static final class dimen {
        public static final int button_padding = 2131297027;
    }

    public static final class style {
        public static final int ControlButton = 2131362017;
    }

    public static final class id {
        public static final int control_layout = 2131689980;
        public static final int fullscreen_back_button = 2131689978;
        public static final int fullscreen_button = 2131689982;
        public static final int info_button = 2131689979;
        public static final int vr_mode_button = 2131689981;
        public static final int vrwidget_inner_view = 2131689489;
    }

    public static final class layout {
        public static final int ui_view_embed = 2130903184;
    }

    public static final class drawable {
        public static final int quantum_ic_cardboard_white_24 = 2130838111;
        public static final int quantum_ic_close_white_24 = 2130838115;
        public static final int quantum_ic_fullscreen_white_24 = 2130838118;
        public static final int quantum_ic_info_white_24 = 2130838119;
    }
}
