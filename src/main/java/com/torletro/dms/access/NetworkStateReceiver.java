/*
 * Broadcast receiver that stops the HTTP server and media server when the network drops, and
 * restarts them when a Wi-Fi or Ethernet connection comes back. It shares the owner's
 * handlingNetworkChange, restartDms and restartHttp flags. On loss it sets handlingNetworkChange
 * and records which server must come back; on reconnect it acts on those flags and then clears
 * them. A supplicant DISCONNECTED state and a CONNECTIVITY_CHANGE for Wi-Fi or Ethernet that is
 * not connected both take the same stop path.
 */
package com.torletro.dms.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.torletro.dms.spark.util.Logger;

final class NetworkStateReceiver extends BroadcastReceiver
{
    /**
     * Manager whose status strings and restart flags this receiver reads and writes without taking
     * its lock.
     */
    final UpnpMediaServerManager owner;

    NetworkStateReceiver(UpnpMediaServerManager paramUpnpMediaServerManager)
    {
        this.owner = paramUpnpMediaServerManager;
    }

    @Override
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        // The owner registers this receiver for just these two actions, and any other action falls
        // through with no effect.
        String str1 = paramIntent.getAction();
        if (str1.equals("android.net.wifi.supplicant.STATE_CHANGE"))
        {
            Logger.info("UPnPMediaServer", "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION");
            // Only a newState whose string form equals DISCONNECTED, ignoring case, leads to a
            // stop; other supplicant states are logged above and ignored.
            if (paramIntent.getParcelableExtra("newState").toString().equalsIgnoreCase("DISCONNECTED"))
            {
                Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED m_HTTPStatus=").append(this.owner.httpStatus).append(", m_DMSStatus=").append(this.owner.dmsStatus).toString());
                Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED mHandleNetworkChange=").append(this.owner.handlingNetworkChange).toString());
                // Nothing is stopped when the HTTP server is already stopped or a network change
                // is already pending, so repeated disconnect broadcasts stop the servers only once
                // before a reconnect.
                if ((this.owner.httpStatus != "Stopped") && (!this.owner.handlingNetworkChange))
                {
                    this.owner.handlingNetworkChange = true;
                    // With the media server up, both servers go down and restartDms records that
                    // the whole media server must return; otherwise only restartHttp is set.
                    // stopDmsAsync runs on its own thread, so the HTTP stop here can run before it
                    // finishes.
                    if (this.owner.dmsStatus != "Stopped")
                    {
                        this.owner.stopDmsAsync(Boolean.FALSE);
                        this.owner.stopHttpServer();
                        this.owner.restartDms = true;
                    }
                    else
                    {
                        this.owner.stopHttpServer();
                        this.owner.restartHttp = true;
                    }
                }
            }
        }
        else if (str1.equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
            NetworkInfo localNetworkInfo = (NetworkInfo)paramIntent.getParcelableExtra("networkInfo");
            int i = localNetworkInfo.getType();
            boolean bool2 = localNetworkInfo.isConnected();
            Logger.info("UPnPMediaServer", "[initWifiStateObserver] CONNECTIVITY_ACTION");
            Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] CONNECTIVITY_ACTION nNetworkType=").append(i).toString());
            Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] CONNECTIVITY_ACTION isConnected=").append(bool2).toString());
            Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] CONNECTIVITY_ACTION mHandleNetworkChange=").append(this.owner.handlingNetworkChange).toString());
            Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] CONNECTIVITY_ACTION m_HTTPStatus = ").append(this.owner.httpStatus).toString());
            Logger.info("UPnPMediaServer", new StringBuilder("[initWifiStateObserver] CONNECTIVITY_ACTION m_DMSStatus = ").append(this.owner.dmsStatus).toString());
            // network types 1 and 9 are Wi-Fi and Ethernet
            if (((i == 1) || (i == 9)) && (bool2))
            {
                // Reconnect only acts when an earlier loss or failed start set
                // handlingNetworkChange; a connect broadcast without one is logged and ignored.
                if (this.owner.handlingNetworkChange)
                {
                    this.owner.handlingNetworkChange = false;
                    Logger.info("UPnPMediaServer", new StringBuilder("[handleNetworkChange] mRestartDMS = ").append(this.owner.restartDms).append(" m_DMSStatus = ").append(this.owner.dmsStatus).append(", mRestartHTTP = ").append(this.owner.restartHttp).append(", m_HTTPStatus = ").append(this.owner.httpStatus).toString());
                    // restartDms takes precedence over restartHttp. startDms(null, null) keeps the
                    // stored dmsName, and because the HTTP server was stopped on loss, it calls
                    // startHttpServer(null, TRUE), which falls back to the owner's callbackName.
                    if (this.owner.restartDms)
                    {
                        if (this.owner.dmsStatus != "Stopped")
                            this.owner.restartDms(null);
                        else
                            this.owner.startDms(null, null);
                    }
                    else if (this.owner.restartHttp)
                    {
                        // For an HTTP-only restart, a server still marked running is stopped
                        // first. A Started media server is also stopped with bye-bye, and the
                        // restart passes true so the start task rebuilds the SSDP device and
                        // reports under "DMS Start".
                        if (this.owner.httpStatus != "Stopped")
                        {
                            this.owner.stopHttpServer();
                            if (this.owner.dmsStatus.equals("Started"))
                            {
                                this.owner.stopDms(Boolean.valueOf(true));
                                this.owner.startHttpServer(this.owner.callbackName, Boolean.valueOf(true));
                            }
                            else
                            {
                                this.owner.startHttpServer(this.owner.callbackName, Boolean.valueOf(false));
                            }
                        }
                        else
                        {
                            // A null callback name makes startHttpServer use the owner's
                            // callbackName.
                            this.owner.startHttpServer(null, Boolean.valueOf(false));
                        }
                    }
                    // Both flags are cleared after any reconnect handling, so a later connect
                    // broadcast without a new loss does nothing.
                    this.owner.restartDms = false;
                    this.owner.restartHttp = false;
                }
            }
            else if ((((i == 1) || (i == 9)) && (!bool2)) && (this.owner.httpStatus != "Stopped") && (!this.owner.handlingNetworkChange))
            {
                this.owner.handlingNetworkChange = true;
                if (this.owner.dmsStatus != "Stopped")
                {
                    this.owner.stopDmsAsync(Boolean.FALSE);
                    this.owner.stopHttpServer();
                    this.owner.restartDms = true;
                }
                else
                {
                    this.owner.stopHttpServer();
                    this.owner.restartHttp = true;
                }
            }
        }
    }
}
