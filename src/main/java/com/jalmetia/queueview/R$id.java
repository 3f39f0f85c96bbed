/*
 * Declares named integer IDs with the high prefix 0x7f09, whose values rise in the same order as
 * the names sort. Most are literal compile-time constants. A group of blank finals (history,
 * live-queue and detail-view names among them) is instead assigned in the static initializer at
 * the end. Those fields hold run-time values that users read on each access, and they cannot serve
 * as case labels. Each decimal there converts to a 0x7f09 value that falls between its
 * alphabetical neighbours.
 */
package com.jalmetia.queueview;

/**
 * The class is final and holds only static fields, so it is used purely as a lookup table keyed by
 * field name. Its circle field is unrelated to R$drawable.circle despite the shared name, and the
 * two values differ.
 */
public final class R$id {
  /**
   * The upper-case names are ordinary int constants like the rest. Their place at the head of the
   * table simply follows the sort order, since capitals sort before lower-case letters, which
   * gives them the smallest values listed.
   */
  public static final int NO_DEBUG = 0x7f090007;
  
  public static final int SHOW_ALL = 0x7f090009;
  
  public static final int SHOW_PATH = 0x7f09000a;
  
  public static final int SHOW_PROGRESS = 0x7f09000b;
  
  public static final int accelerate = 0x7f090028;
  
  public static final int accessibility_action_clickable_span = 0x7f09002a;
  
  public static final int accessibility_custom_action_0 = 0x7f09002b;
  
  public static final int accessibility_custom_action_1 = 0x7f09002c;
  
  public static final int accessibility_custom_action_10 = 0x7f09002d;
  
  public static final int accessibility_custom_action_11 = 0x7f09002e;
  
  public static final int accessibility_custom_action_12 = 0x7f09002f;
  
  public static final int accessibility_custom_action_13 = 0x7f090030;
  
  public static final int accessibility_custom_action_14 = 0x7f090031;
  
  public static final int accessibility_custom_action_15 = 0x7f090032;
  
  public static final int accessibility_custom_action_16 = 0x7f090033;
  
  public static final int accessibility_custom_action_17 = 0x7f090034;
  
  public static final int accessibility_custom_action_18 = 0x7f090035;
  
  public static final int accessibility_custom_action_19 = 0x7f090036;
  
  public static final int accessibility_custom_action_2 = 0x7f090037;
  
  public static final int accessibility_custom_action_20 = 0x7f090038;
  
  public static final int accessibility_custom_action_21 = 0x7f090039;
  
  public static final int accessibility_custom_action_22 = 0x7f09003a;
  
  public static final int accessibility_custom_action_23 = 0x7f09003b;
  
  public static final int accessibility_custom_action_24 = 0x7f09003c;
  
  public static final int accessibility_custom_action_25 = 0x7f09003d;
  
  public static final int accessibility_custom_action_26 = 0x7f09003e;
  
  public static final int accessibility_custom_action_27 = 0x7f09003f;
  
  public static final int accessibility_custom_action_28 = 0x7f090040;
  
  public static final int accessibility_custom_action_29 = 0x7f090041;
  
  public static final int accessibility_custom_action_3 = 0x7f090042;
  
  public static final int accessibility_custom_action_30 = 0x7f090043;
  
  public static final int accessibility_custom_action_31 = 0x7f090044;
  
  public static final int accessibility_custom_action_4 = 0x7f090045;
  
  public static final int accessibility_custom_action_5 = 0x7f090046;
  
  public static final int accessibility_custom_action_6 = 0x7f090047;
  
  public static final int accessibility_custom_action_7 = 0x7f090048;
  
  public static final int accessibility_custom_action_8 = 0x7f090049;
  
  public static final int accessibility_custom_action_9 = 0x7f09004a;
  
  public static final int action_bar = 0x7f09004d;
  
  public static final int action_bar_activity_content = 0x7f09004e;
  
  public static final int action_bar_container = 0x7f09004f;
  
  public static final int action_bar_root = 0x7f090050;
  
  public static final int action_bar_spinner = 0x7f090051;
  
  public static final int action_bar_subtitle = 0x7f090052;
  
  public static final int action_bar_title = 0x7f090053;
  
  public static final int action_container = 0x7f090054;
  
  public static final int action_context_bar = 0x7f090055;
  
  public static final int action_divider = 0x7f090056;
  
  public static final int action_image = 0x7f090058;
  
  public static final int action_menu_divider = 0x7f090059;
  
  public static final int action_menu_presenter = 0x7f09005a;
  
  public static final int action_mode_bar = 0x7f09005c;
  
