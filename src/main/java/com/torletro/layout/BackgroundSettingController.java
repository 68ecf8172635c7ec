/*
 * Drives the background-selection settings page. activate attaches a back handler and posts a
 * runnable that checks the radio button matching the saved background id. It also gives each of
 * the eleven options a listener that saves its id and reloads the background, then records the id
 * in effect. deactivate compares the saved id with that recorded one and logs an analytics event
 * naming the new background, or reporting no change. The application preferences are the shared
 * state: listeners write them, and getBGDrawable and deactivate read them.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.RadioButton;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.FlurryLogger;
import com.torletro.wonton.ApplicationPreferences;

import java.util.HashMap;

public final class BackgroundSettingController extends BaseController {

    /**
     * This is the same host passed to the base constructor, kept here to post work with
     * runOnUiThread.
     */
    private HufHost hufHost = null;

    public BackgroundSettingController(HufHost hufHost) {
        super(hufHost, PageType.BackgroundSetting);
        this.hufHost = hufHost;
    }

    @Override
    public final int getBGDrawable() {
        // A background id of -1 means no custom background is chosen. It is also the result when
        // preferences are unavailable.
        int backgroundID = -1;
        ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (appPrefs != null)
            backgroundID = appPrefs.getBackgroundID();
        // Maps the wood choice to a real drawable. Because the result is never -1,
        // BaseController.loadBackground always shows the body background on this page, e.g. -1
        // becomes R.drawable.medialocation_bg.
        if (backgroundID == -1)
            backgroundID = R.drawable.medialocation_bg;
        return backgroundID;
    }

    @Override
    public final void activate() {
        // getRootView inflates through the layout manager and is not null-checked here, so
        // activate requires the layout manager to be present.
        View topBackButton = getRootView().findViewById(R.id.TopBackButton);
        topBackButton.setOnClickListener(new BackgroundSettingController$1(this));

        final ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (appPrefs != null) {
            final int backgroundID = appPrefs.getBackgroundID();
            // The id is read before the listeners below are attached. The runnable only sets the
            // checked state and does not write preferences itself.
            hufHost.runOnUiThread(new BackgroundSettingController$5(this, backgroundID));
        }

        // Each listener receives the same appPrefs, possibly null. In that case, the listeners
        // ignore checks and nothing is saved.
        RadioButton optionWoodRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionWood);
        optionWoodRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$6(this, appPrefs));

        RadioButton optionAquaArcsRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionAquaArcs);
        optionAquaArcsRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$7(this, appPrefs));

        RadioButton optionGoldenWheatRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionGoldenWheat);
        optionGoldenWheatRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$8(this, appPrefs));

        RadioButton optionMountainsInFogRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionMountainsInFog);
        optionMountainsInFogRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$9(this, appPrefs));

        RadioButton optionSilverAndGoldRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionSilverAndGold);
        optionSilverAndGoldRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$10(this, appPrefs));

        RadioButton optionTheLakeAtDownRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionTheLakeAtDown);
        optionTheLakeAtDownRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$11(this, appPrefs));

        RadioButton optionMorningDewRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionMorningDew);
        optionMorningDewRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$12(this, appPrefs));

        RadioButton optionAboveTheAtmosphereRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionAboveTheAtmosphere);
        optionAboveTheAtmosphereRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$13(this, appPrefs));

        RadioButton optionNightSkyRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionNightSky);
        optionNightSkyRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$2(this, appPrefs));

        RadioButton optionSunsetBeachRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionSunsetBeach);
        optionSunsetBeachRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$3(this, appPrefs));

        RadioButton optionFortressOfSolitudeRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionFortressOfSolitude);
        optionFortressOfSolitudeRadioButton.setOnCheckedChangeListener(new BackgroundSettingController$4(this, appPrefs));
        
        // Records the id shown when the page opened, so deactivate can tell whether the user
        // changed it. If preferences are unavailable, the field stays at its previous value, which
        // starts as -1.
        final ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (prefs != null)
        	initialBackgroundId = prefs.getBackgroundID();
    }

    @Override
    public final void deactivate() {
    	// Stays -1 without preferences. If initialBackgroundId is also -1, the event reports no
    	// change.
    	int backgroundId = -1;
        ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (appPrefs != null) {
        	backgroundId = appPrefs.getBackgroundID();
        }
        
        HashMap<String, String> param = new HashMap<String, String>();
        
        // Only the net result counts: switching away and back to the opening background logs "No
        // change new background".
        if (backgroundId == initialBackgroundId) {
        	param.put("isChangeBackground", "No change new background");
        }
        else {
        	// An id outside the known list keeps this empty, giving the label "Change new
        	// background : " with no name.
        	String background = "";
            if (backgroundId == -1)
            	background = "Wood";
            else if (backgroundId == R.drawable.bg_aqua_arcs)
            	background = "Aqua Arcs";
            else if (backgroundId == R.drawable.bg_golden_wheat)
            	background = "Golden Wheat";
            else if (backgroundId == R.drawable.bg_mountains_in_fog)
            	background = "Foggy Mountains";
            else if (backgroundId == R.drawable.bg_silver_and_gold)
            	background = "Silver and Gold";
            else if (backgroundId == R.drawable.bg_the_lake_at_down)
            	background = "Lake at Dawn";
            else if (backgroundId == R.drawable.bg_morning_dew)
            	background = "Morning Dew";
            else if (backgroundId == R.drawable.bg_above_the_atmosphere)
            	background = "Above the Atmosphere";
            else if (backgroundId == R.drawable.bg_night_sky)
            	background = "Night Sky";
            else if (backgroundId == R.drawable.bg_sunset_beach)
            	background = "Sunset Beach";
            else if (backgroundId == R.drawable.bg_fortress_of_solitude)
            	background = "Fortress of Solitude";
            // For example, opening on -1 and leaving on R.drawable.bg_night_sky logs "Change new
            // background : Night Sky".
            param.put("isChangeBackground", "Change new background : "+background);
        }
        
        // One event is logged per deactivate call, always under the "[Setting]Background" key with
        // a single isChangeBackground parameter.
        FlurryLogger.logEvent("[Setting]Background", param);
    }
    
    /**
     * Starts at -1 and is set only in activate, so a deactivate without a prior activate compares
     * against -1.
     */
    private int initialBackgroundId = -1;
}
