/*
 * Lets a client walk storage folders. An empty relativePath lists the storage roots; a numeric one
 * lists that folder's video files and, on the first page only, its visible subfolders. The number
 * is resolved to a path, files are queried by parent through the owning VideoBrowser, and the
 * storage-folder map and the subfolder count stay in that owner between calls so later pages can
 * be offset. The request's relativePath is rewritten along the way, because countFiles reads it.
 */
package com.torletro.spark.media;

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

public final class FolderBrowser extends DeletableBrowser
{
	final VideoBrowser owner;
	
	public FolderBrowser(VideoBrowser owner, String displayName)
	{
		super(owner, displayName);
		this.owner = owner;
	}
	
	@Override
	public final void browse2(BrowseRequest req, BrowseResult res)
	{
		// With no application context nothing is added and totalMatches is left untouched.
		if (App.getAppContext() != null) {
			// A non-empty relativePath must be a decimal integer, or Integer.parseInt throws
			// NumberFormatException.
			if(req.relativePath != null && req.relativePath.length() != 0)
			{
				String path;
				// The number is either a storage-root id taken from folderIds (as handed out by
				// the root listing) or a MediaStore row id. A root id is swapped for the root's
				// media id so the parent query below matches rows by their parent row.
				if (owner.folderIds.containsValue(Integer.parseInt(req.relativePath)))
				{
					path = null;
					for (Map.Entry entry : (Set<Map.Entry>) owner.folderIds.entrySet())
					{
						if (Integer.parseInt(req.relativePath) == ((Integer)entry.getValue()).intValue())
						{
							path = (String)entry.getKey();
							req.relativePath = String.valueOf(MediaStoreUtils.getMediaId2(owner.resolver, path));
						}
					}
				}
				else
				{
					path = MediaStoreUtils.getPathById(owner.resolver, Integer.parseInt(req.relativePath));
				}

				if (path != null)
				{
					// Folders are listed before the files, so skip them when paging through files
					if (req.startIndex > owner.folderCount)
					{
						req.startIndex -= owner.folderCount;
					}

					owner.browseByColumn("parent", "date_modified ASC, upper_title ASC", req, res);
		
					// Subfolders are rebuilt only for the first page; folderCount then keeps their
					// number for the offset and for totalMatches on later pages.
					if (req.startIndex == 0)
					{
						owner.folderCount = 0;
						
						DirectoryFilter dirFilter = new DirectoryFilter(this);
						
						File file = new File(path);
						String[] pathList = file.list(dirFilter);
						// File.list returns null when the path is not a readable directory; the
						// method then returns before folders are added to totalMatches.
						if(pathList == null)
							return;
						
						// Names are sorted descending, ignoring case, then each one is prepended
						// in that order.
						Arrays.sort(pathList, new ReverseNameComparator(this));
						
						for (int i = 0; i < pathList.length; i++)
						{
							File child = new File(file, pathList[i]);
							if(child.isDirectory())
							{
								String fileId = String.valueOf(MediaStoreUtils.getMediaId2(owner.resolver, child.getAbsolutePath()));
								Container2 container = new Container2(fileId, "", child.getName(), null, null, child.getAbsolutePath(), 0);
								container.setFolderCount(MediaUtils.countSubfolders(child.getAbsolutePath()));
								
								// countFiles reads relativePath, so it is set to this folder's
								// media id before each count; after the loop it holds the last
								// folder's id.
								req.relativePath = fileId;
								container.setChildCount(VideoBrowser.countFiles(req));
								
								res.prependItem(container);
								owner.folderCount++;
							}
						}
					}
					res.totalMatches = owner.folderCount + res.totalMatches;
				}
			}
			else
			{
				// Rebuilds the path-to-id map of storage roots; later calls with a numeric
				// relativePath look their id up in it.
				owner.folderIds = MediaUtils.getStorageFolders(App.getAppContext());
				for (Map.Entry entry : (Set<Map.Entry>) owner.folderIds.entrySet())
				{
					String folderName = MediaUtils.getFolderName(App.getAppContext(), ((Integer)entry.getValue()).intValue());	
					String folderId = String.valueOf(MediaStoreUtils.getMediaId2(owner.resolver, (String)entry.getKey()));
					// The container id is the storage-root number, not a media id, so a later
					// browse of it takes the folderIds branch above.
					Container2 container = new Container2(((Integer)entry.getValue()).toString(), "", 
							folderName, null, null, (String)entry.getKey(), 0);
					container.setFolderCount(MediaUtils.countSubfolders((String)entry.getKey()));
					
					req.relativePath = folderId;
					container.setChildCount(VideoBrowser.countFiles(req));
		
					res.addItem(container);
				}
				res.totalMatches = owner.folderIds.size();
			}
		}
	}
}
