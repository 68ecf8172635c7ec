/*
 * Contract for objects that can be started with a no-argument call.
 */
package com.torletro.wonton;

interface Startable {
    void start();
}
