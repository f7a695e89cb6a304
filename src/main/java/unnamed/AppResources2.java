/*
 * Maps resource names to fixed int identifiers in three nested classes, one each for drawables,
 * layouts and strings, so other code can pass a name wherever a resource id is expected. No class
 * here has methods or state beyond these constants. Every field is a static final int set from a
 * literal, so it is a compile-time constant that the Java compiler copies into each class that
 * reads it; a changed value only reaches those classes once they are recompiled. Within each
 * nested class the values rise in declaration order, partly in runs of consecutive numbers.
 */
package unnamed;

/**
 * The outer class is final and has no fields of its own, so it acts only as a namespace; constants
 * are read as AppResources2.DrawableIds.name and so on, with no instance needed.
 */
public final class AppResources2 {

    /**
     * Drawable ids fall in two stretches: 83 consecutive abc_ values from 2131230726 to
     * 2131230808, then scattered values up to 2131232437. No value repeats across the three
     * classes, since their ranges do not overlap: drawables 2131230726 to 2131232437, layouts
     * 2131427328 to 2131427653, strings 2131689472 to 2131690562.
     */
    public static final class DrawableIds {

        /**
         * First of the consecutive run: each following abc_ drawable is exactly one higher, so
         * abc_btn_check_material at 2131230729 is this value plus 3.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

        public static final int abc_action_bar_item_background_material = 2131230727;

        public static final int abc_btn_borderless_material = 2131230728;

        public static final int abc_btn_check_material = 2131230729;

        /**
         * The two check frames are adjacent ids, 2131230730 and 2131230731; the radio frame pair
         * below repeats the pattern at 2131230735 and 2131230736.
         */
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;

        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

        public static final int abc_btn_colored_material = 2131230732;

        public static final int abc_btn_default_mtrl_shape = 2131230733;

        public static final int abc_btn_radio_material = 2131230734;

        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;

        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;

        /**
         * The switch frames 00001 and 00012 sit at 2131230737 and 2131230738, straight after the
         * radio pair, so the run has no gap here.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

        public static final int abc_cab_background_internal_bg = 2131230739;

        public static final int abc_cab_background_top_material = 2131230740;

        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;

        public static final int abc_control_background_material = 2131230742;

        public static final int abc_dialog_material_background = 2131230743;

        public static final int abc_edit_text_material = 2131230744;

        public static final int abc_ic_ab_back_material = 2131230745;

        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;

        public static final int abc_ic_clear_material = 2131230747;

        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

        public static final int abc_ic_go_search_api_material = 2131230749;

        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;

        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;

        public static final int abc_ic_menu_overflow_material = 2131230752;

        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;

        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;

        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;

        public static final int abc_ic_search_api_material = 2131230756;

        /**
         * Star icons come in three sizes for full and half stars; the six ids 2131230757 to
         * 2131230762 list all full sizes first, then all half sizes, each in 16, 36, 48 order.
         */
        public static final int abc_ic_star_black_16dp = 2131230757;

        public static final int abc_ic_star_black_36dp = 2131230758;

        public static final int abc_ic_star_black_48dp = 2131230759;

        public static final int abc_ic_star_half_black_16dp = 2131230760;

        public static final int abc_ic_star_half_black_36dp = 2131230761;

        public static final int abc_ic_star_half_black_48dp = 2131230762;

        public static final int abc_ic_voice_search_api_material = 2131230763;

        /**
         * Holo list backgrounds come in dark/light pairs with dark always one below light:
         * 2131230764 and 2131230765 here, and likewise 2131230769/70, 2131230771/72, 2131230773/74
         * and 2131230775/76 below.
         */
        public static final int abc_item_background_holo_dark = 2131230764;

        public static final int abc_item_background_holo_light = 2131230765;

        public static final int abc_list_divider_mtrl_alpha = 2131230766;

        public static final int abc_list_focused_holo = 2131230767;

        public static final int abc_list_longpressed_holo = 2131230768;

        public static final int abc_list_pressed_holo_dark = 2131230769;

        public static final int abc_list_pressed_holo_light = 2131230770;

        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;

        public static final int abc_list_selector_background_transition_holo_light = 2131230772;

        public static final int abc_list_selector_disabled_holo_dark = 2131230773;

        public static final int abc_list_selector_disabled_holo_light = 2131230774;

        public static final int abc_list_selector_holo_dark = 2131230775;

        public static final int abc_list_selector_holo_light = 2131230776;

        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;

