/*
 * Loads the Linux ARP table from /proc/net/arp into a map from IP address to hardware address.
 * refresh empties the map first, so after a failed read the map holds only the rows read before
 * the error.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.util.DmrLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public final class ArpCache {
	HashMap macTable = new HashMap();
	
	final void refresh()
	{
		macTable.clear();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/net/arp"));
			
			// Go past the header
			reader.readLine();
			
			String line = null;
			while((line = reader.readLine()) != null) {
				// Columns are split on runs of spaces. A row with fewer than four columns has no
				// hardware address and is skipped.
				String[] cols = line.split(" +");
				if (cols == null || cols.length < 4)
					continue;
				
				// Columns: IP address, HW type, Flags, HW address, Mask, Device
				macTable.put(cols[0], cols[3]);
				
				DmrLogger.info("NetworkInfo", "[readARPCacheList] (" + cols[0] + " ==> " + cols[3] + ")");
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Close file handler
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
