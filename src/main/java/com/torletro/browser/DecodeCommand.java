/*
 * Plain holder for one thumbnail decode request queued on a DecodeThread.
 */
package com.torletro.browser;

final class DecodeCommand
{
  public String path;
  public int wantedIndex;
  public boolean updateUi;
  final DecodeThread owner;

  DecodeCommand(DecodeThread owner)
  {
    this.owner = owner;
  }
}
