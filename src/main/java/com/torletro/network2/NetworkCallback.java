/*
 * A TaskCallback subtype with no extra methods, used for revision-state notifications.
 */
package com.torletro.network2;

public interface NetworkCallback extends TaskCallback {
}
