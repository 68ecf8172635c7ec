package com.torletro.huf4android;

/**
 * Receives two-finger gesture updates from TouchGestureHandler.
 */
public abstract interface GestureCallback
{
  // phase: 0 = gesture start, 1 = update, 2 = end
  public abstract void onGesture(int phase, float scale, float rotation, float centerX, float centerY);
}
