/*
 * Maps dimension names to int keys that Android resource lookups turn into sizes and offsets; the
 * number in each field is a key, never a size in pixels or any other unit.
 */
package com.google.android.gms;

public final class R$dimen {
    /**
     * Values rise by exactly one from 2131297031 to 2131297051 in the same order as the names, so
     * these 21 fields form one unbroken run with no spare values between them.
     */
    public static final int cast_intro_overlay_button_margin_bottom = 2131297031;
    public static final int cast_intro_overlay_focus_radius = 2131297032;
    public static final int cast_intro_overlay_title_margin_top = 2131297033;
    public static final int cast_libraries_material_featurehighlight_center_horizontal_offset = 2131297034;
    public static final int cast_libraries_material_featurehighlight_center_threshold = 2131297035;
    public static final int cast_libraries_material_featurehighlight_inner_margin = 2131297036;
    public static final int cast_libraries_material_featurehighlight_inner_radius = 2131297037;
    public static final int cast_libraries_material_featurehighlight_outer_padding = 2131297038;
    public static final int cast_libraries_material_featurehighlight_text_body_size = 2131297039;
    public static final int cast_libraries_material_featurehighlight_text_header_size = 2131297040;
    public static final int cast_libraries_material_featurehighlight_text_horizontal_margin = 2131297041;
    public static final int cast_libraries_material_featurehighlight_text_horizontal_offset = 2131297042;
    public static final int cast_libraries_material_featurehighlight_text_max_width = 2131297043;
    public static final int cast_libraries_material_featurehighlight_text_vertical_space = 2131297044;
    /**
     * The line-one and line-two font sizes are neighbouring keys, 2131297045 and 2131297046; each
     * is resolved separately, and their difference of one says nothing about the sizes they stand
     * for.
     */
    public static final int cast_mini_controller_font_size_line1 = 2131297045;
    public static final int cast_mini_controller_font_size_line2 = 2131297046;
    public static final int cast_mini_controller_icon_height = 2131297047;
    public static final int cast_mini_controller_icon_width = 2131297048;
    public static final int cast_notification_image_size = 2131297049;
    public static final int cast_tracks_chooser_dialog_no_message_text_size = 2131297050;
    public static final int cast_tracks_chooser_dialog_row_text_size = 2131297051;
}
