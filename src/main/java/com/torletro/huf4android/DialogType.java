/*
 * Enum with a single dialog kind, Notice.
 */
package com.torletro.huf4android;

public enum DialogType
{
  Notice
}
