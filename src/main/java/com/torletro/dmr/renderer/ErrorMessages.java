/*
 * Maps a status code to its message text: codes 402, 701 and 718 have fixed texts here, and every
 * other code falls back to UpnpErrors.getDescription.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.UpnpErrors;

public final class ErrorMessages {
	public final static String getErrorMessage(int errorCode)
	{
		String errorMsg;
		switch(errorCode)
		{
			case 402:
				errorMsg = "Cannot specify unsupported channel.";
				break;
			case 701:
				errorMsg = "Invalid preset name";
				break;
			case 718:
				errorMsg = "Specified instance ID does not exist.";
				break;
		default:
			errorMsg = UpnpErrors.getDescription(errorCode);
		}
		return errorMsg;
	}
}
