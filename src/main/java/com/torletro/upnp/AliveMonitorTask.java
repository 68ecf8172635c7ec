/*
 * Periodically re-checks the devices registered in the owner's aliveDevices map. A run that finds
 * devices and no check in progress copies them into pendingRemovals and turns on response
 * filtering. UPnPDiscovery.response then strikes out each device that answers the new search.
 * After a fixed wait, every device still pending gets an HTTP GET to its stored location, which
 * reports a departure on failure.
 */
package com.torletro.upnp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

final class AliveMonitorTask extends TimerTask
{
    final UPnPDiscovery owner;
    private int intervalMillis;

    AliveMonitorTask(UPnPDiscovery discovery)
    {
        owner = discovery;
        int seraplen = Integer.parseInt(discovery.aliveMultiplier);
        // The wait is fixed here as the search MX value plus two seconds, e.g. "3" gives 5000 ms;
        // a non-numeric value throws NumberFormatException.
        intervalMillis = (seraplen + 2) * 1000;
    }

    public void run()
    {
        // monitorRunning stays set while an earlier check is sleeping, so an overlapping run only
        // repeats the search.
        if (owner.monitorRunning)
        {
            owner.searchDevices(owner.aliveMultiplier);
        }
        else
        {
            Thread.yield();
            if (!owner.aliveDevices.isEmpty())
            {
                owner.monitorRunning = true;
                owner.pendingRemovals = ((HashMap)owner.aliveDevices.clone());
                owner.filterResponses = true;
                owner.searchDevices(owner.aliveMultiplier);
                try
                {
                    Thread.sleep(intervalMillis);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                owner.filterResponses = false;
                StringBuilder url = new StringBuilder();
                Iterator iter = owner.pendingRemovals.entrySet().iterator();
                while (iter.hasNext())
                {
                    url.setLength(0);
                    Map.Entry entry = (Map.Entry) iter.next();
                    url.append("{\"usn\":\"").append((String) entry.getKey()).append("\"}");
                    owner.checkAliveByHttpRequest((String) entry.getValue(), url.toString());
                    Thread.yield();
                }
                owner.monitorRunning = false;
            }
            else
            {
                owner.searchDevices(owner.aliveMultiplier);
            }
        }
    }
}
