package com.torletro.dmr.spark.upnp.ssdp;

/**
 * A class that represents the exception. It knows the original
 * exception name and its error code and the description.
 */
public final class SsdpException extends Exception
{
    /** the original exception name */
    String name;
    /**
     * The code is stored but has no getter on this class.
     */
    ErrorCode code;// the error code

    /**
     * Constructor.
     * @param name the name of the original exception class.
     * @param code error code
     * @param description the description of the exception.
     */
    public SsdpException(final String name, final ErrorCode code, final String description)
    {
        super(description);
        this.name = name;
        this.code = code;
    }
    
}
