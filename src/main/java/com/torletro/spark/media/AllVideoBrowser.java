/*
 * Child browser registered under the key "all": on each browse it asks its owning VideoBrowser for
 * every video item, with no extra selection or arguments.
 */
package com.torletro.spark.media;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;

public final class AllVideoBrowser extends DeletableBrowser
{
	final VideoBrowser owner;
	
	public AllVideoBrowser(VideoBrowser owner, String szDisplay)
	{
		super(owner, "all", szDisplay);
		this.owner = owner;
	}
	
	@Override
	public final void browse2(BrowseRequest req, BrowseResult res)
	{
		owner.queryMedia(null, null, "upper_title,title", req, res);
	}
}
