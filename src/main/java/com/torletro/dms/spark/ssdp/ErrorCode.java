/*
 * Failure kinds carried by SsdpException; INVALID_ARGUEMENT marks an empty header name.
 */
package com.torletro.dms.spark.ssdp;

public enum ErrorCode {
    OK,
    UNKNOWN,
    INVALID_ARGUEMENT,
    BAD_REQUEST,
    NO_AVAILABLE_ADDRESS,
}