        public static final int abc_popup_background_mtrl_mult = 2131230778;

        public static final int abc_ratingbar_indicator_material = 2131230779;

        public static final int abc_ratingbar_material = 2131230780;

        public static final int abc_ratingbar_small_material = 2131230781;

        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;

        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;

        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;

        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;

        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;

        public static final int abc_seekbar_thumb_material = 2131230787;

        public static final int abc_seekbar_tick_mark_material = 2131230788;

        public static final int abc_seekbar_track_material = 2131230789;

        public static final int abc_spinner_mtrl_am_alpha = 2131230790;

        public static final int abc_spinner_textfield_background_material = 2131230791;

        public static final int abc_switch_thumb_material = 2131230792;

        public static final int abc_switch_track_mtrl_alpha = 2131230793;

        public static final int abc_tab_indicator_material = 2131230794;

        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;

        public static final int abc_text_cursor_material = 2131230796;

        /**
         * Six select-handle ids run from 2131230797 to 2131230802 in left, middle, right order,
         * each with dark before light.
         */
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;

        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;

        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;

        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;

        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;

        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;

        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;

        public static final int abc_textfield_default_mtrl_alpha = 2131230804;

        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;

        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;

        public static final int abc_textfield_search_material = 2131230807;

        /**
         * Last of the consecutive run: 2131230808 − 2131230726 + 1 = 83, which matches the count
         * of abc_ drawable fields above.
         */
        public static final int abc_vector_test = 2131230808;

        /**
         * After the run the ids jump from 2131230808 to 2131231934, and the next four values are
         * not adjacent (2131231934, 2131231968, 2131231976, 2131232039), so none of them can be
         * worked out from a neighbour.
         */
        public static final int ic_chooser = 2131231934;

        public static final int ic_file = 2131231968;

        public static final int ic_folder = 2131231976;

        public static final int ic_provider = 2131232039;

        /**
         * Twelve notification drawables are consecutive, 2131232164 through 2131232175, ending
         * with notify_panel_notification_icon_bg.
         */
        public static final int notification_action_background = 2131232164;

        public static final int notification_bg = 2131232165;

        public static final int notification_bg_low = 2131232166;

        public static final int notification_bg_low_normal = 2131232167;

        public static final int notification_bg_low_pressed = 2131232168;

        public static final int notification_bg_normal = 2131232169;

        public static final int notification_bg_normal_pressed = 2131232170;

        public static final int notification_icon_background = 2131232171;

        public static final int notification_template_icon_bg = 2131232172;

        public static final int notification_template_icon_low_bg = 2131232173;

        public static final int notification_tile_bg = 2131232174;

        public static final int notify_panel_notification_icon_bg = 2131232175;

        /**
         * The two tooltip frames close the class as an adjacent dark/light pair, 2131232436 and
         * 2131232437, the largest drawable ids here.
         */
        public static final int tooltip_frame_dark = 2131232436;

        public static final int tooltip_frame_light = 2131232437;
    }

    /**
     * Layout ids: 27 consecutive abc_ values from 2131427328 to 2131427354, then scattered values
     * from 2131427491 to 2131427653.
     */
    public static final class LayoutIds {

        public static final int abc_action_bar_title_item = 2131427328;

        public static final int abc_action_bar_up_container = 2131427329;

        public static final int abc_action_menu_item_layout = 2131427330;

        public static final int abc_action_menu_layout = 2131427331;

        public static final int abc_action_mode_bar = 2131427332;

        public static final int abc_action_mode_close_item_material = 2131427333;

        public static final int abc_activity_chooser_view = 2131427334;

        public static final int abc_activity_chooser_view_list_item = 2131427335;

        public static final int abc_alert_dialog_button_bar_material = 2131427336;

        public static final int abc_alert_dialog_material = 2131427337;

        public static final int abc_alert_dialog_title_material = 2131427338;

        public static final int abc_dialog_title_material = 2131427339;

        public static final int abc_expanded_menu_layout = 2131427340;

        public static final int abc_list_menu_item_checkbox = 2131427341;

        public static final int abc_list_menu_item_icon = 2131427342;

        public static final int abc_list_menu_item_layout = 2131427343;

        public static final int abc_list_menu_item_radio = 2131427344;

        public static final int abc_popup_menu_header_item_layout = 2131427345;

        public static final int abc_popup_menu_item_layout = 2131427346;

