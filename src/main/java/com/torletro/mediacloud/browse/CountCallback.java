/*
 * Builds an alphabetical section index from an ItemList and installs it on the host's current
 * content browser controller. Each non-empty title's upper-cased first character is a section. No
 * script function is called, and a failure leaves the index as it was.
 */
package com.torletro.mediacloud.browse;

import android.util.Log;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class CountCallback extends ResultCallback2 {
	
	CountCallback(CloudBrowseBridge plugin) {
		this.plugin = plugin;
		
	}
	
	@Override
	public final void onFailure(Object obj) {
		return;
	}
	
	@Override
	public final void onSuccess(Object obj) {
		ItemList result = ((ItemList)obj);
		// first position of each initial letter, and the initial letter of each position
		LinkedHashMap sectionPositions = new LinkedHashMap();
		LinkedHashMap positionSections = new LinkedHashMap();
		List items = result.items;
		int i = 0;
		while (i < items.size()) {
			// Items with an empty or null title have no initial letter and are left out of the index.
			String title = ((MediaItem)items.get(i)).getTitle();
			if (title == null || title.isEmpty()) {
				i++;
				continue;
			}
			String letter = title.substring(0, 1).toUpperCase();
			// Only the first hit sets a section start: titles Apple, avocado, Banana give A→0 and
			// B→2, while positions 0, 1, 2 map to A, A, B.
			if (!sectionPositions.containsKey(letter)) {
				Integer position = Integer.valueOf(i);
				sectionPositions.put(letter, position);
			}
			Integer index = Integer.valueOf(i);
			positionSections.put(index, letter);
			i++;
		}
		Set letters = sectionPositions.keySet();
		// The letter list is sorted separately, since the map keeps the order in which letters
		// were first met.
		ArrayList sections = new ArrayList(letters);
		Collections.sort(sections);
		// A null anywhere in the host, layout manager or controller chain is logged, and no
		// indexer is set.
		try {
			if (this.plugin.host.getLayoutManager().getCurrentContentBrowserController() != null) {
				this.plugin.host.getLayoutManager().getCurrentContentBrowserController().setSectionIndexer(sectionPositions, positionSections, sections);
			}
		} catch (NullPointerException e) {
			Log.e(CloudBrowseBridge.logTag, "CloudDeviceBrowsePlgin browse - Null Pointer Exception");
		}
		return;
	}
	
	final CloudBrowseBridge plugin;
}
