/*
 * Maps drawable resource names to fixed int identifiers, one public static final int per name,
 * with no methods, no mutable state and no call order to keep. Each value is a compile-time
 * constant, so javac copies the number into any class that reads the field; changing a number here
 * without rebuilding every reader leaves those readers holding the old value. Names run in
 * alphabetical order and the numbers rise with them, but not by a steady step, so an identifier
 * can only be obtained by naming its field, never by arithmetic on a neighbouring field.
 */
package com.jalmetia.myme_dynamic_menu;

/**
 * Final, so it cannot be subclassed; Java still gives it the default public constructor, but an
 * instance adds nothing because every member is static. The ints are the form taken by Android
 * calls that accept a drawable resource id, such as View.setBackgroundResource(int).
 */
public final class R$drawable {
    /**
     * First and lowest value; every following field holds a larger number than the one above it,
     * down to white_rect at the end. Treat these ints only as keys for equality, as in a switch
     * statement, since their ordering carries no meaning of its own.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165192;
    public static final int abc_action_bar_item_background_material = 2131165193;
    public static final int abc_btn_borderless_material = 2131165194;
    public static final int abc_btn_check_material = 2131165195;
    public static final int abc_btn_check_material_anim = 2131165196;
    /**
     * Numeric suffixes in a name are not offsets: abc_btn_check_to_on_mtrl_000 is 2131165197 and
     * abc_btn_check_to_on_mtrl_015 is 2131165198, a difference of 1 rather than 15, so a frame
     * number cannot be added to a base identifier to reach another frame.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165197;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165198;
    public static final int abc_btn_colored_material = 2131165199;
    public static final int abc_btn_default_mtrl_shape = 2131165200;
    public static final int abc_btn_radio_material = 2131165201;
    public static final int abc_btn_radio_material_anim = 2131165202;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165203;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165204;
    /**
     * Same rule as the check and radio frames: suffixes 00001 and 00012 give 2131165205 and
     * 2131165206, adjacent values despite the eleven between the suffix numbers.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165205;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165206;
    public static final int abc_cab_background_internal_bg = 2131165207;
    public static final int abc_cab_background_top_material = 2131165208;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165209;
    public static final int abc_control_background_material = 2131165210;
    public static final int abc_dialog_material_background = 2131165211;
    public static final int abc_edit_text_material = 2131165212;
    public static final int abc_ic_ab_back_material = 2131165213;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165214;
    public static final int abc_ic_clear_material = 2131165215;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165216;
    public static final int abc_ic_go_search_api_material = 2131165217;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165218;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165219;
    public static final int abc_ic_menu_overflow_material = 2131165220;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165221;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165222;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165223;
    public static final int abc_ic_search_api_material = 2131165224;
    public static final int abc_ic_star_black_16dp = 2131165225;
    public static final int abc_ic_star_black_36dp = 2131165226;
    public static final int abc_ic_star_black_48dp = 2131165227;
    public static final int abc_ic_star_half_black_16dp = 2131165228;
    public static final int abc_ic_star_half_black_36dp = 2131165229;
    public static final int abc_ic_star_half_black_48dp = 2131165230;
    public static final int abc_ic_voice_search_api_material = 2131165231;
    /**
     * Dark and light variants here sit exactly one apart (2131165232 and 2131165233) only because
     * their names sort next to each other; nothing in this class keeps that gap at 1, so choose a
     * variant by naming its field rather than by adding 1 to the dark one.
     */
    public static final int abc_item_background_holo_dark = 2131165232;
    public static final int abc_item_background_holo_light = 2131165233;
    public static final int abc_list_divider_material = 2131165234;
    public static final int abc_list_divider_mtrl_alpha = 2131165235;
    public static final int abc_list_focused_holo = 2131165236;
    public static final int abc_list_longpressed_holo = 2131165237;
    public static final int abc_list_pressed_holo_dark = 2131165238;
    public static final int abc_list_pressed_holo_light = 2131165239;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165240;
    public static final int abc_list_selector_background_transition_holo_light = 2131165241;
    public static final int abc_list_selector_disabled_holo_dark = 2131165242;
    public static final int abc_list_selector_disabled_holo_light = 2131165243;
    public static final int abc_list_selector_holo_dark = 2131165244;
    public static final int abc_list_selector_holo_light = 2131165245;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165246;
    public static final int abc_popup_background_mtrl_mult = 2131165247;
    public static final int abc_ratingbar_indicator_material = 2131165248;
    public static final int abc_ratingbar_material = 2131165249;
    public static final int abc_ratingbar_small_material = 2131165250;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165251;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165252;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165253;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165254;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165255;
    public static final int abc_seekbar_thumb_material = 2131165256;
    public static final int abc_seekbar_tick_mark_material = 2131165257;
    public static final int abc_seekbar_track_material = 2131165258;
    public static final int abc_spinner_mtrl_am_alpha = 2131165259;
    public static final int abc_spinner_textfield_background_material = 2131165260;
    public static final int abc_switch_thumb_material = 2131165261;
    public static final int abc_switch_track_mtrl_alpha = 2131165262;
    public static final int abc_tab_indicator_material = 2131165263;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165264;
    public static final int abc_text_cursor_material = 2131165265;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165269;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165270;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165271;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165274;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165275;
    public static final int abc_textfield_search_material = 2131165276;
    public static final int abc_vector_test = 2131165277;
    /**
     * First step larger than one: abc_vector_test is 2131165277 and avd_hide_password is
     * 2131165284, a jump of 7, which is why counting forward from one field gives a wrong
     * identifier for the next.
     */
    public static final int avd_hide_password = 2131165284;
    public static final int avd_show_password = 2131165285;
    /**
     * The four checkbox values 2131165288 to 2131165291 are consecutive and so are the four radio
     * values after them, but the run starts 3 above avd_show_password, not 1.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165288;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165289;
    public static final int btn_checkbox_unchecked_mtrl = 2131165290;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165291;
    public static final int btn_radio_off_mtrl = 2131165292;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165293;
    public static final int btn_radio_on_mtrl = 2131165294;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165295;
    /**
     * Step of 10 from btn_radio_on_to_off_mtrl_animation at 2131165295 to 2131165305, then 4 more
     * to common_full_open_on_phone.
     */
    public static final int circle_transparent = 2131165305;
    public static final int common_full_open_on_phone = 2131165309;
    /**
     * Sixteen consecutive values, 2131165310 through 2131165327; the dark and light sets follow
     * the name order, icon before text and dark before light, so the block's layout comes from
     * sorting and not from any pairing rule.
     */
    public static final int common_google_signin_btn_icon_dark = 2131165310;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165311;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165312;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165313;
    public static final int common_google_signin_btn_icon_disabled = 2131165314;
    public static final int common_google_signin_btn_icon_light = 2131165315;
    public static final int common_google_signin_btn_icon_light_focused = 2131165316;
    public static final int common_google_signin_btn_icon_light_normal = 2131165317;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165318;
    public static final int common_google_signin_btn_text_dark = 2131165319;
    public static final int common_google_signin_btn_text_dark_focused = 2131165320;
    public static final int common_google_signin_btn_text_dark_normal = 2131165321;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165322;
    public static final int common_google_signin_btn_text_disabled = 2131165323;
    public static final int common_google_signin_btn_text_light = 2131165324;
    public static final int common_google_signin_btn_text_light_focused = 2131165325;
    public static final int common_google_signin_btn_text_light_normal = 2131165326;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165327;
    /**
     * Six consecutive design_ values from 2131165331 to 2131165336, starting 4 above the last
     * common_ field.
     */
    public static final int design_bottom_navigation_item_background = 2131165331;
    public static final int design_fab_background = 2131165332;
    public static final int design_ic_visibility = 2131165333;
    public static final int design_ic_visibility_off = 2131165334;
    public static final int design_password_eye = 2131165335;
    public static final int design_snackbar_background = 2131165336;
    /**
     * Step of 12 from design_snackbar_background at 2131165336 to 2131165348; the disabled and
     * standard values are adjacent only because of their name order.
     */
    public static final int googleg_disabled_color_18 = 2131165348;
    public static final int googleg_standard_color_18 = 2131165349;
    /**
     * The ic_ icons are sparse: 2131165357, 2131165367 and 2131165377 for the first three, steps
     * of 10 and 10, then 12 to ic_edit_black_24dp at 2131165389.
     */
    public static final int ic_arrow_down_24dp = 2131165357;
    public static final int ic_bluetooth_black_24dp = 2131165367;
    public static final int ic_check_white_24dp = 2131165377;
    public static final int ic_edit_black_24dp = 2131165389;
    /**
     * Left and right arrows are adjacent at 2131165400 and 2131165401, as are the down and up menu
     * arrows at 2131165407 and 2131165408, but the pairs sit 6 apart.
     */
    public static final int ic_keyboard_arrow_left_black_24dp = 2131165400;
    public static final int ic_keyboard_arrow_right_black_24dp = 2131165401;
    public static final int ic_menu_arrow_down_black_24dp = 2131165407;
    public static final int ic_menu_arrow_up_black_24dp = 2131165408;
    public static final int ic_mtrl_checked_circle = 2131165409;
    public static final int ic_mtrl_chip_checked_black = 2131165410;
    public static final int ic_mtrl_chip_checked_circle = 2131165411;
    public static final int ic_mtrl_chip_close_circle = 2131165412;
    /**
     * Step of 10 from ic_mtrl_chip_close_circle at 2131165412 to 2131165422; the two radio-button
     * icons at 2131165431 and 2131165432 follow 8 later.
     */
    public static final int ic_next_black_24dp = 2131165422;
    public static final int ic_notifications_black_24dp = 2131165423;
    public static final int ic_radio_button_checked_black_24dp = 2131165431;
    public static final int ic_radio_button_unchecked_black_24dp = 2131165432;
    /**
     * From 2131165462 the eight mtrl_ values and navigation_empty_icon at 2131165470 run
     * consecutively, a jump of 30 from the ic_ block above.
     */
    public static final int mtrl_dialog_background = 2131165462;
    public static final int mtrl_dropdown_arrow = 2131165463;
    public static final int mtrl_ic_arrow_drop_down = 2131165464;
    public static final int mtrl_ic_arrow_drop_up = 2131165465;
    public static final int mtrl_ic_cancel = 2131165466;
    public static final int mtrl_popupmenu_background = 2131165467;
    public static final int mtrl_popupmenu_background_dark = 2131165468;
    public static final int mtrl_tabs_default_indicator = 2131165469;
    public static final int navigation_empty_icon = 2131165470;
    /**
     * Twelve consecutive values, 2131165472 through 2131165483, including
     * notify_panel_notification_icon_bg, which sorts after every notification_ name; the block
     * begins 2 above navigation_empty_icon.
     */
    public static final int notification_action_background = 2131165472;
    public static final int notification_bg = 2131165473;
    public static final int notification_bg_low = 2131165474;
    public static final int notification_bg_low_normal = 2131165475;
    public static final int notification_bg_low_pressed = 2131165476;
    public static final int notification_bg_normal = 2131165477;
    public static final int notification_bg_normal_pressed = 2131165478;
    public static final int notification_icon_background = 2131165479;
    public static final int notification_template_icon_bg = 2131165480;
    public static final int notification_template_icon_low_bg = 2131165481;
    public static final int notification_tile_bg = 2131165482;
    public static final int notify_panel_notification_icon_bg = 2131165483;
    /**
     * Step of 7 from 2131165483 to 2131165490, then a step of 14 to test_custom_background at
     * 2131165504.
     */
    public static final int preference_list_divider_material = 2131165490;
    public static final int test_custom_background = 2131165504;
    /**
     * The dark and light tooltip frames are 2131165505 and 2131165506, directly after
     * test_custom_background.
     */
    public static final int tooltip_frame_dark = 2131165505;
    public static final int tooltip_frame_light = 2131165506;
    /**
     * Last and largest value, 3 above tooltip_frame_light; an int outside 2131165192 to 2131165509
     * cannot equal any field here, while an int inside that range need not equal one either, as
     * the gaps above show.
     */
    public static final int white_rect = 2131165509;
}
