package zalbevik.main;

/** Application resource identifiers */
public final class R
{
    /** Array resources. */
    public static final class array
    {
        public static final int type_array = 0x7f060000;
    }

    /** Attribute resources. */
    public static final class attr
    {
        public static final int cameraBearing = 0x7f010001;
        public static final int cameraTargetLat = 0x7f010002;
        public static final int cameraTargetLng = 0x7f010003;
        public static final int cameraTilt = 0x7f010004;
        public static final int cameraZoom = 0x7f010005;
        /** Custom fonts */
        public static final int customFont = 0x7f01000e;
        public static final int mapType = 0x7f010000;
        public static final int uiCompass = 0x7f010006;
        public static final int uiRotateGestures = 0x7f010007;
        public static final int uiScrollGestures = 0x7f010008;
        public static final int uiTiltGestures = 0x7f010009;
        public static final int uiZoomControls = 0x7f01000a;
        public static final int uiZoomGestures = 0x7f01000b;
        public static final int useViewLifecycle = 0x7f01000c;
        public static final int zOrderOnTop = 0x7f01000d;
    }

    /** Color resources. */
    public static final class color
    {
        public static final int Gray = 0x7f070002;
        public static final int list_text_color = 0x7f070000;
        public static final int title_color = 0x7f070001;
    }

    /** Drawable resources. */
    public static final class drawable
    {
        public static final int arrowdown = 0x7f020000;
        public static final int arrowup = 0x7f020001;
        public static final int b2 = 0x7f020002;
        public static final int background = 0x7f020003;
        public static final int backrepeat = 0x7f020004;
        public static final int cancel = 0x7f020005;
        public static final int format_button = 0x7f020006;
        /** App icon */
        public static final int icon = 0x7f020007;
        public static final int label_address = 0x7f020008;
        public static final int label_date = 0x7f020009;
        public static final int label_email = 0x7f02000a;
        public static final int label_gps = 0x7f02000b;
        public static final int label_link = 0x7f02000c;
        public static final int label_number = 0x7f02000d;
        public static final int label_person = 0x7f02000e;
        public static final int label_phone = 0x7f02000f;
        public static final int label_text = 0x7f020010;
        public static final int label_time = 0x7f020011;
        public static final int label_webpage = 0x7f020012;
        public static final int line = 0x7f020013;
        public static final int nfbutton = 0x7f020014;
        public static final int rd2 = 0x7f020015;
        public static final int yellowb = 0x7f020016;
    }

