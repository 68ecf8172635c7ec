/*
 * Controls an HTTP server and a UPnP media server with its SSDP device, and passes their sharing
 * and access settings through from a JsBridge. Starts go through startHttpServer, which queues a
 * StartHttpServerTask on a five-thread pool, or through startDms, which adds the media server to
 * an HTTP server that is not stopped. stopHttpServer and stopDms run on the caller's thread, and
 * stopDmsAsync runs stopDms on a new thread. dmsCore and accessManager are static and shared by
 * every instance; the status strings, restart flags and server objects belong to the instance and
 * are partly guarded by lock. Results go to the bridge as a label plus a JSON string or a plain
 * status word.
 */
package com.torletro.dms.access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonObject;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetworkUtils;
import com.torletro.dms.spark.ssdp.SsdpDevice;
import com.torletro.dms.spark.ssdp.SsdpResponder;
import com.torletro.bridge.JsBridge;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UpnpMediaServerManager
{
    /**
     * Set by StartHttpServerTask and cleared by stopHttpServer. While it is null, the static share
     * and query methods do nothing, return false, or return an empty string.
     */
    static MediaServerManager dmsCore = null;
    static AccessController accessManager = null;
    /**
     * The same bounded queue is handed to every pool created in startHttpServer. With five threads
     * busy and three tasks queued, a ninth execute is rejected with RejectedExecutionException.
     */
    private static ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(3);
    static ThreadPoolExecutor threadPool = null;
    /**
     * The status strings take the values "Stopped", "Starting" and "Started". dmsStatus is written
     * through setDmsStatus so that the wrapper's copy follows it.
     */
    String dmsStatus = "Stopped";
    String httpStatus = "Stopped";
    JsBridge bridge = null;
    /**
     * Guards status changes and teardown in StartHttpServerTask, stopHttpServer and stopDms; the
     * public start methods and NetworkStateReceiver read the same fields without it.
     */
    protected final Object lock = new Object();
    HttpServerWrapper httpServerWrapper = null;
    SsdpDevice ssdpDevice = null;
    /**
     * Holds the 5000 ms retry that StartHttpServerTask schedules after a failed start;
     * stopHttpServer cancels and clears it.
     */
    Timer restartTimer = null;
    Activity activity = null;
    String dmsName = null;
    /**
     * Default callback name, used when a caller passes none and replaced by each non-empty name
     * given to startHttpServer or to the running-server path of startDms.
     */
    String callbackName = null;
    BroadcastReceiver wifiReceiver = null;
    /**
     * handlingNetworkChange marks a stop from network loss or a failed start that is waiting for a
     * reconnect; restartHttp and restartDms record what NetworkStateReceiver must bring back.
     */
    boolean handlingNetworkChange = false;
    boolean restartHttp = false;
    boolean restartDms = false;

    /**
     * Registers the receiver on the application context. The plugin's uninit and its release at
     * the host's destroy unregister it.
     */
    public UpnpMediaServerManager(JsBridge paramJsBridge)
    {
        // httpServerWrapper is still null here, so only dmsStatus is set.
        setDmsStatus("Stopped");
        this.bridge = paramJsBridge;
        this.activity = this.bridge.getActivity();
        this.callbackName = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.wifiReceiver = new NetworkStateReceiver(this);
        Logger.info("UPnPMediaServer", "[initWifiStateObserver] initial register");
        this.activity.getApplicationContext().registerReceiver(this.wifiReceiver, filter);
    }

    /**
     * Mirrors the status into the wrapper's status field when a wrapper exists; otherwise only
     * this field changes.
     */
    void setDmsStatus(String paramString)
    {
        this.dmsStatus = paramString;
        if (this.httpServerWrapper != null)
            this.httpServerWrapper.status = this.dmsStatus;
    }

    public static void setShareVideo(Boolean paramBoolean)
    {
        if (dmsCore != null)
            dmsCore.setShareVideo(paramBoolean.booleanValue());
    }

    public static void setShareAudio(Boolean paramBoolean)
    {
        if (dmsCore != null)
            dmsCore.setShareAudio(paramBoolean.booleanValue());
    }

    public static void setShareImage(Boolean paramBoolean)
    {
        if (dmsCore != null)
            dmsCore.setShareImage(paramBoolean.booleanValue());
    }

    /**
     * The argument is passed through to dmsCore; with no dmsCore the result is false whatever the
     * argument.
     */
    public static Boolean getShareVideo(Boolean paramBoolean)
    {
        if (dmsCore != null)
            return Boolean.valueOf(dmsCore.getShareVideo(paramBoolean.booleanValue()));
        return Boolean.FALSE;
    }

    public static Boolean getShareAudio(Boolean paramBoolean)
    {
        if (dmsCore != null)
            return Boolean.valueOf(dmsCore.getShareAudio(paramBoolean.booleanValue()));
        return Boolean.FALSE;
    }

    public static Boolean getShareImage(Boolean paramBoolean)
    {
        if (dmsCore != null)
            return Boolean.valueOf(dmsCore.getShareImage(paramBoolean.booleanValue()));
        return Boolean.FALSE;
    }

    /**
     * Calls the static MediaServerManager.requestAccess only when dmsCore exists.
     */
    public static void setSharingEnabled(Boolean paramBoolean)
    {
        if (dmsCore != null)
            MediaServerManager.requestAccess(paramBoolean.booleanValue());
    }

    /**
     * A null or empty callback name falls back to callbackName. When the server is already
     * "Started", it reports the current Location at once. Otherwise it stores whether the Wi-Fi
     * access point is on in NetworkUtils.wifiApEnabled, builds a pool if there is none or the old
     * one was shut down, and queues a StartHttpServerTask that reports later. The task takes
     * this.restartDms as its restartOnFail.
     */
    public final void startHttpServer(String paramString, Boolean paramBoolean)
    {
        if ((paramString == null) || (paramString.length() == 0))
            paramString = this.callbackName;
        JsonObject localJsonObject = new JsonObject();
        if (this.httpStatus.equals("Started"))
        {
            try
            {
                localJsonObject.put("Status", "Success");
                localJsonObject.put("Location", "http://" + this.httpServerWrapper.getHost() + ":" + this.httpServerWrapper.getPort());
            }
            catch (JsonException localJsonException)
            {
                localJsonException.printStackTrace();
            }
            String[] arrayOfString = new String[2];
            arrayOfString[0] = "HTTP Server Start";
            arrayOfString[1] = localJsonObject.toString();
            this.bridge.AddJSFunction(paramString, arrayOfString);
        }
        else
        {
            if (isWifiApEnabled())
                NetworkUtils.wifiApEnabled = true;
            else
                NetworkUtils.wifiApEnabled = false;
            // stopHttpServer shuts down the pool and nulls it, so a start after a stop builds a
            // new pool around the same static queue.
            if ((threadPool == null) || (threadPool.isShutdown()))
                threadPool = new ThreadPoolExecutor(5, 5, 2L, TimeUnit.SECONDS, taskQueue);
            try
            {
                StartHttpServerTask localStartHttpServerTask = new StartHttpServerTask(this, this.dmsName, paramString, paramBoolean.booleanValue(), this.restartDms);
                threadPool.execute(localStartHttpServerTask);
                // After the fallback above this holds unless callbackName itself is empty, so the
                // given name becomes the new default.
                if ((paramString != null) && (paramString.length() != 0))
                    this.callbackName = paramString;
            }
            catch (RejectedExecutionException localRejectedExecutionException)
            {
                Logger.info("UPnPMediaServer", "[startHTTPServer] startHTTPServer Exception");
                // A rejected task is reported with the plain word "Fail" instead of JSON, under
                // the label that matches the DMS flag.
                if (paramBoolean.booleanValue())
                {
                    String[] arrayOfString2 = new String[2];
                    arrayOfString2[0] = "DMS Start";
                    arrayOfString2[1] = "Fail";
                    this.bridge.AddJSFunction(paramString, arrayOfString2);
                }
                else
                {
                    String[] arrayOfString1 = new String[2];
                    arrayOfString1[0] = "HTTP Server Start";
                    arrayOfString1[1] = "Fail";
                    this.bridge.AddJSFunction(paramString, arrayOfString1);
                }
            }
        }
    }

    /**
     * When already stopped, it reports "Stopped" and does nothing else. Otherwise it shuts down
     * the pool and waits for its threads before taking the lock, so a running StartHttpServerTask
     * ends before the wrapper is closed and dmsCore and accessManager are cleared. Both paths
     * report to the fixed UI callback name, not to callbackName.
     */
    public final void stopHttpServer()
    {
        if (this.httpStatus.equals("Stopped"))
        {
            String[] arrayOfString2 = new String[2];
            arrayOfString2[0] = "HTTP Server Stop";
            arrayOfString2[1] = "Stopped";
            this.bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", arrayOfString2);
            return;
        }
        if (threadPool != null)
        {
            threadPool.shutdownNow();
            ThreadPoolExecutor localThreadPoolExecutor = threadPool;
            TimeUnit localTimeUnit = TimeUnit.SECONDS;
            try
            {
                // A wait of Long.MAX_VALUE seconds is effectively unbounded; the loop only logs if
                // a wait ever returns false, and an interrupt ends the wait and lets the stop go
                // on.
                while (!localThreadPoolExecutor.awaitTermination(9223372036854775807L, localTimeUnit))
                    Logger.info("UPnPMediaServer", "[stopHTTPServer] m_threadPool still has threads!");
            }
            catch (InterruptedException localInterruptedException)
            {
                localInterruptedException.printStackTrace();
            }
            // Nulling the pool makes the next startHttpServer create a fresh one.
            threadPool = null;
        }
        synchronized (this.lock)
        {
            if (this.httpServerWrapper != null)
            {
                try
                {
                    this.httpServerWrapper.stopHttpServer();
                }
                catch (IOException localIOException)
                {
                    Logger.info("UPnPMediaServer", "[stopHTTPServer] stopHTTPServer exception! " + localIOException.getMessage());
                    localIOException.printStackTrace();
                }
            }
            // Clearing dmsCore lets the next StartHttpServerTask rebuild dmsCore, accessManager,
            // the wrapper and the SSDP device.
            if (dmsCore != null)
            {
                MediaServerManager.stop();
                dmsCore = null;
            }
            if (accessManager != null)
                accessManager = null;
            this.httpStatus = "Stopped";
        }
        JsonObject localJsonObject = new JsonObject();
        try
        {
            localJsonObject.put("Status", "Success");
        }
        catch (JsonException localJsonException)
        {
        }
        // Cancels a pending 5000 ms retry from a failed start so it does not fire after this stop;
        // purge drops cancelled tasks from the timer's queue.
        if (this.restartTimer != null)
        {
            this.restartTimer.cancel();
            this.restartTimer.purge();
            this.restartTimer = null;
        }
        String[] arrayOfString3 = new String[2];
        arrayOfString3[0] = "HTTP Server Stop";
        arrayOfString3[1] = localJsonObject.toString();
        this.bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", arrayOfString3);
    }

    /**
     * The stop runs on the caller's thread and completes before startDms is called.
     */
    public final void restartDms(String paramString)
    {
        stopDms(Boolean.valueOf(true));
        // The current callbackName becomes the report target, and a null name keeps the stored
        // dmsName, as in NetworkStateReceiver's restartDms(null).
        startDms(paramString, this.callbackName);
    }

    // Hidden WifiManager API, looked up by reflection
    private boolean isWifiApEnabled()
    {
        WifiManager localWifiManager = (WifiManager)this.bridge.getActivity().getSystemService("wifi");
        try
        {
            // Any reflection failure, including an exception thrown by the looked-up method,
            // yields false; otherwise the returned Boolean is unboxed.
            Method localMethod = localWifiManager.getClass().getMethod("isWifiApEnabled", new Class[0]);
            if (localMethod != null)
                return ((Boolean)localMethod.invoke(localWifiManager, new Object[0])).booleanValue();
        }
        catch (SecurityException localSecurityException)
        {
            localSecurityException.printStackTrace();
            return false;
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
            localNoSuchMethodException.printStackTrace();
            return false;
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
            localIllegalArgumentException.printStackTrace();
            return false;
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
            localIllegalAccessException.printStackTrace();
            return false;
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
            localInvocationTargetException.printStackTrace();
        }
        return false;
    }

    /**
     * When the media server is already "Started", it reports the current name and Location to
     * paramString2. A non-empty name replaces dmsName, and an empty one uses the stored dmsName.
     * With the HTTP server "Stopped", it hands off to startHttpServer with the DMS flag, whose
     * task builds and reports everything. Otherwise, including while HTTP is "Starting", it
     * renames the running server, starts a new SSDP device on the wrapper's port, and reports on
     * this thread.
     */
    public final void startDms(String paramString1, String paramString2)
    {
        JsonObject localJsonObject = new JsonObject();
        if (this.dmsStatus.equals("Started"))
        {
            try
            {
                localJsonObject.put("Status", "Success");
                localJsonObject.put("Name", this.dmsName);
                localJsonObject.put("Location", "http://" + this.httpServerWrapper.getHost() + ":" + this.httpServerWrapper.getPort());
            }
            catch (JsonException localJsonException)
            {
                localJsonException.printStackTrace();
            }
            String[] arrayOfString2 = new String[2];
            arrayOfString2[0] = "DMS Start";
            arrayOfString2[1] = localJsonObject.toString();
            this.bridge.AddJSFunction(paramString2, arrayOfString2);
            return;
        }
        if ((paramString1 != null) && (paramString1.length() != 0))
            this.dmsName = paramString1;
        else
            paramString1 = this.dmsName;
        if (this.httpStatus.equals("Stopped"))
        {
            startHttpServer(paramString2, Boolean.TRUE);
            return;
        }
        setDmsStatus("Starting");
        if ((paramString2 != null) && (paramString2.length() != 0))
            this.callbackName = paramString2;
        MediaServerManager.setFriendlyName(paramString1);
        String str = MediaServerManager.getUdn();
        this.ssdpDevice = new SsdpDevice("DMS", str);
        if (this.ssdpDevice != null)
        {
            this.ssdpDevice.start();
            // httpPort is set after start(), in the same order as in StartHttpServerTask.
            this.ssdpDevice.httpPort = this.httpServerWrapper.getPort();
        }
        setDmsStatus("Started");
        try
        {
            localJsonObject.put("Status", "Success");
            localJsonObject.put("Name", this.dmsName);
            localJsonObject.put("Location", "http://" + this.httpServerWrapper.getHost() + ":" + this.httpServerWrapper.getPort());
        }
        catch (JsonException localJsonException1)
        {
        }
        String[] arrayOfString1 = new String[2];
        arrayOfString1[0] = "DMS Start";
        arrayOfString1[1] = localJsonObject.toString();
        this.bridge.AddJSFunction(paramString2, arrayOfString1);
    }

    /**
     * Runs stopDms on a new thread, so its SSDP thread joins do not block the caller.
     */
    final void stopDmsAsync(Boolean paramBoolean)
    {
        try
        {
            new Thread(new StopDmsTask(this, paramBoolean)).start();
        }
        catch (RejectedExecutionException localRejectedExecutionException)
        {
            Logger.info("UPnPMediaServer", "[stopDMS] exception");
            localRejectedExecutionException.printStackTrace();
            stopDms(paramBoolean);
        }
    }

    /**
     * Under the lock, it optionally sends the SSDP bye-bye, removes the M-SEARCH handler, stops
     * the advertise, search and notify threads, closes the responder and drops the SSDP device,
     * then marks the media server "Stopped". The HTTP server, dmsCore and the wrapper keep
     * running. It reports "Stopped" when already stopped, and a Success JSON otherwise, always to
     * the fixed UI callback.
     */
    final void stopDms(Boolean paramBoolean)
    {
        synchronized (this.lock)
        {
            if (this.dmsStatus.equals("Stopped"))
            {
                String[] arrayOfString1 = new String[2];
                arrayOfString1[0] = "DMS Stop";
                arrayOfString1[1] = "Stopped";
                this.bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", arrayOfString1);
                return;
            }
            if (this.ssdpDevice != null)
            {
                SsdpDevice localSsdpDevice = this.ssdpDevice;
                if (localSsdpDevice.responder != null)
                {
                    if (paramBoolean.booleanValue())
                        localSsdpDevice.sendByeBye();
                    localSsdpDevice.responder.handlers.remove("M-SEARCH * HTTP/1.1".toUpperCase());
                    if (localSsdpDevice.advertiseThread != null)
                    {
                        // Each thread is interrupted and then joined so it has ended before its
                        // field is nulled; an interrupted join only prints, and the field is still
                        // cleared.
                        localSsdpDevice.advertiseThread.interrupt();
                        try
                        {
                            localSsdpDevice.advertiseThread.join();
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        localSsdpDevice.advertiseThread = null;
                    }
                    if (localSsdpDevice.responder != null)
                    {
                        SsdpResponder localSsdpResponder = localSsdpDevice.responder;
                        localSsdpResponder.close();
                        if (localSsdpResponder.searchThread != null)
                        {
                            localSsdpResponder.searchThread.interrupt();
                            try
                            {
                                localSsdpResponder.searchThread.join();
                            }
                            catch (InterruptedException localInterruptedException2)
                            {
                                localInterruptedException2.printStackTrace();
                            }
                            localSsdpResponder.searchThread = null;
                        }
                        if (localSsdpResponder.notifyThread != null)
                        {
                            localSsdpResponder.notifyThread.interrupt();
                            try
                            {
                                localSsdpResponder.notifyThread.join();
                            }
                            catch (InterruptedException localInterruptedException3)
                            {
                                localInterruptedException3.printStackTrace();
                            }
                            localSsdpResponder.notifyThread = null;
                        }
                        localSsdpDevice.responder = null;
                    }
                }
                this.ssdpDevice = null;
            }
            // This is reached whether or not an SSDP device existed, so a "Starting" status with
            // no device still ends as "Stopped".
            setDmsStatus("Stopped");
        }
        JsonObject localJsonObject = new JsonObject();
        try
        {
            localJsonObject.put("Status", "Success");
        }
        catch (JsonException localJsonException)
        {
        }
        String[] arrayOfString2 = new String[2];
        arrayOfString2[0] = "DMS Stop";
        arrayOfString2[1] = localJsonObject.toString();
        this.bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", arrayOfString2);
    }

    /**
     * Calls the static AccessController.setAutoAllow only when an accessManager exists;
     * isAccessControlEnabled reports false whenever there is none.
     */
    public static void setAccessControlEnabled(Boolean paramBoolean)
    {
        if (accessManager != null)
            AccessController.setAutoAllow(paramBoolean.booleanValue());
    }

    public static Boolean isAccessControlEnabled()
    {
        return accessManager == null ? Boolean.FALSE : Boolean.valueOf(AccessController.isAutoAllow());
    }

    /**
     * allow and deny act on the shared accessManager; with none, the call does nothing.
     */
    public static void addAllowedMac(String paramString)
    {
        if (accessManager != null)
            accessManager.allow(paramString);
    }

    public static void removeAllowedMac(String paramString)
    {
        if (accessManager != null)
            accessManager.deny(paramString);
    }

    public static void clearAccessControlList()
    {
        if (accessManager != null)
            accessManager.clearAccessList();
    }

    /**
     * Returns the URI wrapped by JsonObject.quote, or an empty string when there is no dmsCore.
     */
    public static String queryDevice(String paramString1, String paramString2)
    {
        return dmsCore != null ? JsonObject.quote(MediaServerManager.getLocalPlayToUri(paramString1, paramString2)) : "";
    }

    public static String queryDeviceProperty(String paramString1, String paramString2)
    {
        return dmsCore != null ? JsonObject.quote(MediaServerManager.getLocalAlbumArtUri(paramString1, paramString2)) : "";
    }
}
