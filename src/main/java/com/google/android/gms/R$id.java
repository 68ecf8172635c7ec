/*
 * Maps names to int view and value IDs used by Android layouts and findViewById lookups; unlike
 * most tables in this package, the values do not rise with the names, so a field's place in the
 * list says nothing about its number.
 */
package com.google.android.gms;

public final class R$id {
    /**
     * adjust_height and adjust_width are neighbours, 2131689517 and 2131689518, yet auto, placed
     * next in the list, is 2131689527.
     */
    public static final int adjust_height = 2131689517;
    public static final int adjust_width = 2131689518;
    public static final int audio_empty_message = 2131689701;
    public static final int audio_list_view = 2131689699;
    public static final int auto = 2131689527;
    public static final int button = 2131689534;
    /**
     * The four cast entries hold the lowest values in the table, 2131689476 to 2131689479.
     */
    public static final int cast_featurehighlight_help_text_body_view = 2131689476;
    public static final int cast_featurehighlight_help_text_header_view = 2131689477;
    public static final int cast_featurehighlight_view = 2131689478;
    public static final int cast_notification_id = 2131689479;
    public static final int center = 2131689536;
    public static final int container_all = 2131689689;
    public static final int container_current = 2131689690;
    public static final int dark = 2131689528;
    public static final int icon_only = 2131689524;
    public static final int icon_view = 2131689691;
    public static final int light = 2131689529;
    public static final int loading_view = 2131689693;
    public static final int none = 2131689495;
    public static final int normal = 2131689491;
    public static final int play_pause = 2131689692;
    public static final int progressBar = 2131689696;
    public static final int radio = 2131689572;
    public static final int standard = 2131689525;
    public static final int subtitle_view = 2131689695;
    public static final int tab_host = 2131689697;
    public static final int text = 2131689702;
    /**
     * text2 is 2131689889, far above every other value here (the next highest, text, is
     * 2131689702), so the IDs do not sit in one narrow band.
     */
    public static final int text2 = 2131689889;
    public static final int textTitle = 2131689688;
    public static final int text_empty_message = 2131689700;
    public static final int text_list_view = 2131689698;
    public static final int title_view = 2131689694;
    public static final int wide = 2131689526;
    public static final int wrap_content = 2131689506;
}
