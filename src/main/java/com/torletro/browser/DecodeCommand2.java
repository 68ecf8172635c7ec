/*
 * Carries one queued thumbnail request: the image path, the list row position, and whether to
 * refresh that row.
 */
package com.torletro.browser;

final class DecodeCommand2 {
  public String path;
  public int position;
  public boolean updateUi;
  
  final ThumbnailDecodeThread thread;
  
  DecodeCommand2(ThumbnailDecodeThread decodeThread) {
    thread = decodeThread;
  }
}
