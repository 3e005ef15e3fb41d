package com.britevo.game.engine;

/** Resource IDs used throughout the engine */
public final class R {
    public static final class layout {
        public static final int simple_prompt_dialog = 0x7f030002;
    }
    public static final class id {
        public static final int LinearLayout01 = 0x7f080015;
        public static final int text_view = 0x7f080016;
        public static final int ok_button = 0x7f080017;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int cancel_button = 0x7f050001;
        public static final int ok_button = 0x7f050002;

        public static final int promptYes = 0x7f050003;
        public static final int promptNo = 0x7f050004;

        public static final int crashReportDialogText = 0x7f050005;
        public static final int crashReportProgressHeader = 0x7f050006;
        public static final int crashReportProgressText = 0x7f050007;
        public static final int crashReportProgressCancel = 0x7f050008;

    }
}
