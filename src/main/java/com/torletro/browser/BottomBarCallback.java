/*
 * Callback that passes a boolean and an int to a listener; BottomBarListener stores them as the
 * bottom bar's allSelected and selectedCount.
 */
package com.torletro.browser;

public interface BottomBarCallback
{
  public abstract void onBottomBarChanged(boolean paramBoolean, int paramInt);
}
