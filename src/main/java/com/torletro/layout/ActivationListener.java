/*
 * Callback run after an entered activation code passes validation.
 */
package com.torletro.layout;

public interface ActivationListener {
	public void onActivated();
}
