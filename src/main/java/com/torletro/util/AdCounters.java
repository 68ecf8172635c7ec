package com.torletro.util;

/**
 * The ad statistics counters of an AdStatsManager: requests, successes, failures and impressions
 * for the main, video and music slots. All start at 0.
 */
public final class AdCounters
{
    final AdStatsManager owner;

    /**
     * One request, two success, two fail and one impression counter per slot, matching the AdEvent
     * rows for MAIN, VIDEO and MUSIC.
     */
    public int mainRequest;
    public int mainFbSuccess;
    public int mainFbFail;
    public int mainAdMobSuccess;
    public int mainAdMobFail;
    public int mainFbImpression;
    public int videoRequest;
    public int videoFbSuccess;
    public int videoFbFail;
    public int videoAdMobSuccess;
    public int videoAdMobFail;
    public int videoFbImpression;
    public int musicRequest;
    public int musicFbSuccess;
    public int musicFbFail;
    public int musicAdMobSuccess;
    public int musicAdMobFail;
    public int musicFbImpression;

    /**
     * Package-private, so only com.torletro.util code creates counters.
     */
    AdCounters(AdStatsManager owner)
    {
        this.owner = owner;
    }
}
