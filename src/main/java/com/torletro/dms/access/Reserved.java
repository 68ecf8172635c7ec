/*
 * Declares an empty package-private class with no members.
 */
package com.torletro.dms.access;

final class Reserved
{
}
