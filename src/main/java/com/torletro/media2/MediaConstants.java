/*
 * Declares no members, so it holds no values and adds no behaviour.
 */
package com.torletro.media2;

public final class MediaConstants {
}
