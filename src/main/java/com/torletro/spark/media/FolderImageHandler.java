/*
 * Browses images by folder. At the root it lists each media bucket as a container with its file
 * and image counts. Inside a folder it lists the images whose parent matches, and on the first
 * page it also prepends the visible subfolders. owner.buckets, filled by the root browse, is
 * reused to resolve bucket ids later, and owner.subfolderCount carries the number of prepended
 * subfolders to later pages.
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

public final class FolderImageHandler extends DeletableBrowser
{
  final ImageHandler owner;

  public FolderImageHandler(ImageHandler owner, String name)
  {
    super(owner, name);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    Context context = App.getAppContext();
    if (context == null)
      return;
    if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
      // Buckets are reloaded on each root browse; each key is a folder path and each value its
      // Integer bucket id.
      this.owner.buckets = MediaUtils.loadBuckets(context);

      for (Map.Entry bs : (Set<Map.Entry>) this.owner.buckets.entrySet()) {
        String folderName = MediaUtils.getBucketName(context, ((Integer)bs.getValue()).intValue());

        String currentId = String.valueOf(MediaStoreUtils.getMediaId2(this.owner.resolver, (String)bs.getKey()));
        Container2 c = new Container2(((Integer)bs.getValue()).toString(), "", folderName, null, null, (String)bs.getKey(), 0);

        c.setFolderCount(MediaUtils.countFilesInPath((String)bs.getKey()));
        // relativePath is overwritten per bucket so that countFiles reads that folder's media id;
        // after the loop the request points at the last bucket.
        req.relativePath = currentId;

        c.setChildCount(ImageHandler.countFiles(req));

        res.addItem(c);
      }

      // The total is the bucket count, one container per bucket.
      res.totalMatches = this.owner.buckets.size();
    } else {
      String path = null;
      // A value found among the cached bucket ids came from the root listing and is turned into
      // the folder path and then its media-store id; any other value is taken as a media id
      // directly. This relies on a root browse having filled owner.buckets, and parseInt throws on
      // a non-numeric path.
      if (this.owner.buckets.containsValue(Integer.parseInt(req.relativePath))) {
        for (Map.Entry bs : (Set<Map.Entry>) this.owner.buckets.entrySet())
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
      // Later pages shift startIndex back by the subfolders prepended on the first page; with 3
      // subfolders, a request at 10 becomes 7.
      if (req.startIndex > this.owner.subfolderCount) {
        req.startIndex -= this.owner.subfolderCount;
      }
      this.owner.browseByColumn("parent", "datetaken ASC, upper_title ASC", req, res);

      // Subfolders are listed only on the first page. Sorted descending and prepended one by one,
      // they end up in ascending order ahead of the images. The count is reset here and kept for
      // later pages.
      if (req.startIndex == 0L) {
        this.owner.subfolderCount = 0;
        FolderFilter ff = new FolderFilter(this);
        File folder = new File(path);
        String[] filenames = folder.list(ff);

        if (filenames == null)
          return;
        Arrays.sort(filenames, new FolderComparator(this));
        int i = 0;
        for (int z = filenames.length; i < z; i++) {
          File file = new File(folder, filenames[i]);
          if (file.isDirectory()) {
            String currentId = String.valueOf(MediaStoreUtils.getMediaId2(this.owner.resolver, file.getAbsolutePath()));
            Container2 c = new Container2(currentId, "", file.getName(), null, null, file.getAbsolutePath(), 0);
            c.setFolderCount(MediaUtils.countFilesInPath(file.getAbsolutePath()));
            req.relativePath = currentId;
            c.setChildCount(ImageHandler.countFiles(req));
            res.prependItem(c);
            this.owner.subfolderCount += 1;
          }
        }
      }
      // The total adds the subfolders to the image matches set by browseByColumn.
      res.totalMatches += this.owner.subfolderCount;
    }
  }
}
