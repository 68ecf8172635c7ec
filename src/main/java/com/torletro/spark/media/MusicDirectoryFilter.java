/*
 * Accepts only non-hidden directories, so FolderMusicHandler lists just the visible subfolders of
 * a folder.
 */
package com.torletro.spark.media;

import java.io.File;
import java.io.FilenameFilter;

final class MusicDirectoryFilter
  implements FilenameFilter
{
  final FolderMusicHandler owner;

  MusicDirectoryFilter(FolderMusicHandler handler)
  {
    this.owner = handler;
  }

  public final boolean accept(File dir, String name) {
    File file = new File(dir, name);
    return (file.isDirectory()) && (!file.isHidden());
  }
}
