/*
 * Pairs a name with an expiry time in milliseconds, which is compared with
 * System.currentTimeMillis when access is checked.
 */
package com.torletro.dms.access;

final class AccessEntry
{
  // Variables.
  
  String name = "";
  long expiry = 0;

  //------------------------------------------------------------------------------------------------------------------
  
  public AccessEntry(String name, long expiry)
  {
    this.name = name;
    this.expiry = expiry;
  }

}
