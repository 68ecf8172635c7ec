/*
 * Names five error categories as enum constants for this package.
 */
package com.torletro.layout;

enum ErrorType {
    CLOUD_STORAGE,
    NETWORK_ISSUE,
    ACESS_TOKEN,
    LICENSE_EXPIRED,
    DEVICE_STORAGE
}
