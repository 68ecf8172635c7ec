/*
 * Marks the radio button for a stored background id so the page opens with the saved choice
 * selected. The id is captured at construction, and run compares it against the drawable constants
 * one by one. The wood option stands for -1, the id that getBGDrawable maps to the default
 * drawable.
 */
package com.torletro.layout;

import android.widget.RadioButton;

import com.torletro.powerdvd.PDA111031_01.R;

/**
 * Runs later through the host's runOnUiThread, because it changes views. If it runs after activate
 * has attached the option listeners, checking a button also fires that button's listener, which
 * writes the same id back and reloads the background.
 */
final class BackgroundSettingController$5 implements Runnable {
	BackgroundSettingController$5(BackgroundSettingController controller, int param) {
		this.controller = controller;
		backgroundId = param;
	}

	/**
	 * Exactly one branch at most is taken. For example, a stored R.drawable.bg_night_sky checks
	 * OptionNightSky. An id matching none of the eleven cases checks no button, leaving the group
	 * with no selection.
	 */
	public final void run() {
		if (backgroundId == -1) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionWood);
            // The view lookup can return null if the inflated layout has no such option, so the
            // call is skipped instead of throwing.
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_aqua_arcs) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionAquaArcs);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_golden_wheat) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionGoldenWheat);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_mountains_in_fog) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionMountainsInFog);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_silver_and_gold) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionSilverAndGold);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_the_lake_at_down) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionTheLakeAtDown);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_morning_dew) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionMorningDew);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_above_the_atmosphere) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionAboveTheAtmosphere);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_night_sky) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionNightSky);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_sunset_beach) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionSunsetBeach);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
		else if (backgroundId == R.drawable.bg_fortress_of_solitude) {
			RadioButton radioButton = (RadioButton) controller.getRootView().findViewById(R.id.OptionFortressOfSolitude);
            if (radioButton != null)
                radioButton.setChecked(true);
		}
	}

	final BackgroundSettingController controller;
	/**
	 * Either -1 for the wood option or one of the ten drawable ids tested in run.
	 */
	final int backgroundId;
}