    /** Identifier resources. */
    public static final class id
    {
        public static final int LLdesign = 0x7f040014;
        public static final int add_an_item = 0x7f04003b;
        public static final int add_an_item_view = 0x7f04003f;
        public static final int add_list = 0x7f040037;
        public static final int amTV = 0x7f040013;
        public static final int bbar = 0x7f040019;
        public static final int body = 0x7f040020;
        public static final int button_layout = 0x7f040023;
        public static final int change_view = 0x7f04003c;
        public static final int chkFormat = 0x7f040034;
        public static final int content = 0x7f040029;
        public static final int content_panel = 0x7f040028;
        public static final int date = 0x7f04000c;
        public static final int description = 0x7f040030;
        public static final int edit_item = 0x7f040040;
        public static final int edit_panel = 0x7f04001e;
        public static final int eventsLL = 0x7f040015;
        public static final int format = 0x7f04002b;
        public static final int formatIcon = 0x7f04002c;
        public static final int formatName = 0x7f04002d;
        public static final int gridview = 0x7f04000a;
        public static final int header = 0x7f040006;
        public static final int hintButton_layout = 0x7f040021;
        public static final int hintRotate = 0x7f040022;
        public static final int hint_text = 0x7f04001f;
        public static final int hourTV = 0x7f040012;
        public static final int hv = 0x7f04001b;
        public static final int import_list = 0x7f040038;
        public static final int itemTitle = 0x7f04002f;
        public static final int label_name = 0x7f040025;
        public static final int label_type = 0x7f040024;
        public static final int linearLayout1 = 0x7f040011;
        public static final int listTitle = 0x7f040031;
        public static final int main_window = 0x7f04001d;
        public static final int main_window1 = 0x7f040027;
        public static final int map = 0x7f040018;
        public static final int name_textbox = 0x7f040033;
        public static final int nfbutton = 0x7f04001a;
        public static final int none = 0x7f040000;
        public static final int normal = 0x7f040001;
        public static final int satellite = 0x7f040002;
        public static final int terrain = 0x7f040003;
        public static final int title_bar_cal = 0x7f040004;
        public static final int title_bar_text_cal = 0x7f040005;
        public static final int spinnerContainer = 0x7f04000f;
        public static final int s1 = 0x7f040010;
        public static final int text1 = 0x7f04002a;
        public static final int title = 0x7f040008;
        public static final int title_bar = 0x7f04000d;
        public static final int title_bar_text = 0x7f04000e;
        public static final int title_bar_text_map = 0x7f040017;
        public static final int title_bar_map = 0x7f040016;
        public static final int type_dropdown_button = 0x7f040032;
        public static final int sv = 0x7f04001c;
        public static final int sv1 = 0x7f040026;
        public static final int value = 0x7f04002e;
        public static final int view_container = 0x7f04000b;
        public static final int view_settings = 0x7f04003e;
        public static final int next = 0x7f040009;
        public static final int previous = 0x7f040007;
        public static final int search_bar = 0x7f040035;
        public static final int search_list = 0x7f040039;
        public static final int search_list_fromView = 0x7f04003d;
        public static final int search_textbox = 0x7f040036;
        public static final int settings = 0x7f04003a;
    }

    /** Layout resources. */
    public static final class layout
    {
        public static final int calendar = 0x7f030000;
        public static final int calendar_item = 0x7f030001;
        public static final int dayview = 0x7f030002;
        public static final int dayview_list_item = 0x7f030003;
        public static final int drop_down_item = 0x7f030004;
        public static final int map_list = 0x7f030005;
        public static final int note_edit = 0x7f030006;
        public static final int note_view_compact = 0x7f030007;
        public static final int notes_list = 0x7f030008;
        public static final int notes_row = 0x7f030009;
        public static final int notes_row2 = 0x7f03000a;
        public static final int notes_row3 = 0x7f03000b;
        public static final int notes_row4 = 0x7f03000c;
        public static final int popup_textbox = 0x7f03000d;
        public static final int search_ui = 0x7f03000e;
    }

    /** Menu resources. */
    public static final class menu
    {
        public static final int menu_frontpage = 0x7f090000;
        public static final int menu_view = 0x7f090001;
        public static final int menu_view_item = 0x7f090002;
    }

    /** String resources. */
    public static final class string
    {
        public static final int app_name = 0x7f05000b;
        public static final int common_google_play_services_enable_button = 0x7f050006;
        public static final int common_google_play_services_enable_text = 0x7f050005;
        public static final int common_google_play_services_enable_title = 0x7f050004;
        public static final int common_google_play_services_install_button = 0x7f050003;
        public static final int common_google_play_services_install_text_phone = 0x7f050001;
        public static final int common_google_play_services_install_text_tablet = 0x7f050002;
        public static final int common_google_play_services_install_title = 0x7f050000;
        public static final int common_google_play_services_unknown_issue = 0x7f050009;
        public static final int common_google_play_services_update_button = 0x7f05000a;
        public static final int common_google_play_services_update_text = 0x7f050008;
        public static final int common_google_play_services_update_title = 0x7f050007;
        public static final int frontmenu_edit = 0x7f05000d;
        public static final int menu_delete = 0x7f05000c;
    }

    /** Style resources. */
    public static final class style
    {
        public static final int AppTheme = 0x7f080000;
    }

    /** Styleable resources. */
    public static final class styleable
    {
        /** Attributes that can be used with a MapFragment or com.google.android.gms.maps.MapView. */
        public static final int[] MapAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d
        };
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int[] TextViewPlus = {
            0x7f01000e
        };
        public static final int TextViewPlus_customFont = 0;
    }
}
