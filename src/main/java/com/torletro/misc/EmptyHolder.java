/*
 * A final class with no members.
 */
package com.torletro.misc;

public final class EmptyHolder {
}
