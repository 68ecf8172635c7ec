/*
 * Error groups used as keys so each dialog appears once.
 */
package com.torletro.spark.download;

enum ErrorCategory {
    CLOUD_STORAGE,
    NETWORK_ISSUE,
    ACESS_TOKEN,
    LICENSE_EXPIRED,
    DEVICE_STORAGE,
}