  public static final int action_mode_bar_stub = 0x7f09005d;
  
  public static final int action_mode_close_button = 0x7f09005e;
  
  public static final int action_text = 0x7f090061;
  
  public static final int actions = 0x7f090062;
  
  public static final int activity_chooser_view_content = 0x7f090064;
  
  public static final int add = 0x7f090065;
  
  public static final int alertTitle = 0x7f090070;
  
  public static final int anticipate = 0x7f090077;
  
  public static final int asConfigured = 0x7f090084;
  
  public static final int async = 0x7f090085;
  
  public static final int auto = 0x7f090086;
  
  public static final int blocking = 0x7f09009b;
  
  public static final int bottom = 0x7f09009e;
  
  public static final int bounce = 0x7f0900a1;
  
  public static final int buttonPanel = 0x7f0900ae;
  
  public static final int calendar_days_header = 0x7f0900b3;
  
  public static final int calendar_frame = 0x7f0900b4;
  
  public static final int cancel_button = 0x7f0900b7;
  
  /**
   * Blank final, set to 2131296440 in the static block. That is 0x7f090000 (2131296256) plus 184,
   * or 0x7f0900b8, one above cancel_button (0x7f0900b7) and below center (0x7f0900bd).
   */
  public static final int cardOfHistory;
  
  public static final int center = 0x7f0900bd;
  
  /**
   * This blank final is set in the static block to 0x7f0900c2, written there in hex rather than
   * decimal. That value lies between center (0x7f0900bd) and checkbox (0x7f0900d3).
   */
  public static final int center_point;
  
  public static final int checkbox = 0x7f0900d3;
  
  public static final int checked = 0x7f0900d5;
  
  public static final int chip = 0x7f0900d6;
  
  public static final int chip_group = 0x7f0900d7;
  
  public static final int chronometer = 0x7f0900d9;
  
  /**
   * Blank final, set to 2131296474, which is 0x7f0900da. It follows chronometer (0x7f0900d9), and
   * circling_1 and circling_2 come three and four above it (0x7f0900dd and 0x7f0900de).
   */
  public static final int circle;
  
  public static final int circling_1;
  
  public static final int circling_2;
  
  public static final int clear_text = 0x7f0900e1;
  
  /**
   * Blank final, set to 2131296482, which is 0x7f0900e2. It is one above clear_text (0x7f0900e1).
   */
  public static final int clickableArea;
  
  /**
   * Blank final, set to 2131296494, which is 0x7f0900ee. It is one below confirm_button
   * (0x7f0900ef).
   */
  public static final int conclusion;
  
  public static final int confirm_button = 0x7f0900ef;
  
  public static final int container = 0x7f0900fa;
  
  public static final int content = 0x7f0900fb;
  
  public static final int contentPanel = 0x7f0900fc;
  
  public static final int coordinator = 0x7f0900ff;
  
  public static final int cos = 0x7f090100;
  
  public static final int custom = 0x7f09010b;
  
  public static final int customPanel = 0x7f09010c;
  
  public static final int cut = 0x7f09010d;
  
  /**
   * Blank final, set to 2131296526, which is 0x7f090000 plus 270, or 0x7f09010e. It is one above
   * cut (0x7f09010d).
   */
  public static final int cyclesView;
  
  public static final int date_picker_actions = 0x7f090112;
  
  public static final int date_picker_header = 0x7f090113;
  
  public static final int date_picker_header_title = 0x7f090114;
  
  public static final int decelerate = 0x7f090117;
  
  public static final int decor_content_parent = 0x7f090119;
  
  public static final int default_activity_button = 0x7f09011a;
  
  public static final int deltaRelative = 0x7f090121;
  
  public static final int design_bottom_sheet = 0x7f090126;
  
  public static final int design_menu_item_action_area = 0x7f090127;
  
  public static final int design_menu_item_action_area_stub = 0x7f090128;
  
  public static final int design_menu_item_text = 0x7f090129;
  
  public static final int design_navigation_view = 0x7f09012a;
  
  /**
   * Blank final, set to 2131296558, which is 0x7f09012e. It lies between design_navigation_view
   * (0x7f09012a) and dialog_button (0x7f090130).
   */
  public static final int detailsView;
  
  public static final int dialog_button = 0x7f090130;
  
  public static final int dragDown = 0x7f090139;
  
  public static final int dragLeft = 0x7f09013a;
  
  public static final int dragRight = 0x7f09013b;
  
  public static final int dragUp = 0x7f09013c;
  
  public static final int dropdown_menu = 0x7f090140;
  
  public static final int easeIn = 0x7f090144;
  
