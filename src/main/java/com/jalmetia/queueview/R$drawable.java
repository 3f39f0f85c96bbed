/*
 * Declares named integer constants that map a name to a drawable ID, all sharing the high prefix
 * 0x7f07 and rising in the same order as the names sort, with gaps where no name is listed. Most
 * values are literal compile-time constants. The two circle_ state fields are instead blank finals
 * filled in by the class's static initializer, so they are read at run time rather than copied
 * into the code that uses them.
 */
package com.jalmetia.queueview;

/**
 * The class is final and has only static members, so callers read values as R$drawable.name and
 * never create an instance. A field named circle also exists in R$id with a different value; the
 * class qualifier keeps the two apart, so code must name the right holder.
 */
public final class R$drawable {
  /**
   * Each constant here is a compile-time constant, so its value is copied into any class that
   * reads it at build time. Changing a number means recompiling every user, or the old number
   * stays in use.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070008;
  
  public static final int abc_action_bar_item_background_material = 0x7f070009;
  
  public static final int abc_btn_borderless_material = 0x7f07000a;
  
  public static final int abc_btn_check_material = 0x7f07000b;
  
  public static final int abc_btn_check_material_anim = 0x7f07000c;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000d;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000e;
  
  public static final int abc_btn_colored_material = 0x7f07000f;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f070010;
  
  public static final int abc_btn_radio_material = 0x7f070011;
  
  public static final int abc_btn_radio_material_anim = 0x7f070012;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070013;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070014;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070015;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070016;
  
  public static final int abc_cab_background_internal_bg = 0x7f070017;
  
  public static final int abc_cab_background_top_material = 0x7f070018;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070019;
  
  public static final int abc_control_background_material = 0x7f07001a;
  
  public static final int abc_dialog_material_background = 0x7f07001b;
  
  public static final int abc_edit_text_material = 0x7f07001c;
  
  public static final int abc_ic_ab_back_material = 0x7f07001d;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001e;
  
  public static final int abc_ic_clear_material = 0x7f07001f;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070020;
  
  public static final int abc_ic_go_search_api_material = 0x7f070021;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070022;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070023;
  
  public static final int abc_ic_menu_overflow_material = 0x7f070024;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070025;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070026;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070027;
  
  public static final int abc_ic_search_api_material = 0x7f070028;
  
  public static final int abc_ic_star_black_16dp = 0x7f070029;
  
  public static final int abc_ic_star_black_36dp = 0x7f07002a;
  
  public static final int abc_ic_star_black_48dp = 0x7f07002b;
  
  public static final int abc_ic_star_half_black_16dp = 0x7f07002c;
  
  public static final int abc_ic_star_half_black_36dp = 0x7f07002d;
  
  public static final int abc_ic_star_half_black_48dp = 0x7f07002e;
  
  public static final int abc_ic_voice_search_api_material = 0x7f07002f;
  
  public static final int abc_item_background_holo_dark = 0x7f070030;
  
  public static final int abc_item_background_holo_light = 0x7f070031;
  
  public static final int abc_list_divider_material = 0x7f070032;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f070033;
  
  public static final int abc_list_focused_holo = 0x7f070034;
  
  public static final int abc_list_longpressed_holo = 0x7f070035;
  
  public static final int abc_list_pressed_holo_dark = 0x7f070036;
  
  public static final int abc_list_pressed_holo_light = 0x7f070037;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070038;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f070039;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07003a;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f07003b;
  
  public static final int abc_list_selector_holo_dark = 0x7f07003c;
  
  public static final int abc_list_selector_holo_light = 0x7f07003d;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003e;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f07003f;
  
  public static final int abc_ratingbar_indicator_material = 0x7f070040;
  
  public static final int abc_ratingbar_material = 0x7f070041;
  
  public static final int abc_ratingbar_small_material = 0x7f070042;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070043;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070044;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070045;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070046;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070047;
  
  public static final int abc_seekbar_thumb_material = 0x7f070048;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f070049;
  
  public static final int abc_seekbar_track_material = 0x7f07004a;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07004b;
  
  public static final int abc_spinner_textfield_background_material = 0x7f07004c;
  
  public static final int abc_switch_thumb_material = 0x7f07004d;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f07004e;
  
  public static final int abc_tab_indicator_material = 0x7f07004f;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070050;
  
  public static final int abc_text_cursor_material = 0x7f070051;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070052;
  
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f070053;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070054;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070055;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070056;
  
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f070057;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070058;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f070059;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07005a;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07005b;
  
  public static final int abc_textfield_search_material = 0x7f07005c;
  
  /**
   * The next value jumps from 0x7f07005d to 0x7f070064, so consecutive names do not always have
   * consecutive numbers. Don't work out one ID by adding an offset to another; always refer to the
   * named field.
   */
  public static final int abc_vector_test = 0x7f07005d;
  
