/*
 * Activation listener whose success callback does nothing; MainPage holds one as noOpCallback.
 */
package com.torletro.huf4android;

import com.torletro.layout.ActivationListener;

final class MainPage$1 implements ActivationListener {

	final MainPage page;

	MainPage$1(MainPage page) {
		this.page = page;
	}

	@Override
	public final void onActivated() {
	}
}