  public static final int easeInOut = 0x7f090145;
  
  public static final int easeOut = 0x7f090146;
  
  public static final int edit_query = 0x7f09015a;
  
  public static final int end = 0x7f09017c;
  
  public static final int expand_activities_button = 0x7f09018a;
  
  public static final int expanded_menu = 0x7f09018b;
  
  public static final int fade = 0x7f090191;
  
  public static final int fill = 0x7f090192;
  
  public static final int fill_parent = 0x7f090194;
  
  public static final int filled = 0x7f090196;
  
  public static final int filter_chip = 0x7f090197;
  
  public static final int fixed = 0x7f0901a2;
  
  public static final int flip = 0x7f0901a5;
  
  public static final int forever = 0x7f0901a7;
  
  public static final int ghost_view = 0x7f0901ae;
  
  public static final int gone = 0x7f0901b0;
  
  public static final int group_divider = 0x7f0901b8;
  
  public static final int guidelineBottom = 0x7f0901cd;
  
  /**
   * Blank final, set to 2131296718, which is 0x7f090000 plus 462, or 0x7f0901ce. It is one above
   * guidelineBottom (0x7f0901cd), although guidelineBottom itself is a literal constant.
   */
  public static final int guidelineTop;
  
  public static final int home = 0x7f0901d2;
  
  public static final int horizontal = 0x7f0901d4;
  
  public static final int icon = 0x7f0901d6;
  
  public static final int icon_group = 0x7f0901d8;
  
  public static final int image = 0x7f0901db;
  
  public static final int imageView = 0x7f0901dc;
  
  public static final int info = 0x7f0901f9;
  
  public static final int invisible = 0x7f0901fb;
  
  public static final int italic = 0x7f0901fd;
  
  public static final int item_touch_helper_previous_elevation = 0x7f0901fe;
  
  /**
   * Blank final, set to 2131296767, which is 0x7f0901ff. It lies between
   * item_touch_helper_previous_elevation (0x7f0901fe) and jumpToEnd (0x7f090200).
   */
  public static final int ivHistorySeparator;
  
  public static final int jumpToEnd = 0x7f090200;
  
  public static final int jumpToStart = 0x7f090201;
  
  public static final int labeled = 0x7f090203;
  
  public static final int largeLabel = 0x7f090206;
  
  public static final int left = 0x7f090218;
  
  public static final int line1 = 0x7f09021a;
  
  public static final int line3 = 0x7f09021c;
  
  public static final int linear = 0x7f09021d;
  
  public static final int listMode = 0x7f090226;
  
  public static final int list_item = 0x7f090227;
  
  public static final int masked = 0x7f090246;
  
  public static final int message = 0x7f090274;
  
  public static final int mini = 0x7f090276;
  
  public static final int month_bar = 0x7f090277;
  
  public static final int month_drop_select = 0x7f090278;
  
  public static final int month_grid = 0x7f090279;
  
  public static final int month_next = 0x7f09027a;
  
  public static final int month_pager = 0x7f09027b;
  
  public static final int month_previous = 0x7f09027c;
  
  public static final int mtrl_card_checked_layer_id = 0x7f09027e;
  
  public static final int mtrl_child_content_container = 0x7f09027f;
  
  public static final int mtrl_internal_children_alpha_tag = 0x7f090280;
  
  public static final int multiply = 0x7f090281;
  
  public static final int navigation_header_container = 0x7f090295;
  
  public static final int none = 0x7f0902b2;
  
  public static final int normal = 0x7f0902b3;
  
  public static final int notification_background = 0x7f0902b7;
  
  public static final int notification_main_column = 0x7f0902b9;
  
  public static final int notification_main_column_container = 0x7f0902ba;
  
  public static final int off = 0x7f0902c2;
  
  public static final int on = 0x7f0902c3;
  
  public static final int outline = 0x7f0902cb;
  
  public static final int packed = 0x7f0902cd;
  
  public static final int parallax = 0x7f0902ce;
  
  public static final int parent = 0x7f0902cf;
  
  public static final int parentPanel = 0x7f0902d0;
  
  public static final int parentRelative = 0x7f0902d1;
  
  public static final int parent_matrix = 0x7f0902d2;
  
  public static final int password_toggle = 0x7f0902d5;
  
  public static final int path = 0x7f0902d6;
  
  public static final int pathRelative = 0x7f0902d7;
  
  public static final int percent = 0x7f0902dc;
  
  public static final int pin = 0x7f0902e3;
  
  public static final int position = 0x7f0902e4;
  
  public static final int progressBar = 0x7f0902ee;
  
