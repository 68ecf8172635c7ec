// Stand-in for Fabric: keeps the kits it is started with; no report is ever sent.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static volatile Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // Only keeps the kits. The context is ignored and no kit is ever started, unlike
            // Fabric, which initializes each kit it is given.
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        }
        return singleton;
    }
}
