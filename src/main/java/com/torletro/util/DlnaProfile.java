/*
 * Builds DLNA protocolInfo strings of the form http-get:*:mime:params, adding a DLNA.ORG_PN
 * profile name when the MIME type is found in a fixed table.
 */
package com.torletro.util;

import java.util.HashMap;
import java.util.Locale;

public final class DlnaProfile {

	/**
	 * Raw map from MIME type to DLNA profile name, filled once when the class loads and only read
	 * afterwards.
	 */
	private static final HashMap mimeToProfile = new HashMap();
	static {
		mimeToProfile.put("audio/L16", "LPCM");
		mimeToProfile.put("audio/mpeg", "MP3");
		mimeToProfile.put("audio/3gpp", "AAC_ISO");
		mimeToProfile.put("audio/x-ms-wma", "WMAFULL");

		mimeToProfile.put("image/jpeg", "JPEG_MED");
		mimeToProfile.put("image/png", "PNG_LRG");

		mimeToProfile.put("video/mpeg", "MPEG_PS_NTSC");
		mimeToProfile.put("video/mp4", "AVC_MP4_MP_SD_AAC_MULT5");
		mimeToProfile.put("video/x-ms-wmv", "WMVHIGH_FULL");
	}

	/**
	 * For example, image/jpeg gives
	 * http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_CI=0, while an unlisted
	 * type gets only the OP and CI parameters.
	 */
	public static String buildProtocolInfo(String mime) {
		final StringBuilder builder = new StringBuilder(64);
		builder.append("http-get:*:").
				append(mime).
				append(":");

		final String profile = lookupProfile(mime);
		final StringBuilder dlnaParameter = new StringBuilder(64);
		if (profile != null) {
			dlnaParameter.append("DLNA.ORG_PN=").
					append(profile).
					append(";");
		}
		dlnaParameter.append("DLNA.ORG_OP=01;");
		dlnaParameter.append("DLNA.ORG_CI=0");
		builder.append(dlnaParameter.toString());

		return builder.toString();
	}

	private static String lookupProfile(String mime) {
		String profile = null;
		try {
			// The lookup key is lowercased, and a null mime is caught as NullPointerException so
			// that the method returns null.
			profile = (String)mimeToProfile.get(mime.toLowerCase(Locale.US));
		} catch (NullPointerException e) {
		}
		return profile;
	}

}
