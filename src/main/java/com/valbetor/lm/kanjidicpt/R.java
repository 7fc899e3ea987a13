package com.valbetor.lm.kanjidicpt;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background_white=0x7f040000;
        public static final int foreground_black=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_menu_save=0x7f020000;
        public static final int ic_menu_save_mod=0x7f020001;
        public static final int ic_tab_unselected_sdcard=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int lexiqon=0x7f020004;
        public static final int lexiqon_green=0x7f020005;
        public static final int progress_large=0x7f020006;
        public static final int spinner_black_76=0x7f020007;
    }
    public static final class id {
        public static final int button_data=0x7f070003;
        public static final int button_launcher=0x7f070006;
        public static final int button_viewer=0x7f070005;
        public static final int entry_spinner=0x7f070001;
        public static final int progbar_data=0x7f070000;
        public static final int progbar_viewer=0x7f070004;
        public static final int spin_data=0x7f070002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int alert_no=0x7f05000e;
        public static final int alert_ok=0x7f05000f;
        public static final int alert_yes=0x7f05000d;
        public static final int app_name=0x7f050000;
        public static final int data_alert_fail=0x7f050005;
        public static final int data_alert_overwrite=0x7f050003;
        public static final int data_alert_success=0x7f050004;
        public static final int data_btn_title=0x7f050002;
        public static final int data_title=0x7f050001;
        public static final int data_toast_please_wait=0x7f050006;
        public static final int launcher_btn_title=0x7f05000b;
        public static final int launcher_toast_fail=0x7f05000c;
        public static final int viewer_btn_title=0x7f050008;
        public static final int viewer_title=0x7f050007;
        public static final int viewer_toast_already_installed=0x7f050009;
        public static final int viewer_toast_no_market=0x7f05000a;
    }
    public static final class style {
        public static final int GenericProgressBackground=0x7f060000;
        public static final int GenericProgressIndicator=0x7f060001;
    }
}
