/*
 * Advertises a media renderer over SSDP. start opens an SsdpServer on the host address and
 * registers a SearchResponder for M-SEARCH. It then starts two threads that both run the server,
 * and an alive thread that runs this object. Each alive or byebye round sends one notify for the
 * root device, one for the UUID, one for the MediaRenderer type and one per service type, and each
 * notify is multicast twice. SearchTask calls back into sendSearchResponse, which unicasts a
 * SearchResponse to the searcher. stop works in this order: byebye while the server still exists,
 * then the alive thread, then the responder pool, then the server and its threads.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.NetworkUtil;
import com.torletro.dmr.spark.util.RandomUtil;

/**
 * Announces the device over SSDP and answers M-SEARCH requests.
 */
public final class SsdpDevice implements Runnable
{
    /**
     * Non-null only between start and stop; sendNotify, sendSearchResponse and getBaseAddress do
     * nothing or return empty while it is null.
     */
    public SsdpServer server;
    public SearchResponder searchHandler;
    public String httpPort;// HTTP Server port

    /**
     * Package-private so SearchTask can match ST against it and send it as a search target.
     */
    String uuid;// UUID
    /**
     * 1800 seconds, written as "max-age=1800" in alive notifies and search responses.
     */
    private int maxAge; // CACHE-CONTROL: max-age
    /**
     * Pause in seconds between alive rounds, on top of the short random delay at the top of each
     * round.
     */
    private int notifyInterval; // in seconds
    private String serverName; // OS, OS version, product name, product version

    /**
     * Raw list of service-type strings, filled only by the constructor; SearchTask reads it for
     * ssdp:all.
     */
    ArrayList serviceTypes; // Service type
    public Thread thread;

    public SsdpDevice(final String device, final String uuid)
    {
        server = null;
        searchHandler = null;
        httpPort = "";
        this.uuid = null;
        maxAge = 1800;
        notifyInterval = 20;
        serverName = "Android, UPnP/1.0, Example Renderer/1.0.0";
        serviceTypes = new ArrayList();
        thread = null;

        this.uuid = uuid;
        // Only "DMR" adds the three service types; any other device name leaves the list empty, so
        // only the root, UUID and device-type entries are announced.
        if (device.equals("DMR"))
        {
            addServiceType("urn:schemas-upnp-org:service:AVTransport:1");
            addServiceType("urn:schemas-upnp-org:service:ConnectionManager:1");
            addServiceType("urn:schemas-upnp-org:service:RenderingControl:1");
        }
    }

    @Override
    protected final void finalize()
    {
    }

    public final void run()
    {
        try
        {
            // stop ends the loop by interrupting the thread; an interrupt during sleep raises
            // InterruptedException, which jumps out to the catch below.
            while (!thread.isInterrupted())
            {
                // An artificial delay (maximum of 100 ms) should also be implemented to avoid a collision due to the multicast UDP
                // alive messages not being received by all devices in a limited amount of time.
                Thread.sleep(RandomUtil.between(50, 100));

                // Dispatch notify message
                final String mUSNRoot = uuid + "::upnp:rootdevice";
                final String mUSNDevice = uuid;
                final String mDeviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
                // The root entry uses USN uuid::upnp:rootdevice, while the UUID entry uses the
                // bare UUID for both USN and NT.
                sendNotify("ssdp:alive", mUSNRoot, "upnp:rootdevice");
                sendNotify("ssdp:alive", mUSNDevice, mUSNDevice);
                sendNotify("ssdp:alive", uuid + "::" + mDeviceType, mDeviceType);

                for (int i = 0; i < serviceTypes.size(); i++)
                {
                    // Each service gets USN uuid::serviceType, for example
                    // U::urn:schemas-upnp-org:service:AVTransport:1, with NT set to the service
                    // type.
                    sendNotify("ssdp:alive", uuid + "::" + serviceTypes.get(i).toString(),
                            serviceTypes.get(i).toString());
                }

                Thread.sleep(notifyInterval * 1000);
            }
        }
        catch (final InterruptedException e)
        {
            // A normal stop also ends here, so the log shows an exception even on shutdown.
            DmrLogger.exception("SSDPDevice", e);
        }
    }

    /**
     * Opens the SSDP sockets on the interface of the network helpers' address, answers M-SEARCH
     * and starts the periodic ssdp:alive announcements.
     */
    public final void start()
    {
        // The server binds to the address the network helper returns, which is also the interface
        // used for announcements.
        server = new SsdpServer(NetworkUtil.getHostAddress());
        searchHandler = new SearchResponder(this, (byte) 0);
        // The key is the request start line; stop removes it with toUpperCase, which leaves this
        // already upper-case string unchanged.
        server.handlers.put("M-SEARCH * HTTP/1.1", searchHandler);
        // Both receive threads run the same server object.
        server.receiveThread = new Thread(server, "SSDPDevice receive");
        server.notifyReceiveThread = new Thread(server, "SSDPDevice notify receive");
        server.receiveThread.start();
        server.notifyReceiveThread.start();
        // The alive thread starts last, once the server is already answering searches.
        thread = new Thread(this, "SSDPDevice alive");
        thread.start();
    }

    public final void setHttpPort(final String port)
    {
        httpPort = port;
    }

