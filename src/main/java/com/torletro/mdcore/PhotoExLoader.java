package com.torletro.mdcore;

/**
 * Loads the photoex native library when the class is initialized.
 */
public final class PhotoExLoader {
  static {
    // Touching this class is enough to load the library without using PhotoFx.
    System.loadLibrary("photoex");
  }
}
