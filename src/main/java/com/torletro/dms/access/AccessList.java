/*
 * A Vector of access entries with name lookups that ignore case; containsName stops at the first
 * match, and removeName deletes matching entries by index while it walks the list.
 */
package com.torletro.dms.access;

import java.util.Vector;

/**
 * Used to check if the device is allowed to retrieve data.
 */
final class AccessList extends Vector<AccessEntry>
{
	public boolean containsName(String name)
	{
		boolean result = false;
		
		for (int count = 0; count < this.size(); ++count)
		{
			AccessEntry entry = this.get(count);
			
			// Both sides are lower-cased, so ABC and abc count as the same name.
			if (entry.name.toLowerCase().equals(name.toLowerCase()))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	public void removeName(String name)
	{
	    for (int count = 0; count < this.size(); ++count) {
	      AccessEntry entry = this.get(count);

	      if (entry.name.toLowerCase().equals(name.toLowerCase())) {
	          super.remove(count);
	      }
	    }
	}
}
