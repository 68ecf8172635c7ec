/*
 * Maps five layout names to consecutive int keys, 2130903081 to 2130903085, which layout inflation
 * takes to find each layout's markup.
 */
package com.google.android.gms;

public final class R$layout {
    public static final int cast_help_text = 2130903081;
    public static final int cast_intro_overlay = 2130903082;
    public static final int cast_mini_controller = 2130903083;
    public static final int cast_tracks_chooser_dialog_layout = 2130903084;
    public static final int cast_tracks_chooser_dialog_row_layout = 2130903085;
}
