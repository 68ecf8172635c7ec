/*
 * Filename filter that accepts only entries that are non-hidden directories; FolderBrowser uses it
 * to list a folder's subfolders.
 */
package com.torletro.spark.media;

import java.io.File;
import java.io.FilenameFilter;

final class DirectoryFilter implements FilenameFilter 
{
	final FolderBrowser owner;

	DirectoryFilter(FolderBrowser owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final boolean accept(File dir, String name)
	{
		File temp = new File(dir, name);
		return temp.isDirectory() && (!temp.isHidden());
	}
}
