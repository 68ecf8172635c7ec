/*
 * Timer task that, after a delay, closes out one download mode. It acts only when the service's
 * check for the mode, which reads the mode's progress isFinished flag, is true. It then sends a
 * last status report, resets the mode's progress counters and empties the mode's request map. For
 * MANUAL it finally asks the service to resume AUTO.
 */
package com.torletro.spark.download;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

final class DelayedCleanupTask extends TimerTask
{
    final DownloadService service;
    final DownloadMode mode;

    DelayedCleanupTask(DownloadService service, DownloadMode mode)
    {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (service.hasActiveDownloads(mode)) {
            // Report the final state, then reset the counters and the queue
            service.reportStatistics(mode, null);
            DownloadProgress status = service.getStatus(mode);
            if (status != null) {
                status.reset();
            }

            ConcurrentHashMap<String, DownloadTask2> requestMap = service.getRequestMap(mode);
            // Clearing under the map's monitor uses the same lock that enqueue, retry and
            // removeRequest take, so none of their writes interleave with the clear.
            synchronized (requestMap) {
                requestMap.clear();
            }

            if (DownloadMode.MANUAL == mode) {
                // Try resume Auto mode, because Manual is complete
                service.resumeDownloads(DownloadMode.AUTO);
            }
        }
    }

}
