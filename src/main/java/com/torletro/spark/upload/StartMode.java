/*
 * Passed to listeners and used to pick the executor that runs parts.
 */
package com.torletro.spark.upload;

public enum StartMode {
    MANUAL,
    AUTO
}
