/*
 * Maps string names to int keys that Android resource lookups turn into text, so the text itself
 * lives in the resource table and not here. Values rise with the names across the whole table, and
 * the fields fall into runs: accept with the cast entries, then the common entries with the create
 * and decline entries, then the store entries. Being compile-time constants, they are copied into
 * each class that reads them.
 */
package com.google.android.gms;

public final class R$string {
    /**
     * accept at 2131230739 sits directly below the first cast entry, so it and the 28 cast entries
     * form one run ending at 2131230767.
     */
    public static final int accept = 2131230739;
    public static final int cast_casting_to_device = 2131230740;
    public static final int cast_disconnect = 2131230741;
    public static final int cast_forward = 2131230742;
    public static final int cast_forward_10 = 2131230743;
    public static final int cast_forward_30 = 2131230744;
    public static final int cast_intro_overlay_button_text = 2131230745;
    public static final int cast_mute = 2131230746;
    public static final int cast_notification_connected_message = 2131230747;
    public static final int cast_notification_connecting_message = 2131230748;
    public static final int cast_notification_disconnect = 2131230749;
    public static final int cast_pause = 2131230750;
    public static final int cast_play = 2131230751;
    public static final int cast_rewind = 2131230752;
    public static final int cast_rewind_10 = 2131230753;
    public static final int cast_rewind_30 = 2131230754;
    public static final int cast_skip_next = 2131230755;
    public static final int cast_skip_prev = 2131230756;
    public static final int cast_stop = 2131230757;
    public static final int cast_stop_live_stream = 2131230758;
    public static final int cast_tracks_chooser_dialog_audio = 2131230759;
    public static final int cast_tracks_chooser_dialog_cancel = 2131230760;
    public static final int cast_tracks_chooser_dialog_no_audio_tracks = 2131230761;
    public static final int cast_tracks_chooser_dialog_no_text_tracks = 2131230762;
    public static final int cast_tracks_chooser_dialog_no_tracks_available = 2131230763;
    public static final int cast_tracks_chooser_dialog_none = 2131230764;
    public static final int cast_tracks_chooser_dialog_ok = 2131230765;
    public static final int cast_tracks_chooser_dialog_subtitles = 2131230766;
    public static final int cast_unmute = 2131230767;
    /**
     * The common run begins at 2131230791, leaving 2131230768 to 2131230790 unused by this table.
     */
    public static final int common_google_play_services_api_unavailable_text = 2131230791;
    public static final int common_google_play_services_enable_button = 2131230792;
    public static final int common_google_play_services_enable_text = 2131230793;
    public static final int common_google_play_services_enable_title = 2131230794;
    public static final int common_google_play_services_install_button = 2131230795;
    /**
     * Phone and tablet install texts are separate keys, 2131230796 and 2131230797, so a caller
     * chooses between them itself; looking up either key returns only that key's text.
     */
    public static final int common_google_play_services_install_text_phone = 2131230796;
    public static final int common_google_play_services_install_text_tablet = 2131230797;
    public static final int common_google_play_services_install_title = 2131230798;
    public static final int common_google_play_services_invalid_account_text = 2131230799;
    public static final int common_google_play_services_invalid_account_title = 2131230800;
    public static final int common_google_play_services_network_error_text = 2131230801;
    public static final int common_google_play_services_network_error_title = 2131230802;
    public static final int common_google_play_services_notification_ticker = 2131230803;
    public static final int common_google_play_services_resolution_required_text = 2131230804;
    public static final int common_google_play_services_resolution_required_title = 2131230805;
    public static final int common_google_play_services_restricted_profile_text = 2131230806;
    public static final int common_google_play_services_restricted_profile_title = 2131230807;
    public static final int common_google_play_services_sign_in_failed_text = 2131230808;
    public static final int common_google_play_services_sign_in_failed_title = 2131230809;
    /**
     * unknown_issue, at 2131230810, has no matching title or text entry, unlike its neighbours.
     */
    public static final int common_google_play_services_unknown_issue = 2131230810;
    public static final int common_google_play_services_unsupported_text = 2131230811;
    public static final int common_google_play_services_unsupported_title = 2131230812;
    public static final int common_google_play_services_update_button = 2131230813;
    public static final int common_google_play_services_update_text = 2131230814;
    public static final int common_google_play_services_update_title = 2131230815;
    public static final int common_google_play_services_updating_text = 2131230816;
    public static final int common_google_play_services_updating_title = 2131230817;
    /**
     * wear_update_text at 2131230818 has no title entry of its own in this table.
     */
    public static final int common_google_play_services_wear_update_text = 2131230818;
    public static final int common_open_on_phone = 2131230819;
    /**
     * The short and long sign-in button texts are neighbours, 2131230820 and 2131230821.
     */
    public static final int common_signin_button_text = 2131230820;
    public static final int common_signin_button_text_long = 2131230821;
    /**
     * create_calendar_message, create_calendar_title and decline continue the common run without a
     * gap, up to 2131230824.
     */
    public static final int create_calendar_message = 2131230822;
    public static final int create_calendar_title = 2131230823;
    public static final int decline = 2131230824;
    /**
     * The store entries jump to 2131230843 and 2131230844, leaving 2131230825 to 2131230842 unused
     * here.
     */
    public static final int store_picture_message = 2131230843;
    public static final int store_picture_title = 2131230844;
}
