/*
 * Maps drawable names to int keys that Android resource lookups turn into images and icons. Values
 * rise with the names and fall into three runs: the cast entries, the common entries, and the
 * quantum entries, which are the only run with holes. As compile-time constants they are copied
 * into every class that reads them, so callers must be rebuilt for a changed value to reach them.
 */
package com.google.android.gms;

public final class R$drawable {
    /**
     * The 28 cast entries run without a gap from 2130837730 to 2130837757.
     */
    public static final int cast_album_art_placeholder = 2130837730;
    public static final int cast_album_art_placeholder_large = 2130837731;
    public static final int cast_ic_mini_controller_pause = 2130837732;
    public static final int cast_ic_mini_controller_play = 2130837733;
    public static final int cast_ic_mini_controller_stop = 2130837734;
    public static final int cast_ic_mini_controller_upcoming_play = 2130837735;
    public static final int cast_ic_mini_controller_upcoming_stop = 2130837736;
    /**
     * The three numbered notification icons happen to be consecutive, 2130837737 to 2130837739,
     * but code should pick each by its field rather than adding an index to the first, since
     * nothing here fixes that spacing.
     */
    public static final int cast_ic_notification_0 = 2130837737;
    public static final int cast_ic_notification_1 = 2130837738;
    public static final int cast_ic_notification_2 = 2130837739;
    public static final int cast_ic_notification_connecting = 2130837740;
    public static final int cast_ic_notification_disconnect = 2130837741;
    public static final int cast_ic_notification_forward = 2130837742;
    /**
     * forward10 and forward30 follow plain forward at 2130837743 and 2130837744; the rewind
     * entries mirror this at 2130837748 to 2130837750.
     */
    public static final int cast_ic_notification_forward10 = 2130837743;
    public static final int cast_ic_notification_forward30 = 2130837744;
    public static final int cast_ic_notification_on = 2130837745;
    public static final int cast_ic_notification_pause = 2130837746;
    public static final int cast_ic_notification_play = 2130837747;
    public static final int cast_ic_notification_rewind = 2130837748;
    public static final int cast_ic_notification_rewind10 = 2130837749;
    public static final int cast_ic_notification_rewind30 = 2130837750;
    public static final int cast_ic_notification_skip_next = 2130837751;
    public static final int cast_ic_notification_skip_prev = 2130837752;
    public static final int cast_ic_notification_small_icon = 2130837753;
    public static final int cast_ic_notification_stop_live_stream = 2130837754;
    public static final int cast_mini_controller_gradient_light = 2130837755;
    public static final int cast_mini_controller_img_placeholder = 2130837756;
    public static final int cast_mini_controller_progress_drawable = 2130837757;
    /**
     * The common run starts at 2130837792, 35 above the last cast value 2130837757, and its 42
     * entries continue without a gap to 2130837833.
     */
    public static final int common_full_open_on_phone = 2130837792;
    /**
     * Within each button group the plain name comes first and its disabled, focused, normal and
     * pressed entries follow in name order, so icon_dark is 2130837793 and icon_dark_pressed is
     * 2130837797.
     */
    public static final int common_google_signin_btn_icon_dark = 2130837793;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837794;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837795;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837796;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837797;
    public static final int common_google_signin_btn_icon_light = 2130837798;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837799;
    public static final int common_google_signin_btn_icon_light_focused = 2130837800;
    public static final int common_google_signin_btn_icon_light_normal = 2130837801;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837802;
    public static final int common_google_signin_btn_text_dark = 2130837803;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837804;
    public static final int common_google_signin_btn_text_dark_focused = 2130837805;
    public static final int common_google_signin_btn_text_dark_normal = 2130837806;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837807;
    public static final int common_google_signin_btn_text_light = 2130837808;
    public static final int common_google_signin_btn_text_light_disabled = 2130837809;
    public static final int common_google_signin_btn_text_light_focused = 2130837810;
    public static final int common_google_signin_btn_text_light_normal = 2130837811;
    public static final int common_google_signin_btn_text_light_pressed = 2130837812;
    public static final int common_ic_googleplayservices = 2130837813;
    /**
     * The plus groups continue the same run from 2130837814, one past common_ic_googleplayservices
     * at 2130837813, which itself follows the google text_light_pressed entry at 2130837812.
     */
    public static final int common_plus_signin_btn_icon_dark = 2130837814;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837815;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837816;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837817;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837818;
    public static final int common_plus_signin_btn_icon_light = 2130837819;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837820;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837821;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837822;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837823;
    public static final int common_plus_signin_btn_text_dark = 2130837824;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837825;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837826;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837827;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837828;
    public static final int common_plus_signin_btn_text_light = 2130837829;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837830;
    public static final int common_plus_signin_btn_text_light_focused = 2130837831;
    public static final int common_plus_signin_btn_text_light_normal = 2130837832;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837833;
    /**
     * The quantum run spans 2130838112 to 2130838132 but holds only 17 of those 21 values;
     * 2130838115, 2130838118, 2130838119 and 2130838128 are used by no field here.
     */
    public static final int quantum_ic_cast_connected_white_24 = 2130838112;
    public static final int quantum_ic_cast_white_36 = 2130838113;
    public static final int quantum_ic_clear_white_24 = 2130838114;
    /**
     * This is 2130838116, skipping 2130838115 after clear_white_24 at 2130838114.
     */
    public static final int quantum_ic_forward_10_white_24 = 2130838116;
    public static final int quantum_ic_forward_30_white_24 = 2130838117;
    /**
     * Another skip: 2130838118 and 2130838119 lie between forward_30 at 2130838117 and this entry
     * at 2130838120.
     */
    public static final int quantum_ic_pause_grey600_48 = 2130838120;
    public static final int quantum_ic_pause_white_24 = 2130838121;
    public static final int quantum_ic_play_arrow_grey600_48 = 2130838122;
    public static final int quantum_ic_play_arrow_white_24 = 2130838123;
    public static final int quantum_ic_refresh_white_24 = 2130838124;
    public static final int quantum_ic_replay_10_white_24 = 2130838125;
    public static final int quantum_ic_replay_30_white_24 = 2130838126;
    public static final int quantum_ic_replay_white_24 = 2130838127;
    /**
     * The last skip: replay_white_24 is 2130838127 and this is 2130838129.
     */
    public static final int quantum_ic_skip_next_white_24 = 2130838129;
    public static final int quantum_ic_skip_previous_white_24 = 2130838130;
    public static final int quantum_ic_stop_grey600_48 = 2130838131;
    /**
     * This is the highest drawable key here, 2130838132, shared with no other field.
     */
    public static final int quantum_ic_stop_white_24 = 2130838132;
}
