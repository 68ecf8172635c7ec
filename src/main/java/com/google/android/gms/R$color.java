/*
 * Maps color names to int keys passed to Android resource lookups, which return the actual color
 * or color state list; the fields are plain constants and carry no color data themselves.
 */
package com.google.android.gms;

public final class R$color {
    /**
     * The six cast entries run consecutively from 2131623963 to 2131623968.
     */
    public static final int cast_intro_overlay_background_color = 2131623963;
    public static final int cast_intro_overlay_button_background_color = 2131623964;
    public static final int cast_libraries_material_featurehighlight_outer_highlight_default_color = 2131623965;
    public static final int cast_libraries_material_featurehighlight_text_body_color = 2131623966;
    public static final int cast_libraries_material_featurehighlight_text_header_color = 2131623967;
    public static final int cast_mini_controller_main_background = 2131623968;
    /**
     * This plain name is 2131624083, outside the run 2131624002 to 2131624017 that holds the
     * default, disabled, focused and pressed entries, so a plain name and its suffixed entries
     * cannot be paired by a fixed offset.
     */
    public static final int common_google_signin_btn_text_dark = 2131624083;
    public static final int common_google_signin_btn_text_dark_default = 2131624002;
    public static final int common_google_signin_btn_text_dark_disabled = 2131624003;
    public static final int common_google_signin_btn_text_dark_focused = 2131624004;
    public static final int common_google_signin_btn_text_dark_pressed = 2131624005;
    public static final int common_google_signin_btn_text_light = 2131624084;
    public static final int common_google_signin_btn_text_light_default = 2131624006;
    public static final int common_google_signin_btn_text_light_disabled = 2131624007;
    public static final int common_google_signin_btn_text_light_focused = 2131624008;
    public static final int common_google_signin_btn_text_light_pressed = 2131624009;
    /**
     * The four plain names across both groups sit together at 2131624083 to 2131624086, while the
     * plus group's suffixed entries continue the google group's run at 2131624010 to 2131624017.
     */
    public static final int common_plus_signin_btn_text_dark = 2131624085;
    public static final int common_plus_signin_btn_text_dark_default = 2131624010;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131624011;
    public static final int common_plus_signin_btn_text_dark_focused = 2131624012;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131624013;
    public static final int common_plus_signin_btn_text_light = 2131624086;
    public static final int common_plus_signin_btn_text_light_default = 2131624014;
    public static final int common_plus_signin_btn_text_light_disabled = 2131624015;
    public static final int common_plus_signin_btn_text_light_focused = 2131624016;
    public static final int common_plus_signin_btn_text_light_pressed = 2131624017;
}