  public static final int avd_hide_password = 0x7f070064;
  
  public static final int avd_show_password = 0x7f070065;
  
  public static final int btn_checkbox_checked_mtrl = 0x7f070068;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070069;
  
  public static final int btn_checkbox_unchecked_mtrl = 0x7f07006a;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f07006b;
  
  public static final int btn_radio_off_mtrl = 0x7f07006c;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f07006d;
  
  public static final int btn_radio_on_mtrl = 0x7f07006e;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f07006f;
  
  /**
   * circle is a literal constant, while its two state variants below take their values from the
   * static block. Only circle can therefore appear in a switch case label.
   */
  public static final int circle = 0x7f070072;
  
  /**
   * This blank final has no initializer, so Java's definite-assignment rules require the static
   * block to set it exactly once. Removing that assignment, or adding a second one, stops the
   * class from compiling.
   */
  public static final int circle_bypass;
  
  /**
   * This blank final is set in the static block as well. Because it is not a constant variable,
   * reading it loads the field at run time, and it cannot serve as a case label or an annotation
   * value.
   */
  public static final int circle_normal;
  
  public static final int design_bottom_navigation_item_background = 0x7f070093;
  
  public static final int design_fab_background = 0x7f070094;
  
  public static final int design_ic_visibility = 0x7f070095;
  
  public static final int design_ic_visibility_off = 0x7f070096;
  
  public static final int design_password_eye = 0x7f070097;
  
  public static final int design_snackbar_background = 0x7f070098;
  
  public static final int ic_bluetooth_black_24dp = 0x7f0700b7;
  
  public static final int ic_error_black_24dp = 0x7f0700cf;
  
  public static final int ic_keyboard_arrow_left_black_24dp = 0x7f0700d8;
  
  public static final int ic_keyboard_arrow_right_black_24dp = 0x7f0700d9;
  
  public static final int ic_menu_arrow_down_black_24dp = 0x7f0700df;
  
  public static final int ic_menu_arrow_up_black_24dp = 0x7f0700e0;
  
  public static final int ic_mtrl_checked_circle = 0x7f0700e1;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f0700e2;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f0700e3;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f0700e4;
  
  public static final int ic_sms_black_24dp = 0x7f070100;
  
  public static final int mtrl_dialog_background = 0x7f070116;
  
  public static final int mtrl_dropdown_arrow = 0x7f070117;
  
  public static final int mtrl_ic_arrow_drop_down = 0x7f070118;
  
  public static final int mtrl_ic_arrow_drop_up = 0x7f070119;
  
  public static final int mtrl_ic_cancel = 0x7f07011a;
  
  public static final int mtrl_popupmenu_background = 0x7f07011b;
  
  public static final int mtrl_popupmenu_background_dark = 0x7f07011c;
  
  public static final int mtrl_tabs_default_indicator = 0x7f07011d;
  
  public static final int navigation_empty_icon = 0x7f07011e;
  
  public static final int notification_action_background = 0x7f070120;
  
  public static final int notification_bg = 0x7f070121;
  
  public static final int notification_bg_low = 0x7f070122;
  
  public static final int notification_bg_low_normal = 0x7f070123;
  
  public static final int notification_bg_low_pressed = 0x7f070124;
  
  public static final int notification_bg_normal = 0x7f070125;
  
  public static final int notification_bg_normal_pressed = 0x7f070126;
  
  public static final int notification_icon_background = 0x7f070127;
  
  public static final int notification_template_icon_bg = 0x7f070128;
  
  public static final int notification_template_icon_low_bg = 0x7f070129;
  
  public static final int notification_tile_bg = 0x7f07012a;
  
  public static final int notify_panel_notification_icon_bg = 0x7f07012b;
  
  public static final int test_custom_background = 0x7f070140;
  
  public static final int tooltip_frame_dark = 0x7f070141;
  
  /**
   * This is the highest value in the file, 0x7f070142, and the prefix is still 0x7f07. A new entry
   * that sorts after this name would follow the same pattern.
   */
  public static final int tooltip_frame_light = 0x7f070142;
  
  static {
    // The decimal 2131165300 equals 0x7f070074, which is 0x7f070000 (2131165184) plus 116. That
    // places it after circle (0x7f070072) and before design_bottom_navigation_item_background
    // (0x7f070093), keeping the file's name order.
    circle_bypass = 2131165300;
    // The decimal 2131165304 is 0x7f070000 plus 120, which is 0x7f070078. It sits four above
    // circle_bypass and still below 0x7f070093, so neither value collides with a literal constant
    // in this class.
    circle_normal = 2131165304;
  }
}
