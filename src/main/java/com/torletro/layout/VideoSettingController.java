/*
 * Drives the video resume settings page. activate attaches a back handler, reads the stored resume
 * minimum duration, and posts a runnable that checks the matching option. It then attaches four
 * listeners, each writing its own duration the moment its option is checked. Changes are therefore
 * saved immediately, and deactivate does nothing. The background logic is the same as on the
 * background settings page.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.RadioButton;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.VideoPositionPreferences;

public final class VideoSettingController extends BaseController {

    private HufHost hufHost = null;

    public VideoSettingController(HufHost hufHost) {
        super(hufHost, PageType.VideoSetting);
        this.hufHost = hufHost;
    }

    @Override
    public final int getBGDrawable() {
        // Starts at -1, which also covers unavailable preferences. That -1 is then mapped to
        // R.drawable.medialocation_bg, so this page always shows a body background.
        int backgroundID = -1;
        ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (prefs != null)
            backgroundID = prefs.getBackgroundID();
        if (backgroundID == -1)
            backgroundID = R.drawable.medialocation_bg;
        return backgroundID;
    }

    @Override
    public final void activate() {
        View topBackButton = getRootView().findViewById(R.id.TopBackButton);
        topBackButton.setOnClickListener(new VideoSettingController$1(this));

        // Unlike the application preferences, this instance is used without a null check, and the
        // same object is shared by all four listeners.
        final VideoPositionPreferences videoPrefs = VideoPositionPreferences.getInstance(hufHost);
        long resumeVideoMinimumDuration = videoPrefs.getResumeVideoMinimumDuration();
        // The stored value is read once here. Later changes made through the listeners do not
        // re-run this selection.
        hufHost.runOnUiThread(new VideoSettingController$6(this, resumeVideoMinimumDuration));

        RadioButton noSaveResumeRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionNoSaveResume);
        noSaveResumeRadioButton.setOnCheckedChangeListener(new VideoSettingController$2(this, videoPrefs));

        RadioButton over5MinutesRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionOver5Minutes);
        over5MinutesRadioButton.setOnCheckedChangeListener(new VideoSettingController$3(this, videoPrefs));

        RadioButton over15MinutesRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionOver15Minutes);
        over15MinutesRadioButton.setOnCheckedChangeListener(new VideoSettingController$4(this, videoPrefs));

        RadioButton over30MinutesRadioButton = (RadioButton) getRootView().findViewById(R.id.OptionOver30Minutes);
        over30MinutesRadioButton.setOnCheckedChangeListener(new VideoSettingController$5(this, videoPrefs));
    }

    /**
     * No analytics and no saving happen here, because each option listener has already persisted
     * its choice.
     */
    @Override
    public final void deactivate() {
    }
}
