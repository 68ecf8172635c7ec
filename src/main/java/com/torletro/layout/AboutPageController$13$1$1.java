/*
 * Queued task that pushes the cloud settings page through the layout manager that its parent
 * callback captured, for use once sign-in has finished.
 */
package com.torletro.layout;

final class AboutPageController$13$1$1
    implements Runnable
{

    final AboutPageController$13$1 parent;

    AboutPageController$13$1$1(AboutPageController$13$1 _pcls1)
    {
        parent = _pcls1;
    }

    public final void run()
    {
        parent.layoutManager.pushView(PageType.CloudSetting.label);
    }
}
