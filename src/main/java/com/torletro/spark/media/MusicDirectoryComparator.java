package com.torletro.spark.media;

import java.util.Comparator;

final class MusicDirectoryComparator
  implements Comparator
{
  final FolderMusicHandler owner;

  MusicDirectoryComparator(FolderMusicHandler handler)
  {
    this.owner = handler;
  }

  // Descending order; the folders are prepended to the result one by one
  public final int compare(Object o1, Object o2) {
    String file1 = (String)o1;
    String file2 = (String)o2;
    return file2.compareToIgnoreCase(file1);
  }
}
