/*
 * Runnable that brings up the HTTP server and, when isDmsStart is set, the media server and its
 * SSDP device, then reports to callbackName through the bridge under "DMS Start" or "HTTP Server
 * Start". It checks for a network interface first. Then, under the owner's lock, it builds the
 * shared static accessManager and dmsCore and the owner's httpServerWrapper only when dmsCore is
 * null, and starts the wrapper. Each failure sets restartHttp and handlingNetworkChange, so a
 * later Wi-Fi or Ethernet connect handled by NetworkStateReceiver retries the start. A start
 * result of -1 also schedules a retry after 5000 ms on the owner's restartTimer.
 */
package com.torletro.dms.access;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonObject;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetworkUtils;
import com.torletro.dms.spark.ssdp.SsdpDevice;

import java.util.Timer;

final class StartHttpServerTask
        implements Runnable
{
    final UpnpMediaServerManager owner;
    private String dmsName;
    /**
     * This flag chooses the report label, and whether the media server status and SSDP device are
     * handled along with the HTTP server.
     */
    private boolean isDmsStart;
    /**
     * Copied from the owner's restartDms when startHttpServer builds the task. In the no-interface
     * failure it sets restartDms again, so the whole media server is brought back later.
     */
    private boolean restartOnFail;
    private String callbackName;

    public StartHttpServerTask(UpnpMediaServerManager paramDMSAccess, String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2)
    {
        this.owner = paramDMSAccess;
        this.dmsName = "";
        this.isDmsStart = false;
        this.restartOnFail = false;
        this.callbackName = paramString2;
        this.dmsName = paramString1;
        this.isDmsStart = paramBoolean1;
        this.restartOnFail = paramBoolean2;
    }

    @Override
    public final void run()
    {
        JsonObject localJsonObject = new JsonObject();
        // With no network interface nothing is created; the failure is reported and the restart
        // flags are set.
        if (NetworkUtils.getInterfaceCount() == 0)
        {
            try
            {
                // A JsonException here is ignored, so the payload keeps whichever keys were set
                // before it.
                localJsonObject.put("Status", "Fail");
                localJsonObject.put("Reason", "No available network interface");
            }
            catch (JsonException localJsonException1)
            {
            }
            // Taking the owner's lock orders this report and the status writes against stopDms and
            // the teardown part of stopHttpServer.
            synchronized (this.owner.lock)
            {
                if (this.isDmsStart)
                {
                    String[] arrayOfString5 = new String[2];
                    arrayOfString5[0] = "DMS Start";
                    arrayOfString5[1] = localJsonObject.toString();
                    this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString5);
                    this.owner.setDmsStatus("Stopped");
                }
                else
                {
                    String[] arrayOfString4 = new String[2];
                    arrayOfString4[0] = "HTTP Server Start";
                    arrayOfString4[1] = localJsonObject.toString();
                    this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString4);
                }
                this.owner.httpStatus = "Stopped";
                // restartOnFail only adds restartDms; restartHttp and handlingNetworkChange are
                // set either way.
                if (this.restartOnFail)
                    this.owner.restartDms = true;
                this.owner.restartHttp = true;
                this.owner.handlingNetworkChange = true;
            }
            return;
        }
        synchronized (this.owner.lock)
        {
            // Setting "Starting" before anything is built makes a stop or a network-loss broadcast
            // that arrives meanwhile treat the server as not stopped.
            this.owner.httpStatus = "Starting";
            // The shared objects are built only when none exist. If dmsCore survives from an
            // earlier start, the existing wrapper and SSDP device are reused, and a DMS start
            // creates no new SSDP device here.
            if (UpnpMediaServerManager.dmsCore == null)
            {
                UpnpMediaServerManager.accessManager = new AccessController(this.owner.bridge);
                UpnpMediaServerManager.dmsCore = new MediaServerManager(this.dmsName, this.owner.bridge, UpnpMediaServerManager.accessManager);
                if (this.isDmsStart)
                {
                    this.owner.setDmsStatus("Starting");
                    // The SSDP device is created with the UDN from MediaServerManager but is not
                    // started until the HTTP port is known below.
                    String str2 = MediaServerManager.getUdn();
                    Logger.info("startHTTPTask", "[run] uuid == " + str2);
                    this.owner.ssdpDevice = new SsdpDevice("DMS", str2);
                }
                this.owner.httpServerWrapper = new HttpServerWrapper(UpnpMediaServerManager.dmsCore);
            }
            // A missing wrapper, or one that is already open, goes to the else branch and is
            // reported as "Cannot start HTTP Server".
            if ((this.owner.httpServerWrapper != null) && (!this.owner.httpServerWrapper.isOpen()))
            {
                // start() gives 0 when no network interface is available and -1 when the server failed to start
                int result = this.owner.httpServerWrapper.start();
                // This branch sends its own report and returns, skipping the shared report at the
                // end.
                if (result == 0)
                {
                    try
                    {
                        localJsonObject.put("Status", "Fail");
                        localJsonObject.put("Reason", "No available network interface");
                    }
                    catch (JsonException localJsonException3)
                    {
                    }
                    if (this.isDmsStart)
                    {
                        String[] arrayOfString3 = new String[2];
                        arrayOfString3[0] = "DMS Start";
                        arrayOfString3[1] = localJsonObject.toString();
                        this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString3);
                        this.owner.setDmsStatus("Stopped");
                    }
                    else
                    {
                        String[] arrayOfString2 = new String[2];
                        arrayOfString2[0] = "HTTP Server Start";
                        arrayOfString2[1] = localJsonObject.toString();
                        this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString2);
                    }
                    this.owner.httpStatus = "Stopped";
                    this.owner.restartHttp = true;
                    this.owner.handlingNetworkChange = true;
                    return;
                }
                // This branch returns without calling the bridge. LayoutManager receives
                // callbackName and isDmsStart and runs once after 5000 ms; the timer is kept in
                // restartTimer so that stopHttpServer can cancel it.
                if (result == -1)
                {
                    LayoutManager localLayoutManager = new LayoutManager(this.owner, this.callbackName, this.isDmsStart);
                    this.owner.restartTimer = new Timer("UPnPMediaServer Timer");
                    this.owner.restartTimer.schedule(localLayoutManager, 5000L);
                    if (this.isDmsStart)
                        this.owner.setDmsStatus("Stopped");
                    this.owner.httpStatus = "Stopped";
                    this.owner.restartHttp = true;
                    this.owner.handlingNetworkChange = true;
                    Logger.info("startHTTPTask", "[run] End; StartHTTPServerFail!!");
                    return;
                }
                // Any result other than 0 or -1 counts as success. The root URL and the SSDP
                // device both get the wrapper's host and port, and the statuses become "Started".
                if (UpnpMediaServerManager.dmsCore != null)
                    MediaServerManager.setRootUrl(this.owner.httpServerWrapper.getHost(), this.owner.httpServerWrapper.getPort());
                if (this.owner.ssdpDevice != null)
                {
                    this.owner.ssdpDevice.start();
                    this.owner.ssdpDevice.httpPort = this.owner.httpServerWrapper.getPort();
                }
                if (this.isDmsStart)
                    this.owner.setDmsStatus("Started");
                this.owner.httpStatus = "Started";
                try
                {
                    localJsonObject.put("Status", "Success");
                    localJsonObject.put("Name", this.dmsName);
                    localJsonObject.put("Location", "http://" + this.owner.httpServerWrapper.getHost() + ":" + this.owner.httpServerWrapper.getPort());
                }
                catch (JsonException localJsonException2)
                {
                }
            }
            else
            {
                try
                {
                    localJsonObject.put("Status", "Fail");
                    localJsonObject.put("Reason", "Cannot start HTTP Server");
                }
                catch (JsonException localJsonException4)
                {
                }
                // The restart flags are set as in the other failures, so a reconnect retries the
                // start.
                this.owner.restartHttp = true;
                this.owner.handlingNetworkChange = true;
            }
            // The success case and the "Cannot start HTTP Server" case share this report, which is
            // still sent inside the lock.
            if (this.isDmsStart)
            {
                String[] arrayOfString1 = new String[2];
                arrayOfString1[0] = "DMS Start";
                arrayOfString1[1] = localJsonObject.toString();
                this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString1);
            }
            else
            {
                String[] arrayOfString6 = new String[2];
                arrayOfString6[0] = "HTTP Server Start";
                arrayOfString6[1] = localJsonObject.toString();
                this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString6);
            }
        }
    }
}
