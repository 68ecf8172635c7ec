/*
 * Lists every image through the owner's queryMedia with no extra filter, ordered by datetaken, and
 * passes the fixed name all to its superclass.
 */
package com.torletro.spark.media;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;

public final class AllImagesHandler extends DeletableBrowser
{
  final ImageHandler owner;

  public AllImagesHandler(ImageHandler owner, String id)
  {
    super(owner, "all", id);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    this.owner.queryMedia(null, null, "datetaken", req, res);
  }
}
