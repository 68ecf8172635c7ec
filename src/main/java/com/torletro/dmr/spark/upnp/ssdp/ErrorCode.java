/*
 * Error codes that an SsdpException carries in its code field.
 */
package com.torletro.dmr.spark.upnp.ssdp;

public enum ErrorCode
{
    OK,
    UNKNOWN,
    INVALID_ARGUEMENT,
    BAD_REQUEST,
    NO_AVAILABLE_ADDRESS
}