  public static final int progress_circular = 0x7f0902f8;
  
  public static final int progress_horizontal = 0x7f0902fa;
  
  public static final int radio = 0x7f0902fc;
  
  public static final int rectangles = 0x7f090301;
  
  /**
   * Blank final, set to 2131297026, which is 0x7f090000 plus 770, or 0x7f090302. It is one above
   * rectangles (0x7f090301).
   */
  public static final int recyclerOfHistory;
  
  /**
   * Blank final, set to 2131297027, which is 0x7f090303. It is one above recyclerOfHistory and
   * below reverseSawtooth (0x7f090317).
   */
  public static final int recyclerOfLiveQueue;
  
  public static final int reverseSawtooth = 0x7f090317;
  
  public static final int right = 0x7f090318;
  
  public static final int right_icon = 0x7f090319;
  
  public static final int right_side = 0x7f09031a;
  
  public static final int rounded = 0x7f09031c;
  
  public static final int save_image_matrix = 0x7f090321;
  
  public static final int save_non_transition_alpha = 0x7f090322;
  
  public static final int save_scale_type = 0x7f090323;
  
  public static final int sawtooth = 0x7f090324;
  
  public static final int scale = 0x7f090325;
  
  public static final int screen = 0x7f090326;
  
  public static final int scrollIndicatorDown = 0x7f090328;
  
  public static final int scrollIndicatorUp = 0x7f090329;
  
  public static final int scrollView = 0x7f09032a;
  
  public static final int scrollable = 0x7f09032c;
  
  public static final int search_badge = 0x7f09032f;
  
  public static final int search_bar = 0x7f090330;
  
  public static final int search_button = 0x7f090331;
  
  public static final int search_close_btn = 0x7f090332;
  
  public static final int search_edit_frame = 0x7f090333;
  
  public static final int search_go_btn = 0x7f090334;
  
  public static final int search_mag_icon = 0x7f090335;
  
  public static final int search_plate = 0x7f090336;
  
  public static final int search_src_text = 0x7f090337;
  
  public static final int search_voice_btn = 0x7f090339;
  
  public static final int select_dialog_listview = 0x7f090345;
  
  public static final int selected = 0x7f090346;
  
  public static final int shortcut = 0x7f090351;
  
  public static final int sin = 0x7f090357;
  
  public static final int slide = 0x7f09035e;
  
  public static final int smallLabel = 0x7f090360;
  
  public static final int snackbar_action = 0x7f090362;
  
  public static final int snackbar_text = 0x7f090363;
  
  public static final int spacer = 0x7f090374;
  
  public static final int spline = 0x7f090376;
  
  public static final int split_action_bar = 0x7f090377;
  
  public static final int spread = 0x7f090378;
  
  public static final int spread_inside = 0x7f090379;
  
  public static final int square = 0x7f09037a;
  
  public static final int src_atop = 0x7f09037b;
  
  public static final int src_in = 0x7f09037c;
  
  public static final int src_over = 0x7f09037d;
  
  public static final int standard = 0x7f090384;
  
  public static final int start = 0x7f090385;
  
  public static final int startHorizontal = 0x7f090386;
  
  public static final int startVertical = 0x7f090387;
  
  public static final int stretch = 0x7f09038d;
  
  public static final int submenuarrow = 0x7f09038e;
  
  public static final int submit_area = 0x7f09038f;
  
  public static final int tabMode = 0x7f0903a0;
  
  public static final int tag_accessibility_actions = 0x7f0903a2;
  
  public static final int tag_accessibility_clickable_spans = 0x7f0903a3;
  
  public static final int tag_accessibility_heading = 0x7f0903a4;
  
  public static final int tag_accessibility_pane_title = 0x7f0903a5;
  
  public static final int tag_screen_reader_focusable = 0x7f0903a8;
  
  public static final int tag_transition_group = 0x7f0903ab;
  
  public static final int tag_unhandled_key_event_manager = 0x7f0903ac;
  
  public static final int tag_unhandled_key_listeners = 0x7f0903ad;
  
  public static final int text = 0x7f0903b3;
  
  public static final int text2 = 0x7f0903b4;
  
  public static final int textSpacerNoButtons = 0x7f0903b6;
  
  public static final int textSpacerNoTitle = 0x7f0903b7;
  
  public static final int textView = 0x7f0903b9;
  
  public static final int textView10 = 0x7f0903ba;
  
  public static final int textView2 = 0x7f0903be;
  
  public static final int textView3 = 0x7f0903bf;
  
  public static final int textView4 = 0x7f0903c0;
  
  public static final int textView6 = 0x7f0903c2;
  
