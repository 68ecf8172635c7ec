/*
 * Reports a preload request with two ints, and reports changes in item count.
 */
package com.torletro.browser;

public interface PreloadListener
{
  public abstract void onPreload(int paramInt1, int paramInt2);

  public abstract void onItemCountChanged();
}
