package com.torletro.ssdp;

/**
 * This class is the exception class of SSDP.
 *
 */
public final class SsdpException extends Exception {
	
	/** the source in which the exception is thrown. */
	String source;
	
	/** the error code. */
	SsdpErrorCode errorCode;
	
	/**
	 * Instantiates a new SSDP exception.
	 *
	 * @param source the source in which the exception is thrown
	 * @param code the error code
	 * @param desc the description
	 */
	public SsdpException(String source, SsdpErrorCode code, String desc) {
		super(desc);
		// Source and code are package-private; only the description reaches getMessage().
		this.source = source;
		this.errorCode = code;
	}
}
