// Stand-in for Tag Manager's ContainerHolder: the Result of a container load.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

public interface ContainerHolder extends Result {
    Container getContainer();

    /** Would fetch a newer container from the network; the stand-in has only the default one. */
    void refresh();
}
