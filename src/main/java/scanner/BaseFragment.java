/*
 * Holds int identifier constants under the given names, with no methods or instance state. Most
 * fields are initialized with literals, which makes them constant variables: the compiler copies
 * their values into every class that reads them, so changing one means recompiling those classes,
 * and they can serve as switch case labels. The ten fields declared blank and assigned in the
 * static block are not constant expressions, so readers load them when this class initializes, and
 * they cannot be case labels. Across the class, values are distinct and rise in the same order as
 * the names.
 */
package scanner;

public final class BaseFragment {
    /**
     * This is the first of the literal constants, and values climb from here with gaps where no
     * field takes a number: action_bar_title is 2131296316 and action_container is 2131296318, so
     * 2131296317 is unused.
     */
    public static final int action_bar = 2131296310;
    public static final int action_bar_activity_content = 2131296311;
    public static final int action_bar_container = 2131296312;
    public static final int action_bar_root = 2131296313;
    public static final int action_bar_spinner = 2131296314;
    public static final int action_bar_subtitle = 2131296315;
    public static final int action_bar_title = 2131296316;
    public static final int action_container = 2131296318;
    public static final int action_context_bar = 2131296319;
    public static final int action_divider = 2131296322;
    public static final int action_image = 2131296324;
    public static final int action_menu_divider = 2131296325;
    public static final int action_menu_presenter = 2131296326;
    public static final int action_mode_bar = 2131296327;
    public static final int action_mode_bar_stub = 2131296328;
    public static final int action_mode_close_button = 2131296329;
    public static final int action_text = 2131296334;
    public static final int actions = 2131296337;
    public static final int activity_chooser_view_content = 2131296338;
    public static final int add = 2131296339;
    public static final int alertTitle = 2131296342;
    public static final int async = 2131296356;
    public static final int blocking = 2131296373;
    public static final int bottom = 2131296375;
    public static final int buttonPanel = 2131296385;
    /**
     * This is a blank final, so it must be assigned exactly once in the static block. Any access
     * from another class triggers class initialization first, so that class sees the assigned
     * value.
     */
    public static final int capture_container;
    public static final int capture_crop_view;
    /**
     * The literals 2131296410 and 2131296411 fall inside the run of static-block values from 408
     * to 413, so the six capture_ fields hold consecutive numbers.
     */
    public static final int capture_mask_bottom = 2131296410;
    public static final int capture_mask_top = 2131296411;
    public static final int capture_preview;
    public static final int capture_scan_line;
    public static final int checkbox = 2131296446;
    public static final int chronometer = 2131296459;
    public static final int content = 2131296492;
    public static final int contentPanel = 2131296493;
    public static final int custom = 2131296502;
    public static final int customPanel = 2131296503;
    /**
     * The three decode fields get 2131296511 to 2131296513 in the static block, and the literal
     * decor_content_parent continues that run at 2131296514.
     */
    public static final int decode;
    public static final int decode_failed;
    public static final int decode_succeeded;
    public static final int decor_content_parent = 2131296514;
    public static final int default_activity_button = 2131296515;
    public static final int edit_query = 2131296572;
    public static final int end = 2131296577;
    public static final int expand_activities_button = 2131296590;
    public static final int expanded_menu = 2131296592;
    public static final int forever = 2131296609;
    public static final int group_divider = 2131296619;
    public static final int home = 2131296666;
    public static final int icon = 2131296692;
    public static final int icon_group = 2131296693;
    public static final int image = 2131296748;
    public static final int info = 2131296757;
    public static final int italic = 2131296763;
    public static final int left = 2131296781;
    public static final int line1 = 2131296784;
    public static final int line3 = 2131296785;
    public static final int listMode = 2131296788;
    public static final int list_item = 2131296792;
    public static final int message = 2131296944;
    public static final int multiply = 2131296982;
    public static final int none = 2131296994;
    public static final int normal = 2131296995;
    /**
     * The three notification_ fields take consecutive values from 2131297006 to 2131297008.
     */
    public static final int notification_background = 2131297006;
    public static final int notification_main_column = 2131297007;
    public static final int notification_main_column_container = 2131297008;
    public static final int parentPanel = 2131297025;
    public static final int progress_circular = 2131297045;
    public static final int progress_horizontal = 2131297046;
    /**
     * quit gets 2131297057 in the static block, directly below the literal 2131297058 of radio.
     */
    public static final int quit;
    public static final int radio = 2131297058;
    /**
     * restart_preview and return_scan_result take 2131297096 and 2131297097, and right follows at
     * 2131297099, so 2131297098 is left unused here.
     */
    public static final int restart_preview;
    public static final int return_scan_result;
    public static final int right = 2131297099;
    public static final int right_icon = 2131297101;
    public static final int right_side = 2131297102;
    public static final int screen = 2131297136;
    public static final int scrollIndicatorDown = 2131297138;
    public static final int scrollIndicatorUp = 2131297139;
    public static final int scrollView = 2131297140;
    /**
     * The ten search_ fields run consecutively from 2131297143 to 2131297152.
     */
    public static final int search_badge = 2131297143;
    public static final int search_bar = 2131297144;
    public static final int search_button = 2131297145;
    public static final int search_close_btn = 2131297146;
    public static final int search_edit_frame = 2131297147;
    public static final int search_go_btn = 2131297148;
    public static final int search_mag_icon = 2131297149;
    public static final int search_plate = 2131297150;
    public static final int search_src_text = 2131297151;
    public static final int search_voice_btn = 2131297152;
    public static final int select_dialog_listview = 2131297155;
    public static final int shortcut = 2131297158;
    public static final int spacer = 2131297174;
    public static final int split_action_bar = 2131297177;
    public static final int src_atop = 2131297181;
    public static final int src_in = 2131297182;
    public static final int src_over = 2131297183;
    public static final int start = 2131297188;
    public static final int submenuarrow = 2131297203;
    public static final int submit_area = 2131297204;
    public static final int tabMode = 2131297217;
    /**
     * The three tag_ fields run consecutively from 2131297230 to 2131297232.
     */
    public static final int tag_transition_group = 2131297230;
    public static final int tag_unhandled_key_event_manager = 2131297231;
    public static final int tag_unhandled_key_listeners = 2131297232;
    public static final int text = 2131297238;
    public static final int text2 = 2131297239;
    public static final int textSpacerNoButtons = 2131297241;
    public static final int textSpacerNoTitle = 2131297242;
    public static final int time = 2131297255;
    public static final int title = 2131297267;
    public static final int titleDividerNoCustom = 2131297269;
    public static final int title_template = 2131297274;
    public static final int top = 2131297278;
    public static final int topPanel = 2131297279;
    public static final int top_bar = 2131297280;
    public static final int uniform = 2131297357;
    public static final int up = 2131297359;
    public static final int wrap_content = 2131297416;

    static {
        // Assigns each blank final above exactly once, in declaration order. A missed or repeated
        // assignment fails compilation, and these assignments run when the class is first
        // initialized.
        capture_container = 2131296408;
        capture_crop_view = 2131296409;
        capture_preview = 2131296412;
        capture_scan_line = 2131296413;
        decode = 2131296511;
        decode_failed = 2131296512;
        decode_succeeded = 2131296513;
        quit = 2131297057;
        restart_preview = 2131297096;
        return_scan_result = 2131297097;
    }
}
