/*
 * Sign-out result callback that only writes a verbose log line for success or failure under the
 * about-page tag; it reads neither the result object nor its parent.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.network2.ResultCallback2;

final class AboutPageController$8$2$1 extends ResultCallback2
{

    final AboutPageController$8$2 parent;

    AboutPageController$8$2$1(AboutPageController$8$2 _pcls2_8_2)
    {
        parent = _pcls2_8_2;
    }

    @Override
    public final void onFailure(Object obj)
    {
        Log.v(AboutPageController.TAG, "Sign out failed");
    }

    @Override
    public final void onSuccess(Object obj)
    {
        Log.v(AboutPageController.TAG, "Sign out successfully");
    }
}
