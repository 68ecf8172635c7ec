/*
 * Declares no members, so it holds no values and adds no behaviour.
 */
package com.torletro.mediadb;

public final class DbConstants {
}
