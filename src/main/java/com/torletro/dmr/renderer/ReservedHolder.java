/*
 * Declares an empty package-private class with no members.
 */
package com.torletro.dmr.renderer;

final class ReservedHolder {
}
