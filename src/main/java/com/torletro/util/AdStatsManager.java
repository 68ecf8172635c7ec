/*
 * Tracks ad counters for three slots (main, video and music), each counting requests, successes
 * and failures from two ad providers plus impressions. It saves them as KEY=value lines in a text
 * file and shows them in a table view. Callers share one instance from getInstance. load fills a
 * fresh counters object from the file at logFilePath, save rewrites that file from the current
 * counters, and recordEvent increments one counter and posts new values for its slot cell and its
 * total cell. The file path, show-log flag, table and handler are public fields that callers must
 * set. load, save and recordEvent are synchronized on the instance, while the cell changes run
 * later on the handler's thread.
 */
package com.torletro.util;

import android.os.Handler;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AdStatsManager
{
    public final String TAG = AdStatsManager.class.getSimpleName();
    public String title = "";
    public String externalCacheDir = "";
    public String logFilePath = "";
    /**
     * CRLF ends every saved line; readLine in load strips it, and the trim there removes any
     * leftover whitespace around keys and values.
     */
    private String lineSeparator = "\r\n";
    /**
     * Persisted as SHOW_LOG; load sets it only when the stored value is exactly "1".
     */
    public boolean showLog = false;
    /**
     * Replaced wholesale by load; save and recordEvent create one if it is still null, so they
     * work even when load never ran or returned early.
     */
    public AdCounters counts = null;
    /**
     * View searched by id for every cell update; while null, updateCell does nothing.
     */
    public TableLayout table = null;
    /**
     * Receives the posted cell updates, so the view changes run on whichever thread this handler
     * belongs to.
     */
    public Handler handler = null;

    private static AdStatsManager instance = null;

    /**
     * Lazily creates the shared instance on first call; synchronized so concurrent first calls
     * still yield a single object.
     */
    public static synchronized AdStatsManager getInstance()
    {
        if(instance == null)
            instance = new AdStatsManager();
        return instance;
    }

    /**
     * Reads the counter file at logFilePath into a new counters object, creating an empty file if
     * none exists.
     */
    public final synchronized void load()
    {
        // Without a path this returns before counts is replaced, so any counters already in memory
        // stay as they were.
        if(logFilePath == null || logFilePath.isEmpty())
            return;

        // A fresh object is made before reading, so keys missing from the file keep AdCounters'
        // initial values rather than earlier in-memory counts.
        counts = new AdCounters(this);
        File file = new File(logFilePath);
        // A missing file is created empty, and the freshly made counters are left unchanged; a
        // creation error is only printed.
        if(!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            FileReader reader = null;
            BufferedReader bReader = null;
            try
            {
                reader = new FileReader(file);
                bReader = new BufferedReader(reader);
                String line = null;
                // Each line holds a KEY=value pair
                while((line = bReader.readLine()) != null)
                {
                    // For example "MAIN_REQUEST=5" gives ["MAIN_REQUEST", "5"]. "KEY=" gives one
                    // part, because split drops trailing empty strings, so the line is skipped.
                    // "A=1=2" keeps "1" as the value.
                    String[] parts = line.split("=");
                    if(parts.length >= 2)
                    {
                        parts[1] = parts[1].trim();
                        // Unknown keys are ignored. If a key appears twice, the later line
                        // overwrites the earlier value.
                        switch (parts[0].trim())
                        {
                            case "SHOW_LOG":
                                showLog = parts[1].equals("1");
                                break;
                            case "MAIN_REQUEST":
                                // parseCount turns a non-numeric value into 0 instead of failing
                                // the whole load.
                                counts.mainRequest = parseCount(parts[1]);
                                break;
                            case "MAIN_FB_SUCCESS":
                                counts.mainFbSuccess = parseCount(parts[1]);
                                break;
                            case "MAIN_FB_FAIL":
                                counts.mainFbFail = parseCount(parts[1]);
                                break;
                            case "MAIN_ADMOB_SUCCESS":
                                counts.mainAdMobSuccess = parseCount(parts[1]);
                                break;
                            case "MAIN_ADMOB_FAIL":
                                counts.mainAdMobFail = parseCount(parts[1]);
                                break;
                            case "MAIN_FB_IMPRESSION":
                                counts.mainFbImpression = parseCount(parts[1]);
                                break;
                            case "VIDEO_REQUEST":
                                counts.videoRequest = parseCount(parts[1]);
                                break;
                            case "VIDEO_FB_SUCCESS":
                                counts.videoFbSuccess = parseCount(parts[1]);
                                break;
                            case "VIDEO_FB_FAIL":
                                counts.videoFbFail = parseCount(parts[1]);
                                break;
                            case "VIDEO_ADMOB_SUCCESS":
                                counts.videoAdMobSuccess = parseCount(parts[1]);
                                break;
                            case "VIDEO_ADMOB_FAIL":
                                counts.videoAdMobFail = parseCount(parts[1]);
                                break;
                            case "VIDEO_FB_IMPRESSION":
                                counts.videoFbImpression = parseCount(parts[1]);
                                break;
                            case "MUSIC_REQUEST":
                                counts.musicRequest = parseCount(parts[1]);
                                break;
                            case "MUSIC_FB_SUCCESS":
                                counts.musicFbSuccess = parseCount(parts[1]);
                                break;
                            case "MUSIC_FB_FAIL":
                                counts.musicFbFail = parseCount(parts[1]);
                                break;
                            case "MUSIC_ADMOB_SUCCESS":
                                counts.musicAdMobSuccess = parseCount(parts[1]);
                                break;
                            case "MUSIC_ADMOB_FAIL":
                                counts.musicAdMobFail = parseCount(parts[1]);
                                break;
                            case "MUSIC_FB_IMPRESSION":
                                counts.musicFbImpression = parseCount(parts[1]);
                                break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An error mid-file stops reading; counters already parsed keep their values and
                // the rest keep their initial ones.
                e.printStackTrace();
            }
            finally
            {
                // Both readers are closed, each in its own try, so a failure closing one does not
                // skip the other.
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if(bReader != null)
                {
                    try
                    {
                        bReader.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes the flag and all eighteen counters to logFilePath, one KEY=value line each, replacing
     * the file's previous contents.
     */
    public final synchronized void save()
    {
        if(counts == null)
            counts = new AdCounters(this);

        FileWriter writer = null;
        try
        {
            // FileWriter opened without the append flag truncates the file, so each save is a full
            // rewrite. The key names below must match the cases in load for values to survive a
            // round trip.
            writer = new FileWriter(new File(logFilePath));
            // The flag is stored as 1 or 0, which load reads back by comparing with "1".
            writer.append("SHOW_LOG=" + (showLog?1:0) + lineSeparator);
            writer.append("MAIN_REQUEST=" + counts.mainRequest + lineSeparator);
            writer.append("MAIN_FB_SUCCESS=" + counts.mainFbSuccess + lineSeparator);
            writer.append("MAIN_FB_FAIL=" + counts.mainFbFail + lineSeparator);
            writer.append("MAIN_ADMOB_SUCCESS=" + counts.mainAdMobSuccess + lineSeparator);
            writer.append("MAIN_ADMOB_FAIL=" + counts.mainAdMobFail + lineSeparator);
            writer.append("MAIN_FB_IMPRESSION=" + counts.mainFbImpression + lineSeparator);
            writer.append("VIDEO_REQUEST=" + counts.videoRequest + lineSeparator);
            writer.append("VIDEO_FB_SUCCESS=" + counts.videoFbSuccess + lineSeparator);
            writer.append("VIDEO_FB_FAIL=" + counts.videoFbFail + lineSeparator);
            writer.append("VIDEO_ADMOB_SUCCESS=" + counts.videoAdMobSuccess + lineSeparator);
            writer.append("VIDEO_ADMOB_FAIL=" + counts.videoAdMobFail + lineSeparator);
            writer.append("VIDEO_FB_IMPRESSION=" + counts.videoFbImpression + lineSeparator);
            writer.append("MUSIC_REQUEST=" + counts.musicRequest + lineSeparator);
            writer.append("MUSIC_FB_SUCCESS=" + counts.musicFbSuccess + lineSeparator);
            writer.append("MUSIC_FB_FAIL=" + counts.musicFbFail + lineSeparator);
            writer.append("MUSIC_ADMOB_SUCCESS=" + counts.musicAdMobSuccess + lineSeparator);
            writer.append("MUSIC_ADMOB_FAIL=" + counts.musicAdMobFail + lineSeparator);
            writer.append("MUSIC_FB_IMPRESSION=" + counts.musicFbImpression + lineSeparator);
        }
        catch (Exception e)
        {
            // Errors are printed and not rethrown, so callers get no sign that the save failed.
            e.printStackTrace();
        }
        finally
        {
            if(writer != null)
            {
                try
                {
                    writer.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Increments the counter chosen by slot and event, then posts new values for that slot's cell
     * and for the matching total cell.
     */
    public final synchronized void recordEvent(int target, int event)
    {
        if(counts == null)
            counts = new AdCounters(this);

        // A target or event matching no case changes nothing and posts no update.
        switch (target)
        {
            case AdSlot.MAIN:
                switch (event)
                {
                    case AdEvent.REQUEST:
                        counts.mainRequest++;
                        updateCell(R.id.rowMain1, R.id.cellMainRequestCount, counts.mainRequest);
                        // The request total is recomputed from all three slots. For example, main
                        // 3, video 2 and music 1 become main 4 after this increment, and the total
                        // cell shows 7.
                        updateCell(R.id.rowTotal1, R.id.cellTotalRequestCount, (counts.mainRequest + counts.videoRequest + counts.musicRequest));
                        break;
                    case AdEvent.FB_SUCCESS:
                        counts.mainFbSuccess++;
                        updateCell(R.id.rowMain2, R.id.cellMainFBSuccessCount, counts.mainFbSuccess);
                        // The success total combines both providers across all slots.
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.FB_FAIL:
                        counts.mainFbFail++;
                        updateCell(R.id.rowMain3, R.id.cellMainFBFailCount, counts.mainFbFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                    case AdEvent.FB_IMPRESSION:
                        counts.mainFbImpression++;
                        updateCell(R.id.rowMain6, R.id.cellMainFBImpression, counts.mainFbImpression);
                        // The impression total sums the three slots' impression counters. Only one
                        // provider has impression counters here.
                        updateCell(R.id.rowTotal4, R.id.cellTotalImpression, (counts.mainFbImpression + counts.videoFbImpression + counts.musicFbImpression));
                        break;
                    case AdEvent.ADMOB_SUCCESS:
                        counts.mainAdMobSuccess++;
                        updateCell(R.id.rowMain4, R.id.cellMainAdMobSuccessCount, counts.mainAdMobSuccess);
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.ADMOB_FAIL:
                        counts.mainAdMobFail++;
                        updateCell(R.id.rowMain5, R.id.cellMainAdMobFailCount, counts.mainAdMobFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                }
                // Without this break, control would fall through into the video slot's switch and
                // count the same event a second time.
                break;
            case AdSlot.VIDEO:
                switch (event)
                {
                    case AdEvent.REQUEST:
                        counts.videoRequest++;
                        updateCell(R.id.rowVideo1, R.id.cellVideoRequestCount, counts.videoRequest);
                        updateCell(R.id.rowTotal1, R.id.cellTotalRequestCount, (counts.mainRequest + counts.videoRequest + counts.musicRequest));
                        break;
                    case AdEvent.FB_SUCCESS:
                        counts.videoFbSuccess++;
                        updateCell(R.id.rowVideo2, R.id.cellVideoFBSuccessCount, counts.videoFbSuccess);
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.FB_FAIL:
                        counts.videoFbFail++;
                        updateCell(R.id.rowVideo3, R.id.cellVideoFBFailCount, counts.videoFbFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                    case AdEvent.FB_IMPRESSION:
                        counts.videoFbImpression++;
                        updateCell(R.id.rowVideo6, R.id.cellVideoFBImpression, counts.videoFbImpression);
                        updateCell(R.id.rowTotal4, R.id.cellTotalImpression, (counts.mainFbImpression + counts.videoFbImpression + counts.musicFbImpression));
                        break;
                    case AdEvent.ADMOB_SUCCESS:
                        counts.videoAdMobSuccess++;
                        updateCell(R.id.rowVideo4, R.id.cellVideoAdMobSuccessCount, counts.videoAdMobSuccess);
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.ADMOB_FAIL:
                        counts.videoAdMobFail++;
                        updateCell(R.id.rowVideo5, R.id.cellVideoAdMobFailCount, counts.videoAdMobFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                }
                break;
            case AdSlot.MUSIC:
                switch (event)
                {
                    case AdEvent.REQUEST:
                        counts.musicRequest++;
                        updateCell(R.id.rowMusic1, R.id.cellMusicRequestCount, counts.musicRequest);
                        updateCell(R.id.rowTotal1, R.id.cellTotalRequestCount, (counts.mainRequest + counts.videoRequest + counts.musicRequest));
                        break;
                    case AdEvent.FB_SUCCESS:
                        counts.musicFbSuccess++;
                        updateCell(R.id.rowMusic2, R.id.cellMusicFBSuccessCount, counts.musicFbSuccess);
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.FB_FAIL:
                        counts.musicFbFail++;
                        updateCell(R.id.rowMusic3, R.id.cellMusicFBFailCount, counts.musicFbFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                    case AdEvent.FB_IMPRESSION:
                        counts.musicFbImpression++;
                        updateCell(R.id.rowMusic6, R.id.cellMusicFBImpression, counts.musicFbImpression);
                        updateCell(R.id.rowTotal4, R.id.cellTotalImpression, (counts.mainFbImpression + counts.videoFbImpression + counts.musicFbImpression));
                        break;
                    case AdEvent.ADMOB_SUCCESS:
                        counts.musicAdMobSuccess++;
                        updateCell(R.id.rowMusic4, R.id.cellMusicAdMobSuccessCount, counts.musicAdMobSuccess);
                        updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, getTotalSuccessCount());
                        break;
                    case AdEvent.ADMOB_FAIL:
                        counts.musicAdMobFail++;
                        updateCell(R.id.rowMusic5, R.id.cellMusicAdMobFailCount, counts.musicAdMobFail);
                        updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, getTotalFailCount());
                        break;
                }
                break;
        }
    }

    /**
     * Posts a change that writes count into the cell viewId and shows or hides the row
     * visibilityViewId. It is not synchronized, but the value it shows is passed in by the caller.
     */
    public final void updateCell(final int visibilityViewId, final int viewId, final int count)
    {
        // Skips the update when no table is attached or no counters exist, so counting still works
        // without a visible table.
        if(table == null || counts == null)
            return;

        // count is captured when this is called, so the posted runnable shows that snapshot even
        // if the counter changes before it runs.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((TextView) table.findViewById(viewId)).setText(String.valueOf(count));
                // A row is shown only for nonzero counts. When a row is hidden with GONE it takes
                // no layout space, so all-zero rows collapse.
                if(count != 0)
                    table.findViewById(visibilityViewId).setVisibility(View.VISIBLE);
                else
                    table.findViewById(visibilityViewId).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Parses a stored value and returns 0 for anything Integer.parseInt rejects, such as "", "abc"
     * or an out-of-range number.
     */
    private static int parseCount(String strCount)
    {
        int count = 0;
        try
        {
            count = Integer.parseInt(strCount);
        }
        catch (Exception e)
        {}
        return count;
    }

    /**
     * Sums the six success counters across slots and providers. For example, success counts of 2,
     * 1, 0, 3, 0 and 4 give 10. counts must be non-null; recordEvent ensures this before calling.
     */
    public final int getTotalSuccessCount()
    {
        return counts.mainFbSuccess + counts.mainAdMobSuccess + counts.videoFbSuccess + counts.videoAdMobSuccess + counts.musicFbSuccess + counts.musicAdMobSuccess;
    }

    /**
     * Sums the six failure counters in the same way. For example, 1, 0, 2, 0, 0 and 1 give 4. The
     * same non-null precondition on counts applies.
     */
    public final int getTotalFailCount()
    {
        return counts.mainFbFail + counts.mainAdMobFail + counts.videoFbFail + counts.videoAdMobFail + counts.musicFbFail + counts.musicAdMobFail;
    }
}
