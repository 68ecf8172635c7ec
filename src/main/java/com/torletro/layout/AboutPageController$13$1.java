/*
 * Handles the result of the sign-in check started by the about page's cloud button. On success it
 * opens cloud settings at once. On failure it either shows the API-deprecated dialog or starts a
 * sign-in with the page push queued to run afterwards.
 */
package com.torletro.layout;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;

final class AboutPageController$13$1 extends ResultCallback2
{

    final AboutPageController$13 outer;
    final LayoutManager layoutManager;

    AboutPageController$13$1(AboutPageController$13 _pcls13, LayoutManager layoutmanager)
    {
        outer = _pcls13;
        layoutManager = layoutmanager;
    }

    @Override
    public final void onFailure(Object obj)
    {
        // The failure payload is cast to CloudException, and a null payload takes the sign-in
        // branch.
        CloudException exception = (CloudException)obj;
        if (exception != null && exception.errorType == CloudError.API_UNSUPPORTED)
        {
            outer.outer.showCloudApiDeprecatedDialog();
        } else
        {
            // The worker is registered before signIn is called, so the page push is already queued
            // when sign-in starts.
            layoutManager.setPostSignInWorker(new AboutPageController$13$1$1(this));
            outer.outer.cloudManager.signIn(outer.outer.mHufHost);
        }
    }

    @Override
    public final void onSuccess(Object obj)
    {
        layoutManager.pushView(PageType.CloudSetting.label);
    }
}
