/*
 * Maps an AVTransport action error code to a readable message that is used as a fault status
 * message. Codes 701 to 712, 714 to 718, 810 and 899 get their own text here. Every other code
 * goes to the general UPnP error table, so its text comes from there.
 */
package com.torletro.dmr.renderer;

public final class AVTransportErrors
{	
	/**
	 * Callers pass the code already stored in ActionResult.statusCode. For example, 705 is passed
	 * when a URI is set while the engine is playing.
	 */
	public static final String describeError(int error) 
	{
		String message = null;
		
		switch (error)
		{
		case 701:
			message = "Immediate transition from current transport state to desired transport state is not supported.";
			break;
		case 702:
			message = "Media does not contain any content that can be played.";
			break;
		case 703:
			message = "The media cannot be read because of dust/scratch.";
			break;
		case 704:
			message = "The storage format is not supported by this device for playback.";
			break;
		case 705:
			message = "The transport is \"hold locked\".";
			break;
		case 706:
			message = "The media cannot be written because of dust/scratch.";
			break;
		case 707:
			message = "The media is write protected or not writable.";
			break;
		case 708:
			message = "The storage format is not supported by this device for recording.";
			break;
		case 709:
			message = "No free space on media.";
			break;
		case 710:
			message = "Seek mode not supported.";
			break;
		case 711:
			message = "Illegal seek target.";
			break;
		case 712:
			message = "Unsupported play mode.";
			break;
		case 714:
			message = "The specified resource has a mime-type that is unsupported.";
			break;
		case 715:
			message = "Resources is already being played by other means.";
			break;
		case 716:
			message = "The specified resource could not be found on the UPNP network.";
			break;
		case 717:
			message = "The specified play speed is not supported.";
			break;
		case 718:
			message = "Specified instance ID does not exist.";
			break;
		case 810:
			message = "The specified URI is exceeds the URI length supported by this device.";
			break;
		case 899:
			message = "Logic error encountered in implementation.";
			break;
			
		/* For all unhandled cases, defer to the global error descriptor. */
		default:
			// Codes with no case above, such as 713 or 402, land here, so their message depends
			// entirely on the general table.
			message = com.torletro.dmr.spark.upnp.UpnpErrors.getDescription(error);
		}
		
		return message;
	}
}
