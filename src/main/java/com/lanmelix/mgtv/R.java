package com.lanmelix.mgtv;

public final class R {
    public static final class color {
        public static int black=0x7f030002;
        public static int mg_background=0x7f03000a;
        public static int mg_border=0x7f03000b;
        public static int mg_focus_surface=0x7f03000c;
        public static int mg_gold=0x7f03000d;
        public static int mg_logo_surface=0x7f03000e;
        public static int mg_panel=0x7f03000f;
        public static int mg_secondary=0x7f030010;
        public static int mg_selected_surface=0x7f030011;
        public static int mg_text=0x7f030012;
        public static int white=0x7f030018;
        private color(){}
    }
    public static final class dimen {
        public static int mg_control_size=0x7f040030;
        public static int mg_corner_radius=0x7f040031;
        public static int mg_tv_inset_horizontal=0x7f040032;
        public static int mg_tv_inset_vertical=0x7f040033;
        private dimen(){}
    }
    public static final class drawable {
        public static int ic_password_hide=0x7f050051;
        public static int ic_password_show=0x7f050052;
        public static int launcher_banner=0x7f050053;
        public static int launcher_icon=0x7f050054;
        public static int launcher_tile_2361=0x7f050055;
        public static int mg_banner_control=0x7f050056;
        public static int mg_banner_pill=0x7f050057;
        public static int mg_beta_banner=0x7f050058;
        public static int mg_focus=0x7f050059;
        public static int mg_focus_border=0x7f05005a;
        public static int mg_glass_button=0x7f05005b;
        public static int mg_glass_button_bright=0x7f05005c;
        public static int mg_guide_programme=0x7f05005d;
        public static int mg_guide_programme_glass=0x7f05005e;
        public static int mg_guide_row=0x7f05005f;
        public static int mg_guide_row_glass=0x7f050060;
        public static int mg_handoff_2486=0x7f050061;
        public static int mg_icon_2487=0x7f050062;
        public static int mg_launch_2486=0x7f050063;
        public static int mg_logo_2486=0x7f050064;
        public static int mg_mark_2486=0x7f050065;
        public static int mg_preview_border=0x7f050066;
        public static int mg_preview_surface=0x7f050067;
        public static int mg_rail_item=0x7f050068;
        public static int mg_rail_item_glass=0x7f050069;
        public static int mg_search_tab=0x7f05006a;
        public static int mg_search_watch=0x7f05006b;
        public static int mg_settings_focus=0x7f05006c;
        public static int mg_tile_2486=0x7f05006d;
        public static int mg_watch_button=0x7f05006e;
        public static int tv_banner=0x7f05007b;
        public static int tv_icon=0x7f05007c;
        public static int vod_card_focus=0x7f05007d;
        private drawable(){}
    }
    public static final class id {
        public static int mg_captions=0x7f070072;
        public static int mg_dialog_idle_return=0x7f070073;
        public static int mg_dialog_navigation=0x7f070074;
        public static int mg_dialog_navigation_owned=0x7f070075;
        public static int mg_guide_full=0x7f070076;
        public static int mg_guide_marquee=0x7f070077;
        public static int mg_guide_plain=0x7f070078;
        public static int mg_guide_rest=0x7f070079;
        public static int mg_guide_share=0x7f07007a;
        public static int mg_menu_label=0x7f07007b;
        public static int mg_search_back=0x7f07007c;
        public static int mg_swap_still=0x7f07007d;
        public static int source_setup_buttons=0x7f070089;
        public static int source_setup_form=0x7f07008a;
        private id(){}
    }
    public static final class layout {
        public static int mg_player=0x7f09000b;
        public static int mg_player_content=0x7f09000c;
        public static int mg_player_surface=0x7f09000d;
        private layout(){}
    }
    public static final class string {
        public static int app_name=0x7f0b0000;
        public static int default_server_url=0x7f0b0001;
        private string(){}
    }
    public static final class style {
        public static int AppTheme=0x7f0c0000;
        public static int AppTheme_Launch=0x7f0c0001;
        public static int MgButton=0x7f0c0022;
        public static int MgDialogBody=0x7f0c0023;
        public static int MgDialogSupporting=0x7f0c0024;
        public static int MgDialogTheme=0x7f0c0025;
        public static int MgDialogTitle=0x7f0c0026;
        public static int MgSetupTheme=0x7f0c0027;
        private style(){}
    }
    public static final class xml {
        public static int data_extraction_rules=0x7f0e0000;
        public static int network_security_config=0x7f0e0001;
        private xml(){}
    }
    private R(){}
}