        public static final int abc_screen_content_include = 2131427347;

        public static final int abc_screen_simple = 2131427348;

        public static final int abc_screen_simple_overlay_action_mode = 2131427349;

        public static final int abc_screen_toolbar = 2131427350;

        public static final int abc_search_dropdown_item_icons_2line = 2131427351;

        public static final int abc_search_view = 2131427352;

        public static final int abc_select_dialog_material = 2131427353;

        public static final int abc_tooltip = 2131427354;

        /**
         * file follows the abc_ run after a gap: 2131427491 is 137 above abc_tooltip's 2131427354.
         */
        public static final int file = 2131427491;

        /**
         * The notification layouts come in adjacent pairs with gaps between them: 2131427566/67,
         * 2131427574/75 and 2131427579/80.
         */
        public static final int notification_action = 2131427566;

        public static final int notification_action_tombstone = 2131427567;

        public static final int notification_template_custom_big = 2131427574;

        public static final int notification_template_icon_group = 2131427575;

        public static final int notification_template_part_chronometer = 2131427579;

        public static final int notification_template_part_time = 2131427580;

        /**
         * The three select-dialog layouts are consecutive, 2131427626 to 2131427628, in item,
         * multichoice, singlechoice order.
         */
        public static final int select_dialog_item_material = 2131427626;

        public static final int select_dialog_multichoice_material = 2131427627;

        public static final int select_dialog_singlechoice_material = 2131427628;

        /**
         * Largest layout id in the class, 2131427653.
         */
        public static final int support_simple_spinner_dropdown_item = 2131427653;
    }

    /**
     * String ids: 29 consecutive abc_ values from 2131689472 to 2131689500, then seven scattered
     * values up to 2131690562.
     */
    public static final class StringIds {

        public static final int abc_action_bar_home_description = 2131689472;

        public static final int abc_action_bar_up_description = 2131689473;

        public static final int abc_action_menu_overflow_description = 2131689474;

        public static final int abc_action_mode_done = 2131689475;

        public static final int abc_activity_chooser_view_see_all = 2131689476;

        public static final int abc_activitychooserview_choose_application = 2131689477;

        public static final int abc_capital_off = 2131689478;

        public static final int abc_capital_on = 2131689479;

        /**
         * Twelve abc_font_family_ strings are consecutive, 2131689480 to 2131689491, from body_1
         * through title.
         */
        public static final int abc_font_family_body_1_material = 2131689480;

        public static final int abc_font_family_body_2_material = 2131689481;

        public static final int abc_font_family_button_material = 2131689482;

        public static final int abc_font_family_caption_material = 2131689483;

        public static final int abc_font_family_display_1_material = 2131689484;

        public static final int abc_font_family_display_2_material = 2131689485;

        public static final int abc_font_family_display_3_material = 2131689486;

        public static final int abc_font_family_display_4_material = 2131689487;

        public static final int abc_font_family_headline_material = 2131689488;

        public static final int abc_font_family_menu_material = 2131689489;

        public static final int abc_font_family_subhead_material = 2131689490;

        public static final int abc_font_family_title_material = 2131689491;

        public static final int abc_search_hint = 2131689492;

        /**
         * The five searchview description strings run from 2131689493 to 2131689497 in clear,
         * query, search, submit, voice order.
         */
        public static final int abc_searchview_description_clear = 2131689493;

        public static final int abc_searchview_description_query = 2131689494;

        public static final int abc_searchview_description_search = 2131689495;

        public static final int abc_searchview_description_submit = 2131689496;

        public static final int abc_searchview_description_voice = 2131689497;

        public static final int abc_shareactionprovider_share_with = 2131689498;

        public static final int abc_shareactionprovider_share_with_application = 2131689499;

        public static final int abc_toolbar_collapse_description = 2131689500;

        /**
         * choose_file begins the scattered strings at 2131689652, which is 152 above the run's
         * last value 2131689500.
         */
        public static final int choose_file = 2131689652;

        public static final int empty_directory = 2131689808;

        public static final int error_selecting_file = 2131689835;

        public static final int internal_storage = 2131689931;

        public static final int search_menu_title = 2131690441;

        public static final int status_bar_notification_info_overflow = 2131690530;

        /**
         * storage_removed has the largest id in the file, 2131690562, which is 15793085 below
         * Integer.MAX_VALUE (2147483647), so every constant here is a positive int.
         */
        public static final int storage_removed = 2131690562;
    }
}
