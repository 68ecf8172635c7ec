/*
 * Runs SSDP discovery of media servers and renderers and forwards results to the JS side through
 * JsBridge. startDiscovery brings up the event HTTP server, the SSDP socket and a timer-driven
 * AliveMonitorTask on a one-thread executor. SSDP callbacks are gated by the started and notify
 * flags and sent as JS calls, and alive results are buffered while notify is off. The monitor
 * shares aliveDevices, pendingRemovals, filterResponses, monitorRunning and aliveMultiplier with
 * this class to find devices that stop answering. A broadcast receiver reports Wi-Fi and Ethernet
 * connection changes.
 */
package com.torletro.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.net.ConnectException;

import com.torletro.ssdp.SsdpException;
import com.torletro.ssdp.SsdpSocket;
import com.torletro.util2.Log2;
import com.torletro.util2.NetworkUtil;
import com.torletro.bridge.JsBridge;

final class UPnPDiscovery implements SsdpListener
{
    /**
     * Created on first start and dropped by stopDiscovery; enableHttpServerCallback needs it to
     * exist.
     */
    public UPnPHttpServer m_HttpServer = null;

    /**
     * Gates every SSDP callback and the disconnect reports of the network receiver.
     */
    boolean started = false;
    private boolean ssdpNotifyEnabled = false;

    // SSDP
    private SsdpClient ssdpClient = null;

    private JsBridge jsBridge = null;

    // Timer for server restarts and the alive monitor
    private Timer timer = null;

    // Alive monitor variables
    HashMap aliveDevices = new HashMap();
    /**
     * Copy of aliveDevices taken at the start of each monitor check; response() removes devices
     * that answer, and those left after the wait are checked over HTTP.
     */
    HashMap pendingRemovals = new HashMap();
    private AliveMonitorTask aliveMonitor = null;
    /**
     * True only during the monitor's wait; makes response() consume answers from pending devices
     * instead of forwarding them.
     */
    boolean filterResponses = false;

    // Thread pool variables
    String aliveMultiplier = "3";
    /**
     * One worker thread with a five-slot queue: when the worker is busy and the queue is full,
     * execute throws RejectedExecutionException and callers fall back to running the task another
     * way.
     */
    int corePoolSize = 1;
    int maxPoolSize = 1;
    long keepAliveSeconds = 5L;
    ArrayBlockingQueue workQueue = new ArrayBlockingQueue(5);
    private ThreadPoolExecutor executor = null;

    /**
     * Set while an alive check is between its search and its HTTP checks; an overlapping monitor
     * run then only repeats the search.
     */
    boolean monitorRunning = false;


    //Monitor network change variables
    private BroadcastReceiver networkReceiver = null;
    /**
     * Makes each disconnect and reconnect report once: a loss is reported only if none is pending,
     * and a reconnect only after a reported loss.
     */
    boolean networkDisconnected = false;

    //SSDP notify
    private Set pendingSsdpResults = null;

