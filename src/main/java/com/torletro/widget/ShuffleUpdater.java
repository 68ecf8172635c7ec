/*
 * Applies a shuffle on/off value to the panel's shuffle button and records it in toggleStates so a
 * later bindView restores it; does nothing while no view is bound.
 */
package com.torletro.widget;

import android.widget.ImageButton;

import com.torletro.powerdvd.PDA111031_01.R;

public final class ShuffleUpdater implements Runnable
{
	final MusicControlPanel panel;
	final boolean shuffleOn;
	
	public ShuffleUpdater(MusicControlPanel panel, boolean shuffleOn)
	{
		this.panel = panel;
		this.shuffleOn = shuffleOn;
	}
	
	@Override
	public final void run()
	{
		if(panel.rootView == null)
			return;
		
		//
		// Reflect UI
		//
		ImageButton btn = (ImageButton)panel.rootView.findViewById(R.id.btnMusicShuffle);
		if(btn != null) 
		{
			btn.setSelected(shuffleOn);
			panel.toggleStates.put(R.id.btnMusicShuffle, shuffleOn);
		}
	}
}
