/*
 * Keyword-search entry registered by ImageHandler under searchkeyword. Its browse2 leaves both the
 * request and the result unchanged.
 */
package com.torletro.spark.media;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;

public final class SearchKeywordHandler extends DeletableBrowser
{
  final ImageHandler owner;

  public SearchKeywordHandler(ImageHandler owner, String title)
  {
    super(owner, title);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
  }
}
