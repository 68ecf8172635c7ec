/*
 * Keeps app-wide settings, mostly ad, promotion and format tuning, in the private preferences file
 * APPLICATION_PREFERENCE, reached through one shared instance. Most string setters parse their
 * input to an int and skip null or empty input, so a value that is not given leaves the earlier
 * setting in place. Getters fall back to fixed defaults when a key was never written, and most of
 * them log the value they read before returning it. Every write goes through the BasePreferences
 * helpers, which apply each key on its own. The constructor writes three keys from app resources,
 * so those keys hold the resource values again each time the singleton is first built in a
 * process.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;

import java.util.Calendar;
import java.util.HashMap;

public class ApplicationPreferences extends BasePreferences {
	public static final String KEY_APP_LAST_BROWSE_DATE = "APP_LAST_BROWSE_DATE";
	public static final String KEY_BACKGROUND_VERSION = "BACKGROUND_VERSION";
	public static final String KEY_BACKGROUND_ID = "BACKGROUND_ID";
	public static final String KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID = "VIDEO_PLAYBACK_INTERSTITIAL_AD_ID";
    private final static String TAG = ApplicationPreferences.class.getSimpleName();
	/**
	 * Holds the single instance once getInstance has built it.
	 */
	private static ApplicationPreferences        instance             = null;
	public final static String KEY_CL_DB_MIN_VERSION = "CL_DB_MIN_VER";//Minimum DB Version
    public static final String KEY_IS_SKIP_FB_AD = "IS_SKIP_FB_AD";
    public static final String KEY_IS_NEW_AD_RULE = "IS_NEW_AD_RULE";
	public static final String KEY_IS_REQUEST_AD_AFTER_PRESS = "IS_REQUEST_AD_AFTER_PRESS";
	public static final String KEY_IS_AD_IMAGE_FULL = "IS_AD_IMAGE_FULL";
	public static final String KEY_REMINDER_VERSION_CODE = "REMINDER_VERSION_CODE";
	public static final String KEY_IS_SHOW_NEW_TAG = "IS_SHOW_NEW_TAG";

	/**
	 * Maps a tutorial page name to the key of its stored flag; only these two names are
	 * recognised, and any other name is looked up as null.
	 */
	private static java.util.HashMap tutorialKeys = new HashMap();
	static {
        tutorialKeys.put("Browse_Tutorial", "TUTORIAL_PAGE_IS_TOTURED");
        tutorialKeys.put("Video_Gesture_Tutorial", "TUTORIAL_VIDEO_GESTURE_PAGE_IS_TOTURED");
	}

	private ApplicationPreferences(Context context) {
		super(context, "APPLICATION_PREFERENCE");
		// These writes run on every construction, so a variation stored by setAdVariation in an
		// earlier process is replaced by the resource value once the singleton is first built
		// again.
		this.putBoolean("IAP_AD_CLOSE", App.getResBoolean(R.integer.CONFIG_ENABLE_IAP_AD_CLOSE));
		this.putString("IAP_ID", App.getResString(R.string.CONFIG_IAP_ID));
        this.putString("CONFIG_AD_VARIATION_SET", App.getResString(R.string.CONFIG_AD_VARIATION_SET));
	}

	/**
	 * Synchronized so that concurrent first calls still build one instance; only the first
	 * caller's context is used, and later context arguments are ignored.
	 */
	public static synchronized ApplicationPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new ApplicationPreferences(context);
		}
		return instance;
	}

	/**
	 * Reads with the false default, so a page counts as not shown until setTutorialPageIsShown
	 * stores true for it.
	 */
	public boolean isTutorialPageShown(String keyTutorialPage) {
		return getBoolean((String) tutorialKeys.get(keyTutorialPage));
	}
	public void setTutorialPageIsShown(String keyTutorialPage, boolean isShow) {
		putBoolean((String) tutorialKeys.get(keyTutorialPage), isShow);
	}
    /**
     * Uses the same key that isAdMobIsShown reads.
     */
    public void setAdMobIsShown(boolean isShow) {
        Log.i(TAG, "iaplog setAdMobIsShown: " + isShow);

        putBoolean("ADMOB_IS_SHOWN", isShow);
    }
    /**
     * A missing key reads as true, so the ad counts as shown until false is stored.
     */
    public boolean isAdMobIsShown() {
        Log.i(TAG, "iaplog isAdMobIsShown: " + getBooleanWithDefault("ADMOB_IS_SHOWN", true));

        return getBooleanWithDefault("ADMOB_IS_SHOWN", true);
    }

	/**
	 * The resource flag is only the default; once setEnableDTSIAP has stored a value, that value
	 * wins.
	 */
	public boolean isEnableDTSIAP() {
		boolean ret = App.getResBoolean(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE);
		return getBooleanWithDefault("ENABLE_DTS_IAP", ret);
	}
    public void setEnableDTSIAP(boolean isShow) {
        putBoolean("ENABLE_DTS_IAP", isShow);
    }

    /**
     * Falls back to "-1" through getString if the key is absent, although the constructor writes
     * it when the instance is built.
     */
    public String getIAPID() {
        return getString("IAP_ID");
    }

    public boolean isIAPAdClose() {
        return getBooleanWithDefault("IAP_AD_CLOSE", false);
    }

    /**
     * A null argument is ignored and keeps the stored variation, while an empty string is stored
     * as given.
     */
    public void setAdVariation(String isAdVaraition) {
        if (isAdVaraition != null) {
            putString("CONFIG_AD_VARIATION_SET", isAdVaraition);
        }
    }

    //get Ad Variation
    public String getAdVariation() {
        Log.i(TAG, "getADVariation: " + getString("CONFIG_AD_VARIATION_SET"));

        return getString("CONFIG_AD_VARIATION_SET");
    }

    //set interstitial trigger requirement: duration and number of files
    public void setAdTriggerRequirement(String period, String files) {
        // Both strings must be non-empty or nothing is stored. Integer.parseInt throws
        // NumberFormatException on non-numeric text, and since each putInt applies by itself, a
        // valid period followed by an invalid files value leaves the new period stored. Example:
        // ("10", "5") stores 10 and 5; ("10", "") stores nothing.
        if (period != null && !period.isEmpty() && files != null && !files.isEmpty()) {
            putInt("INTERSTITIAL_TRIGGER_DURATION", Integer.parseInt(period));
            putInt("INTERSTITIAL_TRIGGER_FILES", Integer.parseInt(files));
        }
    }

    //get time of interstitial trigger requirement
    public int getTriggerAdDuration() {
        // Returns 3 until setAdTriggerRequirement has stored a duration.
        Log.i(TAG, "getTriggerAdDuration: " + getIntWithDefault("INTERSTITIAL_TRIGGER_DURATION", 3));

        return getIntWithDefault("INTERSTITIAL_TRIGGER_DURATION", 3);
    }

    //get files of interstitial trigger requirement
    public int getTriggerAdFiles() {
        // Returns 5 until setAdTriggerRequirement has stored a file count.
        Log.i(TAG, "getTriggerAdFiles: " + getIntWithDefault("INTERSTITIAL_TRIGGER_FILES", 5));

        return getIntWithDefault("INTERSTITIAL_TRIGGER_FILES", 5);
    }

    //set period of querying NativeAd
    public void setNativeAdPeriod(String period) {
        // Same parsing rule as the trigger setter: null or empty is skipped, and non-numeric text
        // throws.
        if (period != null && !period.isEmpty()) {
            putInt("QUERY_NATIVE_AD_PERIOD", Integer.parseInt(period));
        }
    }

    //Control first MusicNativeAd shown position
    //default=0
    public void setNativeAdMusicPos(String pos) {
        // A stored value replaces the default of 0 that getNativeAdMusicPos returns.
        if (pos != null && !pos.isEmpty()) {
            putInt("MUSIC_NATIVE_AD_POSITION", Integer.parseInt(pos));
        }
    }

    //Control first VideoNativeAd shown position
    //default=0
    public void setNativeAdVideoPos(String pos) {
        // A stored value replaces the default of 0 that getNativeAdVideoPos returns.
        if (pos != null && !pos.isEmpty()) {
            putInt("VIDEO_NATIVE_AD_POSITION", Integer.parseInt(pos));
        }
    }

    //get requesting period of NativeAd
    public int getNativeAdPeriod() {
        // Returns 30 until setNativeAdPeriod has stored a value.
        Log.i(TAG, "getNativeAdPeriod: " + getIntWithDefault("QUERY_NATIVE_AD_PERIOD", 30));

        return getIntWithDefault("QUERY_NATIVE_AD_PERIOD", 30);
    }

    //get first MusicNativeAd shown position
    public int getNativeAdMusicPos() {
        Log.i(TAG, "getNativeAdMusicPos: " + getIntWithDefault("MUSIC_NATIVE_AD_POSITION", 0));

        return getIntWithDefault("MUSIC_NATIVE_AD_POSITION", 0);
    }

    //get first VideoNativeAd shown position
    public int getNativeAdVideoPos() {
        Log.i(TAG, "getNativeAdVideoPos: " + getIntWithDefault("VIDEO_NATIVE_AD_POSITION", 0));

        return getIntWithDefault("VIDEO_NATIVE_AD_POSITION", 0);
    }

    //set Ad Id of designated provider and placement
    public void setNativeAdId(String ID, AdProvider provider, int type) {
        // A null or empty ID is ignored. Each of the four formats has one key per provider, eight
        // keys in all, and an unknown format or a provider other than the two named writes
        // nothing.
        if (ID != null && !ID.isEmpty()) {
            switch (type) {
                case AdFormat.MAIN:
                    if (provider == AdProvider.Facebook) {
                        putString("MAIN_FB_NATIVE_AD_ID", ID);
                    } else if (provider == AdProvider.Google) {
                        putString("MAIN_ADMOB_NATIVE_AD_ID", ID);
                    }
                    break;
                case AdFormat.VIDEO_BROWSE:
                    if (provider == AdProvider.Facebook) {
                        putString("VIDEO_BROWSE_FB_NATIVE_AD_ID", ID);
                    } else if (provider == AdProvider.Google) {
                        putString("VIDEO_BROWSE_ADMOB_NATIVE_AD_ID", ID);
                    }
                    break;
                case AdFormat.MUSIC_BROWSE:
                    if (provider == AdProvider.Facebook) {
                        putString("MUSIC_BROWSE_FB_NATIVE_AD_ID", ID);
                    } else if (provider == AdProvider.Google) {
                        putString("MUSIC_BROWSE_ADMOB_NATIVE_AD_ID", ID);
                    }
                    break;
                case AdFormat.VIDEO_PLAYBACK:
                    if (provider == AdProvider.Facebook) {
                        putString("VIDEO_PLAYBACK_FB_NATIVE_AD_ID", ID);
                    } else if (provider == AdProvider.Google) {
                        putString("VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID", ID);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //get Ad Id of designated provider and format
    public String getNativeAdId(AdProvider provider, int type) {
        // Stays null when the format matches no case or the provider is neither of the two
        // checked.
        String ID = null;
        switch (type) {
            // MAIN and VIDEO_PLAYBACK share the same fixed default strings but keep separate
            // stored keys, so setting one does not change what the other returns.
            case AdFormat.MAIN:
                if (provider == AdProvider.Facebook) {
                    ID = getStringWithDefault("MAIN_FB_NATIVE_AD_ID", "FACEBOOK_PLACEMENT_ID_1");
                } else if (provider == AdProvider.Google) {
                    ID = getStringWithDefault("MAIN_ADMOB_NATIVE_AD_ID", "ADMOB_AD_UNIT_ID_1");
                }
                break;
            case AdFormat.VIDEO_BROWSE:
                if (provider == AdProvider.Facebook) {
                    ID = getStringWithDefault("VIDEO_BROWSE_FB_NATIVE_AD_ID", "FACEBOOK_PLACEMENT_ID_2");
                } else if (provider == AdProvider.Google) {
                    ID = getStringWithDefault("VIDEO_BROWSE_ADMOB_NATIVE_AD_ID", "ADMOB_AD_UNIT_ID_2");
                }
                break;
            case AdFormat.MUSIC_BROWSE:
                if (provider == AdProvider.Facebook) {
                    ID = getStringWithDefault("MUSIC_BROWSE_FB_NATIVE_AD_ID", "FACEBOOK_PLACEMENT_ID_3");
                } else if (provider == AdProvider.Google) {
                    ID = getStringWithDefault("MUSIC_BROWSE_ADMOB_NATIVE_AD_ID", "ADMOB_AD_UNIT_ID_3");
                }
                break;
            case AdFormat.VIDEO_PLAYBACK:
                if (provider == AdProvider.Facebook) {
                    ID = getStringWithDefault("VIDEO_PLAYBACK_FB_NATIVE_AD_ID", "FACEBOOK_PLACEMENT_ID_1");
                } else if (provider == AdProvider.Google) {
                    ID = getStringWithDefault("VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID", "ADMOB_AD_UNIT_ID_1");
                }
                break;
            default:
                break;
        }
        // provider.toString() is called here for every format, so provider must be non-null even
        // when the format is unknown, or a NullPointerException is thrown before returning.
        Log.i(TAG, "getNativeAdId type : " + provider.toString() + " id: " + ID);

        return ID;
    }

    //used to set Type of NativeAd
    public void setNativeAdsType(String type) {
        if (type != null && !type.isEmpty()) {
            putString("NATIVE_AD_TYPE", type);
        }
    }

    //get NativeAdsType
    public String getNativeAdsType() {
        Log.i(TAG, "getAdsType: " + getStringWithDefault("NATIVE_AD_TYPE", "Facebook"));

        // The default matches the name of the AdProvider.Facebook constant.
        return getStringWithDefault("NATIVE_AD_TYPE", "Facebook");
    }

    //set PHD app has been installed
    public void setIsPHDAppInstall(boolean bInstall) {
        // putBoolean2 stores exactly as putBoolean does.
        putBoolean2("IS_PHD_APP_INSTALLED", bInstall);
    }

    //check if PHD has been installed
    public boolean getIsPHDAppInstall() {
        Log.i(TAG, "IsPHDAppInstall: " + getBoolean("IS_PHD_APP_INSTALLED"));

        // Reads false until setIsPHDAppInstall has stored true.
        return getBoolean("IS_PHD_APP_INSTALLED");
    }

    //set PDR app has been installed
    public void setIsPDRAppInstall(boolean bInstall) {
        putBoolean2("IS_PDR_APP_INSTALLED", bInstall);
    }

    //check if PDR has been installed
    public boolean getIsPDRAppInstall() {
        Log.i(TAG, "IsPDRAppInstall: " + getBoolean("IS_PDR_APP_INSTALLED"));

        // Reads false until setIsPDRAppInstall has stored true.
        return getBoolean("IS_PDR_APP_INSTALLED");
    }

    //Times of showing PHD promote ad
    public void setTimesPromotePHD(String times) {
        // Null or empty input is skipped; non-numeric text throws NumberFormatException from
        // parseInt.
        if (times != null && !times.isEmpty()) {
            putInt("NUMBER_OF_PROMOTE_PHD", Integer.parseInt(times));
        }
    }

    //get times that PHD promote ad will be shown
    public int getTimesPromotePHD() {
        Log.i(TAG, "getTimesPromotePHD: " + getIntWithDefault("NUMBER_OF_PROMOTE_PHD", 3));

        // Returns 3 until a count has been stored.
        return getIntWithDefault("NUMBER_OF_PROMOTE_PHD", 3);
    }

    //Times of showing PDR promote ad
    public void setTimesPromotePDR(String times) {
        // Same parsing rule as setTimesPromotePHD.
        if (times != null && !times.isEmpty()) {
            putInt("NUMBER_OF_PROMOTE_PDR", Integer.parseInt(times));
        }
    }

    //get times that PDR promote ad will be shown
    public int getTimesPromotePDR() {
        Log.i(TAG, "getTimesPromotePDR: " + getIntWithDefault("NUMBER_OF_PROMOTE_PDR", 3));

        // Returns 3 until a count has been stored.
        return getIntWithDefault("NUMBER_OF_PROMOTE_PDR", 3);
    }

    //Show promote ad every n loops
    public void setTimesPromoteIteration(String times) {
        // Same parsing rule as the other promote-count setters.
        if (times != null && !times.isEmpty()) {
            putInt("NUMBER_OF_PROMOTE_ITERATION", Integer.parseInt(times));
        }
    }

    //get Show promote ad times every n loops
    public int getTimesPromoteIteration() {
        Log.i(TAG, "getTimesPromoteIteration: " + getIntWithDefault("NUMBER_OF_PROMOTE_ITERATION", 5));

        // Returns 5 until a value has been stored.
        return getIntWithDefault("NUMBER_OF_PROMOTE_ITERATION", 5);
    }

    //Times of showing Cross promote ad
    public void setShowCrossPromoteTimes(int times) {
        // Takes an int directly, so there is no parsing or empty check here, unlike the promote
        // setters above.
        putInt("NUMBER_OF_SHOW_CROSS_PROMOTE", times);
    }

    //get times that Cross promote ad will be shown
    public int getShowCrossPromoteTimes() {
        Log.i(TAG, "getTimesCrossPromote: " + getIntWithDefault("NUMBER_OF_SHOW_CROSS_PROMOTE", 1));

        // Returns 1 until setShowCrossPromoteTimes has stored a value.
        return getIntWithDefault("NUMBER_OF_SHOW_CROSS_PROMOTE", 1);
    }

    //Show cross promote ad every n loops
    public void setShowCrossPromoteIteration(int iteration) {
        putInt("NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION", iteration);
    }

    //get times of show cross promote ad every n loops
    public int getShowCrossPromoteIteration() {
        Log.i(TAG, "getTimesCrossPromote: " + getIntWithDefault("NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION", 0));

        // Returns 0 until setShowCrossPromoteIteration has stored a value.
        return getIntWithDefault("NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION", 0);
    }

    //Set if cross promote ad shown should be calculated
    public void setCanAddCrossPromoteCount(boolean isAdd) {
        putBoolean2("CAN_ADD_SHOW_CROSS_PROMOTE_COUNT", isAdd);
    }

    //Get if cross promote ad shown should be calculated
    public boolean getCanAddCrossPromoteCount() {
        Log.i(TAG, "getIsAddCrossPromoteCount: " + getBoolean("CAN_ADD_SHOW_CROSS_PROMOTE_COUNT"));

        // Reads false until true has been stored.
        return getBoolean("CAN_ADD_SHOW_CROSS_PROMOTE_COUNT");
    }

    //IsSupportExtraFormat
    public void setIsSupportExtraFormat(boolean isSupport) {
        putBoolean2("IS_SUPPORT_EXTRA_FORMAT", isSupport);
    }

    public boolean getIsSupportExtraFormat() {
        Log.i(TAG, "getIsSupportExtraFormat: " + getBoolean("IS_SUPPORT_EXTRA_FORMAT"));

        // Reads false until setIsSupportExtraFormat has stored true.
        return getBoolean("IS_SUPPORT_EXTRA_FORMAT");
    }

    //ExtraFormat of music
    public void setMusicExtraFormat(String format) {
        // Null is skipped, while an empty string is stored and then returned as empty.
        if (format != null) {
            putString("MUSIC_EXTRA_FORMAT", format);
        }
    }

    //Get extra music format
    public String getMusicExtraFormat() {
        // The log line reads through getString, whose default is "-1", while the return uses "",
        // so an unset key logs -1 but returns an empty string.
        Log.i(TAG, "getMusicExtraFormat: " + getString("MUSIC_EXTRA_FORMAT"));

        return getStringWithDefault("MUSIC_EXTRA_FORMAT", "");
    }

    //ExtraFormat of video
    public void setVideoExtraFormat(String format) {
        if (format != null) {
            putString("VIDEO_EXTRA_FORMAT", format);
        }
    }

    //Get extra video format
    public String getVideoExtraFormat() {
        Log.i(TAG, "getVideoExtraFormat: " + getString("VIDEO_EXTRA_FORMAT"));

        // As with the music format, an unset key logs -1 but returns "".
        return getStringWithDefault("VIDEO_EXTRA_FORMAT", "");
    }

    public void setCLDBMinVersion(String version) {
        // Null or empty input stores 0; any other string is converted by MediaUtils.versionToInt
        // before it is stored.
        putInt(KEY_CL_DB_MIN_VERSION, version == null || version.length() <= 0 ? 0 : MediaUtils.versionToInt(version));
    }

    public int getCLDBMinVersion() {
        // Returns 0 both when the key was never set and when it was set from an empty version.
        return getIntWithDefault(KEY_CL_DB_MIN_VERSION, 0);
    }

    public void setIsSkipFbAd(boolean isSkip) {
        putBoolean2(KEY_IS_SKIP_FB_AD, isSkip);
    }

    public boolean getIsSkipFbAd() {
        Log.i(TAG, "getIsSkipFbAd: " + getBoolean(KEY_IS_SKIP_FB_AD));

        // Reads false until setIsSkipFbAd has stored true.
        return getBoolean(KEY_IS_SKIP_FB_AD);
    }

    public void setIsNewAdRule(boolean isNew) {
        putBoolean2(KEY_IS_NEW_AD_RULE, isNew);
    }

    public boolean getIsNewAdRule() {
        Log.i(TAG, "getIsNewAdRule: " + getBoolean(KEY_IS_NEW_AD_RULE));

        // Reads false until setIsNewAdRule has stored true.
        return getBoolean(KEY_IS_NEW_AD_RULE);
    }

	public void setIsRequestAdAfterPress(boolean isRequest) {
		putBoolean2(KEY_IS_REQUEST_AD_AFTER_PRESS, isRequest);
	}

	public boolean getIsRequestAdAfterPress() {
		Log.i(TAG, "getIsRequestAdAfterPress: " + getBoolean(KEY_IS_REQUEST_AD_AFTER_PRESS));
		// Reads false until true has been stored.
		return getBoolean(KEY_IS_REQUEST_AD_AFTER_PRESS);
	}

	public void setIsAdImageFull(boolean isFull) {
		putBoolean2(KEY_IS_AD_IMAGE_FULL, isFull);
	}

	public boolean getIsAdImageFull() {
		Log.i(TAG, "setIsAdImageFull: " + getBoolean(KEY_IS_AD_IMAGE_FULL));

		// Reads false until setIsAdImageFull has stored true.
		return getBoolean(KEY_IS_AD_IMAGE_FULL);
	}

	public void setReminderVersionCode(int version) {
		putInt(KEY_REMINDER_VERSION_CODE, version);
	}

	public int getReminderVersionCode() {
		Log.i(TAG, "getReminderVersionCode: " + getIntWithDefault(KEY_REMINDER_VERSION_CODE, 0));

		// Returns 0 until setReminderVersionCode has stored a value.
		return getIntWithDefault(KEY_REMINDER_VERSION_CODE, 0);
	}

    public void setVideoEndAdType(String type) {
        // Null is skipped, so the earlier type stays; getVideoEndAdType returns "" until a type is
        // stored.
        if (type != null) {
            putString("AD_TYPE_VIDEO_END", type);
        }
    }

    public String getVideoEndAdType() {
        Log.i(TAG, "getVideoEndAdType: " + getString("AD_TYPE_VIDEO_END"));

        return getStringWithDefault("AD_TYPE_VIDEO_END", "");
    }

	public void setBackgroundID(int id) {
		putInt(KEY_BACKGROUND_ID, id);
	}

	public int getBackgroundID() {
		Log.i(TAG, "getBackgroundID: " + getIntWithDefault(KEY_BACKGROUND_ID, -1));

		// Returns -1 until setBackgroundID has stored an ID.
		return getIntWithDefault(KEY_BACKGROUND_ID, -1);
	}

	public void setBackgroundVersion(int version) {
		putInt(KEY_BACKGROUND_VERSION, version);
	}

	public int getBackgroundVersion() {
		Log.i(TAG, "getBackgroundVersion: " + getIntWithDefault(KEY_BACKGROUND_VERSION, 0));

		// Returns 0 until setBackgroundVersion has stored a value.
		return getIntWithDefault(KEY_BACKGROUND_VERSION, 0);
	}

	public void setPlaybackInterstitailID(String ID) {
		// Null is skipped, while an empty string is stored as given.
		if (ID != null) {
			putString(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID, ID);
		}
	}

	public String gePlaybackInterstitailID() {
		Log.i(TAG, "getBackgroundVersion: " + getStringWithDefault(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID, ""));

		// When no ID is stored, the return falls back to the fixed default string, while the log
		// line reads with "" and prints an empty value.
		return getStringWithDefault(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID, "ADMOB_AD_UNIT_ID_4");
	}

	public void setLastBrowseTime(Long time) {
        // A null time is ignored and the stored value is kept.
        if (time !=null) {
            putLong(KEY_APP_LAST_BROWSE_DATE, time);
        }
	}

	public Long getLastBrowseTime() {
		// A missing key and a stored 0 both count as unset. The seed is the current time in whole
		// seconds, taken one second back: 5,500 ms gives (5,500 - 1,000) / 1,000 = 4.
		if (!preferences.contains(KEY_APP_LAST_BROWSE_DATE) || getLongWithDefault(KEY_APP_LAST_BROWSE_DATE, 0) == 0) {
			//Set current time if none is stored yet
			Long new_time = (Calendar.getInstance().getTimeInMillis() - 1000) / 1000;
			// Storing the seed means later calls return the same value instead of a new current
			// time.
			setLastBrowseTime(new_time);
		}
		Log.i(TAG, "getLastBrowseTime: " + getLongWithDefault(KEY_APP_LAST_BROWSE_DATE, 0));

		return getLongWithDefault(KEY_APP_LAST_BROWSE_DATE, 0);
	}

    public boolean isShowDebugView() {
        // Returns false until setShowDebugView has stored true.
        return getBooleanWithDefault("SHOW_DEBUG_VIEW", false);
    }

    public void setShowDebugView(boolean isShowDebug) {
        putBoolean("SHOW_DEBUG_VIEW", isShowDebug);
    }

    public void setIsShowNewTag(boolean isShow) {
        putBoolean2(KEY_IS_SHOW_NEW_TAG, isShow);
    }

    public boolean getIsShowNewTag() {
        // Reads false until setIsShowNewTag has stored true.
        return getBoolean(KEY_IS_SHOW_NEW_TAG);
    }

    public boolean isEnableLogCache() {
        // Returns false until setEnableLogCache has stored true.
        return getBooleanWithDefault("ENABLE_LOG_CACHE", false);
    }

    public void setEnableLogCache(boolean isEnable) {
        putBoolean("ENABLE_LOG_CACHE", isEnable);
    }
}