    private void sendNotify(final String nts, final String ssdpUSN, final String ssdpNT)
    {
        if (server != null)
        {
            // Only ssdp:alive and ssdp:byebye add headers; alive carries LOCATION, HOST, SERVER,
            // NTS, USN, CACHE-CONTROL and NT, while byebye carries HOST, NTS and USN.
            final SsdpRequest req = new SsdpRequest();
            req.setStartLine("NOTIFY * HTTP/1.1");
            String httpMsg;
            if (nts.equals("ssdp:alive"))
            {
                try
                {
                    req.setHeader("LOCATION", "http://" + getBaseAddress() + ":" + httpPort + "/");
                    req.setHeader("HOST", "239.255.255.250:1900");
                    req.setHeader("SERVER", serverName);
                    req.setHeader("NTS", nts);
                    req.setHeader("USN", ssdpUSN);
                    req.setHeader("CACHE-CONTROL", "max-age=" + maxAge);
                    req.setHeader("NT", ssdpNT);
                }
                catch (final SsdpException e)
                {
                    // A failed header is printed, and the message is still formatted and sent with
                    // the headers set before the failure.
                    e.printStackTrace();
                }
            }
            else if (nts.equals("ssdp:byebye"))
            {
                try
                {
                    req.setHeader("HOST", "239.255.255.250:1900");
                    req.setHeader("NTS", nts);
                    req.setHeader("USN", ssdpUSN);
                }
                catch (final SsdpException e)
                {
                    e.printStackTrace();
                }
            }
            httpMsg = req.format();

            // always multicast the message twice
            server.multicast("239.255.255.250", httpMsg);
            server.multicast("239.255.255.250", httpMsg);
        }
    }

    /**
     * Two full rounds 100 ms apart, so each entry gets four byebye datagrams; with the three DMR
     * services that is 6 notifies × 2 sends × 2 rounds = 24.
     */
    public final void sendByeBye()
    {
        // send twice
        for (int i = 0; i < 2; i++)
        {
            final String mUSNRoot = uuid + "::upnp:rootdevice";
            final String mUSNDevice = uuid;
            final String mDeviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
            sendNotify("ssdp:byebye", mUSNRoot, "upnp:rootdevice");
            sendNotify("ssdp:byebye", mUSNDevice, mUSNDevice);
            sendNotify("ssdp:byebye", uuid + "::" + mDeviceType, mDeviceType);
            for (int j = 0; j < serviceTypes.size(); j++)
            {
                sendNotify("ssdp:byebye", uuid + "::" + serviceTypes.get(j).toString(),
                        serviceTypes.get(j).toString());
            }
            try
            {
                Thread.sleep(100);
            }
            catch (final InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void stop()
    {
        if (server != null)
        {
            // Byebye has to go out first, because sendNotify sends nothing once server is null.
            sendByeBye();// Dispatch byebye message

            if (thread != null)
            {
                // The interrupt wakes the alive loop from its sleep, and join waits until that
                // loop has returned.
                thread.interrupt();
                try
                {
                    thread.join();
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                }
                thread = null;
            }

            if (searchHandler != null)
            {
                final SearchResponder responder = searchHandler;
                if (responder.executor != null)
                {
                    // shutdownNow interrupts running SearchTasks and drops queued ones; the loop
                    // then waits, with a timeout that effectively never ends, until the pool is
                    // empty.
                    responder.executor.shutdownNow();
                    try
                    {
                        while (!responder.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS))
                        {
                            DmrLogger.warn("SSDPDevice",
                                    "[MSearchResponseHandler] m_threadPool still has threads!");
                        }
                    }
                    catch (final InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    responder.executor = null;
                }
                searchHandler = null;
            }

            if (server != null)
            {
                // Unregisters M-SEARCH handling before the server closes.
                server.handlers.remove("M-SEARCH * HTTP/1.1".toUpperCase());
                final SsdpServer ssdpServer = server;
                // The server closes before its threads are interrupted and joined, because an
                // interrupt alone does not wake a thread blocked in a plain socket receive.
                ssdpServer.close();
                if (ssdpServer.receiveThread != null)
                {
                    ssdpServer.receiveThread.interrupt();
                    try
                    {
                        ssdpServer.receiveThread.join();
                    }
                    catch (final InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    ssdpServer.receiveThread = null;
                }
                if (ssdpServer.notifyReceiveThread != null)
                {
                    ssdpServer.notifyReceiveThread.interrupt();
                    try
                    {
                        ssdpServer.notifyReceiveThread.join();
                    }
                    catch (final InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    ssdpServer.notifyReceiveThread = null;
                }
                server = null;
            }
        }
    }

    private void addServiceType(final String serviceType)
    {
        serviceTypes.add(serviceType);
    }

    final void sendSearchResponse(final String st, final String ip, final int port)
    {
        // Runs on SearchTask threads, so a response after stop has cleared server is silently
        // skipped.
        if (server != null)
        {
            // LOCATION: http://IP:Port/
            final String loc = "http://" + getBaseAddress() + ":" + httpPort + "/";
            SearchResponse response;

            try
            {
                response = new SearchResponse(st, uuid, loc, maxAge, serverName, "");
            }
            catch (final SsdpException e)
            {
                e.printStackTrace();
                response = null;
            }
            // Unicast back to the address and port the M-SEARCH came from.
            server.sendTo(ip, port, response.format());
        }
    }

    private String getBaseAddress()
    {
        return (server == null) ? "" : server.getLocalAddress().toString();
    }
}
