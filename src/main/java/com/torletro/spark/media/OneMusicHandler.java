/*
 * Browses a single track, keyed by the parent's _id column through browseByKey. A request with no
 * id is only logged, and the result is left unchanged.
 */
package com.torletro.spark.media;

import android.util.Log;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;

public final class OneMusicHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler parent;
  protected String type = "one";

  public OneMusicHandler(MediaStoreMusicHandler owner, String id)
  {
    super(owner, id);
    parent = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    if ((req.relativePath == null) || (req.relativePath.length() == 0))
      Log.e(MediaStoreMusicHandler.logTag, "OneMusicSubHandler should not called without arg.id");
    else
      this.parent.browseByKey("_id", req, res);
  }
}
