/*
 * Forwards an activation event to the enclosing about-page controller by calling its activate
 * method.
 */
package com.torletro.layout;

final class AboutPageController$1 implements ActivationListener {

    final AboutPageController outer;

    AboutPageController$1(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    @Override
    public final void onActivated() {
        outer.activate();
    }
}
