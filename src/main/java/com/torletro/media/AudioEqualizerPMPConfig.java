/*
 * Static store of the last preamp and band gains; equalizers write here on change and read it in
 * init. setBands merges into the map rather than replacing it.
 */
package com.torletro.media;

import java.util.HashMap;
import java.util.Map;

public final class AudioEqualizerPMPConfig
{
	private static float defPreamp = 12.0f;
	private static Map defBands;
	
    public static void setPreamp(float preamp) {
		defPreamp = preamp;
	}
	
    public static float getPreamp() {
		return defPreamp;
	}
	
    public static void setBands(Map bands) {
		if (bands != null) {
			if (defBands == null)
				defBands = new HashMap();
			defBands.putAll(bands);
		}
	}
	
    public static Map getBands()
	{
		return defBands;
	}
}
