package com.torletro.media;

/**
 * The configuration of multi-media flags.
 *
 */
public final class Config {
	/**
	 * Flag of whether support CL-DVD engine.
	 */
	public static final boolean SUPPORT_CLDVD_ENGINE = false;
	/**
	 * Flag of whether support CL-Streaming engine.
	 */
	public static final boolean SUPPORT_CLSTREAMING_ENGINE = true;
	/**
	 * Flag of whether support Dolby codec in build.
	 */
	public static boolean HAVE_AC3 = true;
	/**
	 * Flag of whether support Dolby codec in build.
	 */
	public static boolean HAVE_EAC3 = false;
	/**
	 * Flag of whether support DTS codec in build.
	 */
	public static boolean HAVE_DTS = true;
	/**
	 * Flag of whether support MP3 codec in build.
	 */
	public static boolean HAVE_MP3 = true;
	/**
	 * Flag of whether support REALAUDIO codec in build.
	 */
	public static boolean HAVE_REAL_CODEC = true;
	/**
	 * Flag of whether support Equalizer in build.
	 */
	public static boolean HAVE_EQUALIZER = true;
	/**
	 * Flag of whether support ALAC codec in build.
	 */
	public static boolean HAVE_ALAC = true;
	/**
	 * Flag of whether support Monkeys codec in build.
	 */
	public static boolean HAVE_MONKEYS = true;
	
	/**
	 * Debugging flag to force it always use deprecated surface rendering path.
	 */
	static final boolean DEBUG_DEPRECATED_SURFACE_RENDERING = false; 
}
