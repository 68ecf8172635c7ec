/*
 * Listens for Wi-Fi loss and return and drives the controller through a stop and a later restart.
 * A loss stops the renderer asynchronously and marks restartPending. The next Wi-Fi connection
 * clears the mark and either restarts or starts the renderer, depending on whether the stop has
 * finished.
 */
package com.torletro.dmr.renderer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * BroadcastReceiver for Wi-Fi supplicant state and connectivity changes.
 */
final class NetworkReceiver extends BroadcastReceiver {
	private final MediaRendererController owner;
	NetworkReceiver(final MediaRendererController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			final Object extra = intent.getParcelableExtra("newState");
			// Compares the SupplicantState name carried in the "newState" extra.
			if (extra.toString().equalsIgnoreCase("DISCONNECTED")) {
				// handle disconnected state
				if( this.owner.state != "Stopped" && this.owner.restartPending == false) {
					// Marked before stopping, so repeated disconnect broadcasts stop only once.
					this.owner.restartPending = true;
					// Asynchronous so the broadcast thread does not block on the controller lock.
					this.owner.stopDMR(true);
				}
			}
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo extra = (NetworkInfo) intent.getParcelableExtra("networkInfo");
			if (extra.getType() == ConnectivityManager.TYPE_WIFI && extra.isConnected()) {
				// handle Wi-Fi connected state
				if (this.owner.restartPending == true) {
					this.owner.restartPending = false;
					if (this.owner.state != "Stopped") {
						// The state is not yet "Stopped", so restartDMR stops synchronously and
						// then starts again.
						this.owner.restartDMR(this.owner.dmrName);
					}
					else {
						// A null callback goes to StartDmrTask and, once the task is queued,
						// replaces the stored uiCallback.
						this.owner.startDMR(this.owner.dmrName, null);
					}
				}
			}
			else if (extra.getType() == ConnectivityManager.TYPE_WIFI && extra.isConnected() == false) {
				// handle Wi-Fi disconnected state
				if (this.owner.state != "Stopped" && this.owner.restartPending == false) {
					// Same single-stop guard as the supplicant branch above.
					this.owner.restartPending = true;
					this.owner.stopDMR(true);
				}
			}
		}
	}
}
