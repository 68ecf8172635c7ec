package com.torletro.ssdp;

/**
 * This enum stores most of the error code.
 *
 */
public enum SsdpErrorCode {
	
	/** OK. */
	OK,
	
	/** Unknown. */
	UNKNOWN,
	
	/** Invalid argument. */
	INVALID_ARGUEMENT,
	
	/** Bad request. */
	BAD_REQUEST,
	
	/** No available address. */
	NO_AVAILABLE_ADDRESS,
	
}
