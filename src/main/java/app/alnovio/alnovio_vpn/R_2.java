/*
 * Lookup table in the shape of Android's generated R class. It has one nested holder class per
 * resource type (array, color, drawable, id, layout, menu, string, style, xml), and each int field
 * names one resource. The fields are static but not final, so they are not compile-time constants
 * and cannot be switch labels, and callers compare them with == as MainActivity does with its
 * drawer ids. The outer class and every holder have private constructors, so none of them can be
 * instantiated.
 */
package app.alnovio.alnovio_vpn;

public final class R_2 {
    /**
     * The private constructor keeps this a static holder only.
     */
    private R_2() {}

    /**
     * Array resource ids whose names tie them to Firebase Crashlytics build-id data: architecture,
     * build id and library.
     */
    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;

        private array() {}
    }

    /**
     * Colour ids. The names follow Material colour roles (primary, onPrimary, surfaceVariant and
     * the like), plus plain black, white and gray and the colours for the status and navigation
     * bars.
     */
    public static final class color {
        public static int background = 0x7f06001d;
        public static int black = 0x7f060022;
        public static int error = 0x7f060066;
        public static int errorContainer = 0x7f060067;
        public static int gray = 0x7f06006c;
        public static int inverseOnSurface = 0x7f06006f;
        public static int inversePrimary = 0x7f060070;
        public static int inverseSurface = 0x7f060071;
        public static int navigation_bar_color = 0x7f0603ab;
        public static int onBackground = 0x7f0603ae;
        public static int onError = 0x7f0603af;
        public static int onErrorContainer = 0x7f0603b0;
        public static int onPrimary = 0x7f0603b1;
        public static int onPrimaryContainer = 0x7f0603b2;
        public static int onSecondary = 0x7f0603b3;
        public static int onSecondaryContainer = 0x7f0603b4;
        public static int onSurface = 0x7f0603b5;
        public static int onSurfaceVariant = 0x7f0603b6;
        public static int onTertiary = 0x7f0603b7;
        public static int onTertiaryContainer = 0x7f0603b8;
        public static int outline = 0x7f0603b9;
        public static int outlineVariant = 0x7f0603ba;
        public static int primary = 0x7f0603bb;
        public static int primaryContainer = 0x7f0603bc;
        public static int secondary = 0x7f0603c7;
        public static int secondaryContainer = 0x7f0603c8;
        public static int status_bar_color = 0x7f0603cd;
        public static int surface = 0x7f0603ce;
        public static int surfaceVariant = 0x7f0603cf;
        public static int tertiary = 0x7f0603d6;
        public static int tertiaryContainer = 0x7f0603d7;
        public static int white = 0x7f0603da;

        private color() {}
    }

    /**
     * Drawable ids. ic_menu has the same name as the icon that MainActivity sets as the toolbar
     * navigation icon.
     */
    public static final class drawable {
        public static int ic_launcher = 0x7f0800a7;
        public static int ic_menu = 0x7f0800ab;

        private drawable() {}
    }

    /**
     * View ids. Names such as btn_connection, connection_mode, drawer_layout, nav_view and the
     * nav_* entries match the ids that MainActivity looks up through R.id. Others, like
     * recyclerViewServers, excludeCheckbox and webView, name views in the list, blocker and
     * document layouts.
     */
    public static final class id {
        public static int action_save = 0x7f090043;
        public static int appBarLayout = 0x7f090054;
        public static int appIcon = 0x7f090055;
        public static int appName = 0x7f090056;
        public static int appsRecyclerView = 0x7f090057;
        public static int btn_connection = 0x7f09006d;
        public static int btn_select_server = 0x7f09006e;
        public static int connection_duration = 0x7f090086;
        public static int connection_mode = 0x7f090087;
        public static int connection_speed = 0x7f090088;
        public static int connection_traffic = 0x7f090089;
        public static int drawer_layout = 0x7f0900b5;
        public static int excludeCheckbox = 0x7f0900c6;
        public static int imageViewFlag = 0x7f0900f2;
        public static int main_layout = 0x7f09010a;
        public static int nav_acceptable_use = 0x7f090145;
        public static int nav_app_blocker = 0x7f090146;
        public static int nav_dmca = 0x7f090147;
        public static int nav_home = 0x7f090148;
        public static int nav_privacy_policy = 0x7f090149;
        public static int nav_telegram = 0x7f09014a;
        public static int nav_terms = 0x7f09014b;
        public static int nav_view = 0x7f09014c;
        public static int progressBar = 0x7f090186;
        public static int recyclerViewServers = 0x7f09018c;
        public static int rootLayout = 0x7f090194;
        public static int saveButton = 0x7f090197;
        public static int status_card = 0x7f0901d1;
        public static int textViewServerCountry = 0x7f0901ec;
        public static int textViewServerPing = 0x7f0901ed;
        public static int topAppBar = 0x7f0901fd;
        public static int webView = 0x7f09021a;

        private id() {}
    }

    /**
     * Layout ids for the four activities (app blocker, document, main, server list), the two
     * list-row layouts and the drawer header.
     */
    public static final class layout {
        public static int activity_app_blocker = 0x7f0c001c;
        public static int activity_document = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_server_list = 0x7f0c001f;
        public static int list_item_app = 0x7f0c0032;
        public static int list_item_server = 0x7f0c0033;
        public static int nav_header = 0x7f0c0069;

        private layout() {}
    }

    /**
     * Menu ids: the app-blocker toolbar menu and the navigation drawer menu.
     */
    public static final class menu {
        public static int app_blocker_menu = 0x7f0e0000;
        public static int navigation_menu = 0x7f0e0001;

        private menu() {}
    }

    /**
     * String ids. They cover the UI texts MainActivity uses (state labels, statistics prefixes,
     * permission messages), server-list errors and ping texts, and Firebase configuration entries
     * such as google_app_id and project_id.
     */
    public static final class string {
        public static int app_blocker = 0x7f11001c;
        public static int app_blocker_title = 0x7f11001d;
        public static int app_name = 0x7f11001e;
        public static int cancel = 0x7f11002c;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110031;
        public static int connection_speed_prefix = 0x7f110044;
        public static int connection_time_prefix = 0x7f110045;
        public static int connection_traffic_prefix = 0x7f110046;
        public static int error_loading_servers = 0x7f110049;
        public static int error_loading_servers_code = 0x7f11004a;
        public static int error_parsing_response = 0x7f11004b;
        public static int error_server_response = 0x7f11004c;
        public static int exclude_from_vpn = 0x7f11004d;
        public static int gcm_defaultSenderId = 0x7f110051;
        public static int google_api_key = 0x7f110052;
        public static int google_app_id = 0x7f110053;
        public static int google_crash_reporting_api_key = 0x7f110054;
        public static int google_storage_bucket = 0x7f110055;
        public static int loading_server_list = 0x7f110059;
        public static int menu_acceptable_use = 0x7f110081;
        public static int menu_app_blocker = 0x7f110082;
        public static int menu_dmca = 0x7f110083;
        public static int menu_home = 0x7f110084;
        public static int menu_privacy_policy = 0x7f110085;
        public static int menu_settings = 0x7f110086;
        public static int menu_telegram = 0x7f110087;
        public static int menu_terms = 0x7f110088;
        public static int notification_permission_denied = 0x7f1100cd;
        public static int notification_permission_settings_message = 0x7f1100ce;
        public static int permission_required_title = 0x7f1100d4;
        public static int ping_error = 0x7f1100d5;
        public static int ping_format = 0x7f1100d6;
        public static int pinging = 0x7f1100d7;
        public static int project_id = 0x7f1100d8;
        public static int save = 0x7f1100d9;
        public static int select_server = 0x7f1100de;
        public static int selected_server_prefix = 0x7f1100df;
        public static int selected_server_url_unknown_country = 0x7f1100e0;
        public static int server_list_empty = 0x7f1100e1;
        public static int server_not_selected = 0x7f1100e2;
        public static int settings = 0x7f1100e3;
        public static int settings_saved = 0x7f1100e4;
        public static int state_connected = 0x7f1100e7;
        public static int state_connecting = 0x7f1100e8;
        public static int state_disconnected = 0x7f1100e9;
        public static int toast_select_server_first = 0x7f1100eb;
        public static int v2ray_app_name = 0x7f1100ec;

        private string() {}
    }

    /**
     * The single style id names the application theme.
     */
    public static final class style {
        public static int Theme_V2rayExample = 0x7f1202fe;

        private style() {}
    }

    /**
     * XML ids for the backup rules and data extraction rules resources.
     */
    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;

        private xml() {}
    }
}
