// Stand-in for the Cast framework's OptionsProvider: what an app gives the framework.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List getAdditionalSessionProviders(Context context);
}
