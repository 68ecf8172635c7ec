/*
 * Maps each UPnP control error code to its description, which setErrorCode puts into a fault
 * reply.
 */
package com.torletro.dms.spark.upnp;

/**
 * Descriptions of the UPnP control error codes.
 */
public final class ErrorCodes {
	public static String getMessage(int code) {
		switch (code) {
			case 401: return "Invalid Action";
			case 402: return "Invalid Args";
			case 501: return "Action Failed";
			case 600: return "Argument Value Invalid";
			case 601: return "Argument Value Out of Range";
			case 602: return "Optional Action Not Implemented";
			case 603: return "Out of Memory";
			case 604: return "Human Intervention Required";
			case 605: return "String Argument Too Long";
			// Any unlisted code, e.g. 700, gets an empty description.
			default: return "";
		}
	}
}
