/*
 * Maps two names to int keys that Android resource lookups turn into integers.
 */
package com.google.android.gms;

public final class R$integer {
    public static final int cast_libraries_material_featurehighlight_pulse_base_alpha = 2131492905;
    public static final int google_play_services_version = 2131492906;
}
