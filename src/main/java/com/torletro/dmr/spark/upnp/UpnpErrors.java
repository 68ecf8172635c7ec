/*
 * Maps a UPnP control error code to its standard description, the text ActionReply.setFaultCode
 * puts in a fault's errorDescription.
 */
package com.torletro.dmr.spark.upnp;

/**
 * Descriptions of the UPnP Device Architecture control error codes.
 */
public final class UpnpErrors {
	public static final String getDescription(int code) {
		switch (code) {
		case 401: return "Invalid Action";
		case 402: return "Invalid Args";
		case 403: return "Out of Sync";
		case 404: return "Invalid Var";
		case 412: return "Precondition Failed";
		case 501: return "Action Failed";
		case 600: return "Argument Value Invalid";
		case 601: return "Argument Value Out of Range";
		case 602: return "Optional Action Not Implemented";
		case 603: return "Out of Memory";
		case 604: return "Human Intervention Required";
		case 605: return "String Argument Too Long";
		case 606: return "Action not authorized";
		case 607: return "Signature failure";
		case 608: return "Signature missing";
		case 609: return "Not encrypted";
		case 610: return "Invalid sequence";
		case 611: return "Invalid control URL";
		case 612: return "No such session";
		// Any code not listed, such as 500 or a vendor code, gets "Unknown error" rather than
		// null, so callers always receive text.
		default: return "Unknown error";
		}
	}
}
