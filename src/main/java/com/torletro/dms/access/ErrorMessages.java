/*
 * Maps numeric error codes to readable messages: five codes get a local message, and any other
 * code is passed on to the shared error-code lookup.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.upnp.ErrorCodes;

public final class ErrorMessages
{

	public static final String getErrorMessage(int error)
	{

	switch (error) {
		case 701:
			return "The specified ObjectID is invalid.";
		case 708:
			return "The search criteria specified is not supported or is invalid";
		case 709:
			return "The sort criteria specified is not supported or is invalid";
		case 710:
			return "The specified ContainerID is invalid or identifies an object that is not a container.";
		case 720:
			return "Cannot process the request.";
		default:
			// For example, 720 is answered locally, while 404 falls through to here.
			return ErrorCodes.getMessage(error);
	}
}
}
