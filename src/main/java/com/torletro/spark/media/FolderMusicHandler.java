/*
 * Browses music by folder. At the root it lists each media bucket as a container with its file and
 * track counts. Inside a folder it queries tracks whose parent is the folder's media id, sorted by
 * title, and on the first page it prepends the visible subfolders. owner.itemCache holds the
 * bucket map from the root browse, and owner.queryCount carries the number of prepended subfolders
 * to later pages.
 */
package com.torletro.spark.media;

import android.content.Context;

import com.torletro.huf4android.App;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Container2;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class FolderMusicHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler owner;

  public FolderMusicHandler(MediaStoreMusicHandler owner, String id)
  {
    super(owner, id);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    Context context = App.getAppContext();
    if (context == null)
      return;
    if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
      // Reloaded on every root browse: folder path mapped to Integer bucket id.
      this.owner.itemCache = MediaUtils.loadBuckets(context);

      for (Map.Entry bs : (Set<Map.Entry>) this.owner.itemCache.entrySet()) {
        String folderName = MediaUtils.getBucketName(context, ((Integer)bs.getValue()).intValue());

        String currentId = String.valueOf(MediaStoreUtils.getMediaId2(this.owner.resolver, (String)bs.getKey()));
        Container2 c = new Container2(((Integer)bs.getValue()).toString(), "", folderName, null, null, (String)bs.getKey(), 0);

        c.setFolderCount(MediaUtils.countFilesInPath((String)bs.getKey()));
        // Overwritten per bucket for the child count; after the loop it holds the last bucket's
        // media id.
        req.relativePath = currentId;

        c.setChildCount(MediaStoreMusicHandler.countFilesInFolder(req.relativePath));
        res.addItem(c);
      }

      // Total equals the number of buckets listed.
      res.totalMatches = this.owner.itemCache.size();
    } else {
      String path = null;
      // Bucket ids from the root listing are mapped back to a path and then to its media id; other
      // values are used as media ids. This depends on itemCache having been filled by a root
      // browse, and a non-numeric value makes parseInt throw.
      if (this.owner.itemCache.containsValue(Integer.parseInt(req.relativePath))) {
        for (Map.Entry bs : (Set<Map.Entry>) this.owner.itemCache.entrySet())
          if (Integer.parseInt(req.relativePath) == ((Integer)bs.getValue()).intValue()) {
            path = (String)bs.getKey();
            req.relativePath = String.valueOf(MediaStoreUtils.getMediaId2(this.owner.resolver, path));
          }
      }
      else {
        path = MediaStoreUtils.getPathById(this.owner.resolver, Integer.parseInt(req.relativePath));
      }
      if (path == null)
        return;
      String whereClause = "parent = ?";
      // By this point relativePath holds the folder's media id, which matches the parent column of
      // its tracks.
      String[] whereArgs = { req.relativePath };
      // Removes the subfolders shown on the first page from the offset; with queryCount 2,
      // startIndex 5 becomes 3, while a startIndex of 2 or less is left as it is.
      if (req.startIndex > this.owner.queryCount) {
        req.startIndex -= this.owner.queryCount;
      }
      this.owner.queryMedia(whereClause, whereArgs, "title ASC,album,album_id,track", req, res);

      // Only the first page lists subfolders. The descending sort combined with prepending yields
      // ascending folder order before the tracks, and queryCount is reset and then counts them.
      if (req.startIndex == 0L) {
        this.owner.queryCount = 0;
        MusicDirectoryFilter ff = new MusicDirectoryFilter(this);
        File folder = new File(path);
        String[] filenames = folder.list(ff);
        int i;
        if (filenames == null)
          return;
        Arrays.sort(filenames, new MusicDirectoryComparator(this));
        i = 0;
        for (int z = filenames.length; i < z; i++) {
          File file = new File(folder, filenames[i]);
          if (file.isDirectory()) {
            String currentId = String.valueOf(MediaStoreUtils.getMediaId2(this.owner.resolver, file.getAbsolutePath()));
            Container2 c = new Container2(currentId, "", file.getName(), null, null, file.getAbsolutePath(), 0);
            c.setFolderCount(MediaUtils.countFilesInPath(file.getAbsolutePath()));
            req.relativePath = currentId;
            c.setChildCount(MediaStoreMusicHandler.countFilesInFolder(req.relativePath));

            res.prependItem(c);
            this.owner.queryCount += 1;
          }
        }
      }
      // Adds the prepended subfolders to the track total from queryMedia.
      res.totalMatches += this.owner.queryCount;
    }
  }
}