    /**
     * The network receiver is registered on the application context at construction, so changes
     * are tracked before discovery starts, though losses are reported only while started.
     */
    public UPnPDiscovery(JsBridge bridge)
    {
        jsBridge = bridge;

        ssdpClient = new SsdpClient();
        started = false;
        ssdpNotifyEnabled = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        networkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                {
                    String state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).toString();

                    // A supplicant DISCONNECTED state reports a lost network only while discovery
                    // runs and no loss is already pending.
                    if (state.equalsIgnoreCase("DISCONNECTED") && started == true && networkDisconnected == false)
                    {
                        networkDisconnected = true;
                        handleNetworkChange(false);
                    }
                }
                else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // A connected Wi-Fi or Ethernet network is reported only when a loss was
                    // flagged earlier, which happens only while started.
                    if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && networkInfo.isConnected())
                    {
                        if (networkDisconnected)
                        {
                            networkDisconnected = false;
                            handleNetworkChange(true);
                        }
                    }
                    else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected())
                    {
                        // Only Wi-Fi losses reach this branch; an Ethernet disconnect is not
                        // reported here.
                        if (started == true && networkDisconnected == false)
                        {
                            networkDisconnected = true;
                            handleNetworkChange(false);
                        }
                    }
                }
            }
        };
        jsBridge.getActivity().getApplicationContext().registerReceiver(networkReceiver, filter);

        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue);

        pendingSsdpResults = new HashSet();
    }

    @Override
    protected void finalize()
    {
        if (executor != null)
        {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Tells the JS side whether the network is now connected, passing "true" or "false".
     */
    public void handleNetworkChange(boolean isNetworkConnected)
    {
        String result = String.valueOf(isNetworkConnected);
        String param[] = {result};
        jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onNetworkChange", param);
    }

    public void enableSSDPNotify()
    {
        Log2.debug("UPnPDiscovery", "[enableSSDPNotify] UI call enableSSDPNotify to set m_enableSSDPNotify = true");
        ssdpNotifyEnabled = true;
        // Flushes alive announcements buffered while notify was off; the set drops duplicate
        // strings and does not keep arrival order.
        if (pendingSsdpResults.size() > 0)
        {
            for (Iterator iterator = pendingSsdpResults.iterator(); iterator.hasNext();)
            {
                String[] strings = new String[1];
                strings[0] = (String) iterator.next();
                jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", strings);
            }
            pendingSsdpResults.clear();
        }
    }

    public void disableSSDPNotify()
    {
        Log2.debug("UPnPDiscovery", "[disableSSDPNotify] UI call disableSSDPNotify to set m_enableSSDPNotify = false");
        ssdpNotifyEnabled = false;
    }

    public void enableHttpServerCallback(String enable)
    {
        // Only the exact string "Yes" enables the callback; any other value disables it.
        if (enable.equals("Yes"))
        {
            m_HttpServer.enableCallback(true);
        }
        else
        {
            m_HttpServer.enableCallback(false);
        }
    }

    public boolean isWifiApEnabled()
    {
        WifiManager wm = (WifiManager) jsBridge.getActivity().getSystemService(Context.WIFI_SERVICE);
        try
        {
            // The hotspot query is invoked by reflection; if the method is missing or the call
            // fails, the result is false.
            Method m = wm.getClass().getMethod("isWifiApEnabled");
            if (m != null)
                return (Boolean)m.invoke(wm);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the start on the executor so the caller is not blocked; if the executor rejects it, the
     * start runs on the calling thread.
     */
    public void startDiscovery(final String mx)
    {
        try
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    startDiscoverySync(mx);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            Log2.debug("UPnPDiscovery", "[startDiscovery] Run by sync call due to rejected");
            startDiscoverySync(mx);
        }
    }

    public void startDiscoverySync(final String mx)
    {
        // The timer is created lazily, and again after stopDiscovery discards it;
        // startAliveMonitor and the server retry need it.
        if (timer == null)
        {
            timer = new Timer("UPnPDiscovery Timer");
        }

        // Every later search, including the monitor's, uses this MX value; the monitor's wait,
        // though, is fixed when the monitor is first built.
        aliveMultiplier = mx;

        if (isWifiApEnabled())
            NetworkUtil.wifiApEnabled = true;
        else
            NetworkUtil.wifiApEnabled = false;

        try
        {
            if (m_HttpServer == null)
                m_HttpServer = new UPnPHttpServer(jsBridge);

            // A server with a bound socket is left as it is; a start is attempted only when no
            // socket exists.
            if (m_HttpServer.serverSocket == null && m_HttpServer.startHttpServer() == false)
            {
                // Retry starting the server after 5 seconds.
                timer.schedule(m_HttpServer, 5000);
            }
            // Notify is turned on here without flushing, so alive results buffered earlier are
            // sent only by enableSSDPNotify.
            started = true;
            ssdpNotifyEnabled = true;

            // On first start a search is sent and the monitor scheduled; on a later start the
            // existing monitor runs once right away, on the executor or, if rejected, on its own
            // thread.
            if (aliveMonitor == null)
            {
                searchDevices(mx);
                startAliveMonitor();
            }
            else
            {
                try
                {
                    executor.execute(aliveMonitor);
                }catch (RejectedExecutionException e)
                {
                    Thread aliveMonitorThread = new Thread(aliveMonitor);
                    aliveMonitorThread.setName("Alive Monitor Thread");

                    aliveMonitorThread.start();
                }
            }
        }
        catch (Exception e)
        {
            Log2.debug("UPnPDiscovery", "[startDiscoverySync] Exception = " + e.getMessage());
        }
    }

    protected void searchDevices(String mx)
    {
        if (ssdpClient != null)
        {
            String nettype = "urn:schemas-upnp-org:device:MediaServer:1";
            try
            {
                SsdpClient ssdpClient = this.ssdpClient;

                // With an open SSDP socket each search target, MediaServer:1 and MediaRenderer:1,
                // is sent twice.
                if (ssdpClient.socket != null)
                {
                    ssdpClient.msearch(nettype, mx);
                    ssdpClient.msearch(nettype, mx);
                    ssdpClient.msearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
                    ssdpClient.msearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
                }
                else
                {
                    boolean status = false;
                    // Without a socket, one is opened on the local address only when a network
                    // interface is present; otherwise nothing is sent and the failure is logged.
                    int count = NetworkUtil.getInterfaceCount();
                    if (count > 0)
                    {
                        ssdpClient.socket = new SsdpSocket(NetworkUtil.getLocalAddress());
                        SsdpSocket next = ssdpClient.socket;
                        StringBuffer buffer = new StringBuffer("");
                        String bindAddress = next.getLocalAddress();
                        // Thread names carry local address, send port and multicast group, as
                        // "SSDP Device Search Responder/addr:port -> group"; without a bind
                        // address the suffix is empty.
                        if ((bindAddress != null) && (bindAddress.length() > 0))
                        {
                            buffer.append(next.getLocalAddress()).append(':').append(next.sendSocket.getLocalPort()).
                                    append(" -> ").
                                    append(next.groupAddress.getAddress().getHostAddress());
                        }
                        StringBuffer value = new StringBuffer("SSDP Device Search Responder/").append(buffer.toString());
                        // The same SsdpSocket runnable is started on two threads, one named as the
                        // search responder and one as the notify receiver.
                        next.searchThread = new Thread(next, value.toString());
                        next.searchThread.start();
                        value = new StringBuffer("SSDP Notify Receiver/").append(buffer.toString());
                        next.notifyThread = new Thread(next, value.toString());
                        next.notifyThread.start();
                        status = true;
                    }
                    if (status)
                    {
                        ssdpClient.listener = this == null ? new NoOpSsdpListener(ssdpClient) : this;

                        // Incoming messages are routed by start line: NOTIFY messages to the
                        // notify handler and 200 OK replies to the response handler, both
                        // reporting to this listener.
                        ssdpClient.socket.addListener("NOTIFY * HTTP/1.1", new SsdpNotifyHandler(ssdpClient));
                        ssdpClient.socket.addListener("HTTP/1.1 200 OK", new SsdpResponseHandler(ssdpClient));
                        ssdpClient.msearch(nettype, mx);
                        ssdpClient.msearch(nettype, mx);
                        ssdpClient.msearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
                        ssdpClient.msearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
                    }
                    else
                    {
                        Log2.debug("SSDPClient", "Initial M-Search socket fail!");
                    }
                }
            }
            catch (Exception e)
            {
                Log2.debug("UPnPDiscovery", "[sendSSDPDiscovery] Exception = " + e.getMessage());
            }
        }
    }

    /**
     * Clears the flags first so late SSDP callbacks are ignored, then closes the SSDP socket, the
     * timer, the HTTP server and the alive monitor.
     */
    public void stopDiscovery() throws IOException
    {
        started = false;
        ssdpNotifyEnabled = false;

        if (ssdpClient != null)
        {
            if (ssdpClient.socket != null)
            {
                SsdpClient ssdpClient = this.ssdpClient;
                ssdpClient.socket.removeListener("NOTIFY * HTTP/1.1");
                ssdpClient.socket.removeListener("HTTP/1.1 200 OK");
                ssdpClient.socket.close();
                // Nulling the socket makes the next search open a new one.
                ssdpClient.socket = null;
            }
        }

        if (timer != null)
        {
            // Cancelling the timer also drops the scheduled monitor and any pending server retry;
            // a cancelled Timer cannot be reused, so it is discarded.
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (m_HttpServer != null)
        {
            m_HttpServer.stopHttpServer();
            m_HttpServer = null;
        }
        stopAliveMonitor();
    }

    /**
     * Forwards an SSDP alive announcement unless its usn is already monitored. The usn is cut from
     * the JSON text between "usn":" (7 chars) and the next ",, so {"usn":"uuid:a",...} yields
     * uuid:a. While notify is off, results are buffered instead of sent.
     */
    @Override
    public void alive(String data)
    {
        if (started)
        {
            String usn;
            if (!aliveDevices.isEmpty()) {
                int start = data.indexOf("\"usn\":\"");
                int end = data.indexOf("\",", start + 7);
                if (start >= 0 && end >= 0) {
                    usn = data.substring(start + 7, end);
                    if (aliveDevices.containsKey(usn)) return;
                }
            }

            if (ssdpNotifyEnabled)
            {
                String[] strings = new String[1];
                strings[0] = data;
                jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", strings);
            }
            else
            {
                pendingSsdpResults.add(data);
            }
        }
    }

    /**
     * Departures, including those from the monitor's HTTP checks, reach the JS side only while
     * started with notify on; otherwise they are dropped, not buffered.
     */
    @Override
    public void depart(String data)
    {
        Log2.debug("UPnPDiscovery", "[depart] m_status = " + started + ", m_enableSSDPNotify = " + ssdpNotifyEnabled);
        if (started && ssdpNotifyEnabled)
        {
            String[] strings = new String[1];
            strings[0] = data;
            jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspRemove", strings);
        }
    }

    /**
     * Update announcements are forwarded as additions under the same conditions as departures.
     */
    @Override
    public void update(String data)
    {
        Log2.debug("UPnPDiscovery", "[update] m_status = " + started + ", m_enableSSDPNotify = " + ssdpNotifyEnabled);
        if (started && ssdpNotifyEnabled)
        {
            String[] strings = new String[1];
            strings[0] = data;
            jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", strings);
        }
    }

    /**
     * Search responses go to the JS side as additions. While the monitor waits, a response whose
     * usn is pending removal clears that entry instead, marking the device alive, and is not
     * forwarded; a response without the usn marker is dropped.
     */
    @Override
    public void response(String data)
    {
        if (started && ssdpNotifyEnabled)
        {
            if (filterResponses)
            {
                int start = data.indexOf("\"usn\":\"");
                int end = data.indexOf("\",", start + 7);
                if (start < 0 || end <= 7) return;
                String usn = data.substring(start + 7, end);
                if (pendingRemovals.containsKey(usn))
                {
                    pendingRemovals.remove(usn);
                    return;
                }
            }
            String[] strings = new String[1];
            strings[0] = data;
            jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", strings);
        }
    }

    /**
     * Registers a device keyed by usn with its location URL as the check target; an empty usn is
     * ignored and a repeated usn replaces the location.
     */
    public void addDeviceToAliveMonitor(String usn, String location)
    {
        if (usn.length() == 0)
        {
            return;
        }

        Log2.debug("UPnPDiscovery", "[addDeviceToAliveMonitor] usn:" + usn + " URL: " + location);
        aliveDevices.put(usn, location);
    }

    public void removeDeviceFromAliveMonitor(String usn)
    {
        if (usn.length() == 0)
        {
            return;
        }
        Log2.debug("UPnPDiscovery", "[removeDeviceFromAliveMonitor] usn:" + usn);
        aliveDevices.remove(usn);
    }

    /**
     * Requires the timer from startDiscoverySync; the first check runs 30 seconds after scheduling
     * and then every 30 seconds.
     */
    public void startAliveMonitor()
    {
        if (aliveMonitor == null)
            aliveMonitor = new AliveMonitorTask(this);

        timer.schedule(aliveMonitor, 30000, 30000);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so the reference is dropped and the next
     * start builds a new monitor; registered devices are cleared too.
     */
    public void stopAliveMonitor()
    {
        if (aliveMonitor != null)
        {
            aliveMonitor.cancel();
            aliveMonitor = null;
        }
        if (aliveDevices.isEmpty() == false)
        {
            aliveDevices.clear();
        }
    }

    /**
     * Checks one device from a minimum-priority background thread with a GET to its location,
     * using 5-second connect and read timeouts. A non-200 status or a protocol, connection, state
     * or I/O failure reports data through depart, and a 200 reports nothing.
     */
    public void checkAliveByHttpRequest(String url, String data)
    {
        HttpParams params = new BasicHttpParams();
        HttpClient httpClient = new DefaultHttpClient(params);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
	    HttpRequestBase httpPostRequest = new HttpGet(url);

        final HttpClient finalHttpClient = httpClient;
        final HttpUriRequest finalHttpPostRequest = httpPostRequest;
        final String finalData = data;

        Thread checkAliveByHttpRequestThread = new Thread(new Runnable()
        {
            HttpClient httpClient = finalHttpClient;
            HttpUriRequest request = finalHttpPostRequest;
            String alivedata = finalData;

            public void run()
            {
                try
                {
                    HttpResponse response = httpClient.execute(request);
                    int status = response.getStatusLine().getStatusCode();

                    if (status != HttpStatus.SC_OK)
                    {
                        depart(alivedata);
                    }
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                    depart(alivedata);
                }
                catch (HttpHostConnectException e)
                {
                    e.printStackTrace();
                    depart(alivedata);
                }
                catch (ConnectException e)
                {
                    e.printStackTrace();
                    depart(alivedata);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    depart(alivedata);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    depart(alivedata);
                }
                finally
                {
                    // The request is aborted and the connection manager shut down after every
                    // attempt, since each check builds its own client.
                    if (request != null)
                    {
                        request.abort();
                        request = null;
                    }
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                    alivedata = null;
                }
            }
        });
        checkAliveByHttpRequestThread.setName("checkAliveByHttpRequest Thread");
        checkAliveByHttpRequestThread.setPriority(Thread.MIN_PRIORITY);
        checkAliveByHttpRequestThread.start();
    }
}
