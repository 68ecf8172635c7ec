/*
 * Orders strings descending, ignoring case, by comparing the second against the first; any
 * non-String argument throws ClassCastException.
 */
package com.torletro.spark.media;

import java.util.Comparator;

final class ReverseNameComparator implements Comparator 
{
	final FolderBrowser owner;

	ReverseNameComparator(FolderBrowser owner)
	{
		this.owner = owner;
	}
			
	@Override
	public final int compare(Object obj1,Object obj2) 
	{ 
		String str1 = (String)obj1; 
		String str2 = (String)obj2; 
		
		return str2.compareToIgnoreCase(str1);
	} 
};
