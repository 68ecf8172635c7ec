package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.RandomUtil;

/**
 * Waits a random time within MX, then answers the M-SEARCH if its ST matches this device.
 */
final class SearchTask implements Runnable
{
    final SearchResponder owner;

    SsdpRequest request;
    String remoteAddress;
    int port;

    /**
     * @param user responder that owns this task
     * @param req the M-SEARCH request
     * @param addr Source IP-address to send back the response
     * @param port Source port to send back the response
     */
    public SearchTask(
            final SearchResponder user, final SsdpRequest req, final String addr, final int port)
    {
        owner = user;
        request = null;
        remoteAddress = null;
        this.port = 0;

        request = req;
        remoteAddress = addr;
        this.port = port;
    }

    /**
     * Wait between 0 an MX seconds then send the M-SEARCH response.
     */
    public final void run()
    {
        int maxWaitSeconds = 0;

        try
        {
            // A missing or non-numeric MX is logged and treated as 0, which then becomes 1 second.
            maxWaitSeconds = Integer.valueOf(request.getHeader("MX"));
        }
        catch (final NumberFormatException e)
        {
            DmrLogger.exception("SSDPDevice", e);
        }

        // check header field: MX
        if (maxWaitSeconds > 5)
        {
            maxWaitSeconds = 5;
        }
        else if (maxWaitSeconds <= 0)
        {
            maxWaitSeconds = 1;// as 1 second
        }

        long sleepMsec = RandomUtil.between(0, maxWaitSeconds * 1000);
        try
        {
            Thread.sleep(sleepMsec);
        }
        catch (final InterruptedException e)
        {
            DmrLogger.exception("SSDPDevice", e);
        }

        final SsdpDevice device = owner.owner;
        final String st = request.getHeader("ST");
        // ST is assumed present; a request without it throws a NullPointerException here.
        if (st.equalsIgnoreCase("ssdp:all"))
        {
            // answer for the root device, the device and every service
            device.sendSearchResponse("upnp:rootdevice", remoteAddress, port);
            device.sendSearchResponse(device.uuid, remoteAddress, port);
            device.sendSearchResponse("urn:schemas-upnp-org:device:MediaRenderer:1", remoteAddress, port);
            for (int i = 0; i < device.serviceTypes.size(); i++)
            {
                device.sendSearchResponse(device.serviceTypes.get(i).toString(), remoteAddress, port);
            }
            return;
        }
        // The three services are hard-coded here, apart from serviceTypes, so the two lists must
        // be kept in step.
        if (st.equalsIgnoreCase("upnp:rootdevice") || st.equalsIgnoreCase(device.uuid)
                || st.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1")
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1")
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1")
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1"))
        {
            device.sendSearchResponse(st, remoteAddress, port);
        }
    }
}