  public static final int textView8 = 0x7f0903c4;
  
  /**
   * This and the seven textView fields after it are blank finals with consecutive values. They run
   * from 2131297222 (0x7f0903c6) to 2131297229 (0x7f0903cd) in name order, between textView8
   * (0x7f0903c4) and text_input_end_icon (0x7f0903d5).
   */
  public static final int textViewMethod;
  
  public static final int textViewPath;
  
  public static final int textViewQueueType;
  
  public static final int textViewRequestId;
  
  public static final int textViewRunningTime;
  
  public static final int textViewStatus;
  
  public static final int textViewTime;
  
  public static final int textViewTitle;
  
  public static final int text_input_end_icon = 0x7f0903d5;
  
  public static final int text_input_start_icon = 0x7f0903d7;
  
  public static final int textinput_counter = 0x7f0903d8;
  
  public static final int textinput_error = 0x7f0903d9;
  
  public static final int textinput_helper_text = 0x7f0903da;
  
  public static final int time = 0x7f0903e0;
  
  public static final int title = 0x7f0903e3;
  
  public static final int titleDividerNoCustom = 0x7f0903e6;
  
  public static final int title_template = 0x7f0903ec;
  
  public static final int toggle = 0x7f0903f1;
  
  public static final int top = 0x7f0903f3;
  
  public static final int topPanel = 0x7f0903f4;
  
  public static final int touch_outside = 0x7f0903f7;
  
  public static final int transitionToEnd = 0x7f0903f8;
  
  public static final int transitionToStart = 0x7f0903f9;
  
  public static final int transition_current_scene = 0x7f0903fa;
  
  public static final int transition_layout_save = 0x7f0903fb;
  
  public static final int transition_position = 0x7f0903fc;
  
  public static final int transition_scene_layoutid_cache = 0x7f0903fd;
  
  public static final int transition_transform = 0x7f0903fe;
  
  public static final int triangle = 0x7f0903ff;
  
  public static final int tvHistoryTitle = 0x7f090400;
  
  /**
   * tvRequest through tvTimeIssuedToDone are blank finals set to 2131297281 through 2131297284,
   * which is 0x7f090401 to 0x7f090404. They follow directly on tvHistoryTitle (0x7f090400), a
   * literal constant in the same group.
   */
  public static final int tvRequest;
  
  public static final int tvResult;
  
  public static final int tvTimeAddedToIssued;
  
  public static final int tvTimeIssuedToDone;
  
  public static final int unchecked = 0x7f09040f;
  
  public static final int uniform = 0x7f090410;
  
  public static final int unlabeled = 0x7f090411;
  
  public static final int up = 0x7f090413;
  
  public static final int vertical = 0x7f090416;
  
  public static final int view_key_in_tag_for_unique_id = 0x7f09041a;
  
  public static final int view_offset_helper = 0x7f09041b;
  
  public static final int visible = 0x7f09041d;
  
  public static final int wrap = 0x7f090429;
  
  /**
   * This is the highest literal value in the file, 0x7f09042a, and none of the values set in the
   * static block exceeds it.
   */
  public static final int wrap_content = 0x7f09042a;
  
  static {
    // Each decimal below is 0x7f090000 (2131296256) plus an offset. In this case 2131297026 minus
    // 2131296256 gives 770, which is 0x302. The converted value can be checked against the names
    // beside it in the declarations above.
    recyclerOfHistory = 2131297026;
    tvTimeIssuedToDone = 2131297284;
    ivHistorySeparator = 2131296767;
    cardOfHistory = 2131296440;
    tvTimeAddedToIssued = 2131297283;
    tvResult = 2131297282;
    tvRequest = 2131297281;
    cyclesView = 2131296526;
    circling_1 = 2131296477;
    circling_2 = 2131296478;
    detailsView = 2131296558;
    textViewPath = 2131297223;
    textViewStatus = 2131297227;
    textViewMethod = 2131297222;
    textViewRunningTime = 2131297226;
    textViewTitle = 2131297229;
    textViewTime = 2131297228;
    textViewQueueType = 2131297224;
    textViewRequestId = 2131297225;
    circle = 2131296474;
    conclusion = 2131296494;
    recyclerOfLiveQueue = 2131297027;
    clickableArea = 2131296482;
    // This is the only value in the block written in hex. Despite that, it is still a run-time
    // field and not a compile-time constant, because its declaration has no initializer.
    center_point = 0x7f0900c2;
    // 2131296718 is 2131296256 plus 462, or 0x7f0901ce, the same result worked out at the
    // guidelineTop declaration.
    guidelineTop = 2131296718;
  }
}
