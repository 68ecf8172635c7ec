/*
 * Names the ad providers that native ad IDs are stored under.
 */
package com.torletro.wonton;

public enum AdProvider {
    Facebook,
    Google
}
