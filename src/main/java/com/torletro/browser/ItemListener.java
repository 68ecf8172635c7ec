/*
 * Receives the index of an item that was clicked or long-clicked.
 */
package com.torletro.browser;

public abstract interface ItemListener
{
  public abstract void onItemClicked(int paramInt);

  public abstract void onItemLongClicked(int paramInt);
}
