package com.britevo.game.engine.score;

public final class R {
    public static final class layout {
        public static final int simple_prompt_dialog=0x7f030002;
        public static final int submit_score_complete_dialog=0x7f030003;
        public static final int submit_score_dialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cancel_button=0x7f050001;
        public static final int ok_button=0x7f050002;
        public static final int promptNo=0x7f050004;
        public static final int promptYes=0x7f050003;
        public static final int crashReportDialogText=0x7f050005;
        public static final int crashReportProgressHeader=0x7f050006;
        public static final int crashReportProgressText=0x7f050007;
        public static final int crashReportProgressCancel=0x7f050008;
        public static final int submit_button=0x7f05000a;
        public static final int submit_complete_text=0x7f050009;
        public static final int user_score_header=0x7f05000b;
        public static final int user_name_header=0x7f05000c;
        public static final int submit_score_header=0x7f05000d;
        public static final int submit_progress_header=0x7f05000e;
        public static final int submit_progress_text=0x7f05000f;
        public static final int submit_progress_cancel=0x7f050010;
        public static final int submit_error_text=0x7f050011;
        public static final int submit_complete_title=0x7f050012;
        public static final int submit_score_dialog_header=0x7f050013;
        public static final int submit_change_userdata_error_too_short=0x7f050014;
        public static final int submit_change_userdata_error_invalid_chars=0x7f050015;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f080015;
        public static final int text_view=0x7f080016;
        public static final int ok_button=0x7f080017;
        public static final int submitCompleteText=0x7f080018;
        public static final int TextView01=0x7f080019;
        public static final int TextView03=0x7f08001a;
        public static final int TextView04=0x7f08001b;
        public static final int TextView02=0x7f08001d;
        public static final int userNameText=0x7f08001e;
        public static final int userScoreText=0x7f08001c;
        public static final int TableRow01=0x7f080020;
        public static final int EditText01=0x7f08001f;
        public static final int cancelButton=0x7f080021;
        public static final int submitButton=0x7f080022;
    }
}
