/*
 * Holds one shared, mutable string prefix, empty by default.
 */
package com.torletro.huf4android;

public final class Defaults
{
  public static String prefix = "";
}
