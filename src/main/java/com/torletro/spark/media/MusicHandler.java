/*
 * Root of the music tree. It registers the all, album, artist and one child browsers and routes
 * each request to the matching child through browseChild. When no child matches, the exception is
 * only printed and the result is left as it was.
 */
package com.torletro.spark.media;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.NoSuchObjectException;

public final class MusicHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler owner;

  public MusicHandler(MediaStoreMusicHandler owner, String id)
  {
    super(owner, id);
    this.owner = owner;
    putChild("all", new AllMusicHandler(owner, owner.rootId));
    putChild("album", new AlbumHandler(owner, owner.deviceId));
    putChild("artist", new ArtistHandler(owner, owner.serviceName));
    putChild("one", new OneMusicHandler(owner, owner.deviceId));
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    try {
      super.browseChild(req, res);
    } catch (NoSuchObjectException ex) {
      ex.printStackTrace();
    }
  }
}
