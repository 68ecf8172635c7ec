/*
 * Applies a repeat on/off value and mode to the panel's repeat button and records both so a later
 * bindView restores them; nothing happens while no view is bound or the button is missing.
 */
package com.torletro.widget;

import android.widget.ImageButton;

import com.torletro.powerdvd.PDA111031_01.R;

public final class RepeatUpdater implements Runnable
{
	final MusicControlPanel panel;
	final boolean enabled;
	final int repeatMode;
	
	public RepeatUpdater(MusicControlPanel panel, int repeatMode, boolean enabled)
	{
		this.panel = panel;
		this.repeatMode = repeatMode;
		this.enabled = enabled;
	}
	
	@Override
	public final void run()
	{
		if(panel.rootView == null)
			return;
		
		ImageButton btn = (ImageButton)panel.rootView.findViewById(R.id.btnMusicRepeat);
		if(btn != null) 
		{
			panel.repeatMode = repeatMode;
			if(enabled)
			{
				// Modes 1 and 2 choose their icons; another mode keeps the current image while
				// still marking the button selected.
				switch(repeatMode)
				{
				case 1:
					btn.setImageResource(R.drawable.player_btn_repeat_one_p);
					break;
				case 2:
					btn.setImageResource(R.drawable.player_btn_repeat_p);
					break;
				}
			}
			else
				btn.setImageResource(R.drawable.player_btn_repeat);
			btn.setSelected(enabled);
			panel.toggleStates.put(R.id.btnMusicRepeat, enabled);
		}
	}
}
