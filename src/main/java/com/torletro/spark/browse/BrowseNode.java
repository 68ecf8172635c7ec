/*
 * Routes browse requests through a tree of handlers keyed by id prefixes. When
 * request.relativePath names this node, its children are listed as containers, paged by startIndex
 * and requestedCount. Otherwise the child whose key is the longest prefix of the path is chosen,
 * the key plus one separator character is cut from the path, and the same request goes down to
 * that child. The request is changed in place at each level, and browse2 results get the cut key
 * put back onto their ids on the way up.
 */
package com.torletro.spark.browse;

import com.torletro.huf4android.HufHost;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public abstract class BrowseNode implements BrowseHandler {
	
	public String objectId = "";
	public String parentId = "";
	public HufHost hufHost = null;
	/**
	 * Maps a key to a child handler; keys are matched as string prefixes of relativePath, and a
	 * second put under the same key replaces the first.
	 */
	private HashMap children = new HashMap();
	
	public BrowseNode(String objectId, String parentId) {
		this.objectId = objectId;
		this.parentId = parentId;
	}
	
	private boolean isRootId(String id) {
		return id == null || id.length() == 0 || id.equals("0") || id.equals(objectId);
	}
	
	/**
	 * Cuts prefixId and one separator character from targetId, so "12_5" with prefix "12" gives
	 * "5"; a target no longer than the prefix makes substring throw, and "" is returned instead.
	 */
	private static String stripPrefix(String targetId, String prefixId) {
		String result = "";
		try {
			int beginIndex = prefixId.length() + 1;
			result = targetId.substring(beginIndex);
		} catch (IndexOutOfBoundsException ex) {
			// No-op
		}
		return result;
	}
	
	/**
	 * Recurses into every child, so each child has to be a BrowseNode; a handler of another type
	 * added through putChild fails the cast here.
	 */
	public void attachHost(HufHost host) {
		hufHost = host;
		Set entrySet = children.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			BrowseNode node = (BrowseNode) entry.getValue();
			node.attachHost(host);
		}
	}
	
	/**
	 * The node's objectId becomes the container's id, the given id its parent id, and this node's
	 * parentId its title, following Container2's (objectId, parentId, title) argument order.
	 */
	@Override
	public Container2 createContainer(String id) {
		return new Container2(objectId, id, parentId);
	}
	
	@Override
	public void browse2(BrowseRequest request, BrowseResult result)
			throws NoSuchObjectException {
		if (isRootId(request.relativePath)) {
			// return all the first level children
			int currIndex = 0;
			// The first startIndex children are skipped, and at most requestedCount are added,
			// with zero or less meaning no limit; with 10 children, startIndex 2 and
			// requestedCount 3, the third to fifth children in map order are added and
			// totalMatches is still 10.
			long count = 0;
			Set entrySet = children.entrySet();
			for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				if (currIndex++ < request.startIndex) {
					continue;
				}
				if (request.requestedCount > 0 && count >= request.requestedCount) {
					break;
				}
				BrowseHandler node = (BrowseHandler) entry.getValue();
				result.addItem(node.createContainer(request.relativePath));
				count++;
			}
			result.totalMatches = children.size();
		} else {
			browseChild(request, result);
		}
	}
	
	@Override
	public void browseWithProperties(BrowseRequest request, JSONArray props,
			BrowseResult result) throws NoSuchObjectException {
		// At the root, this method and the sorted, filtered, grouped and sortedBy variants leave
		// result untouched; only deeper paths are routed, and unlike browseChild, the child's ids
		// are not re-prefixed afterwards.
		if (! isRootId(request.relativePath)) {
			Map.Entry entry = findChild(request);
			if (entry == null) {
				throw new NoSuchObjectException("No Such Object: " + request.objectId);
			}
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				request.relativePath = stripPrefix(request.relativePath, prefixId);
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browseWithProperties(request, props, result);
		}
	}
	
	@Override
	public void browseSorted(BrowseRequest request, JSONArray sortCriteria,
			BrowseResult result) throws NoSuchObjectException {
		if (! isRootId(request.relativePath)) {
			Map.Entry entry = findChild(request);
			if (entry == null) {
				throw new NoSuchObjectException("No Such Object: " + request.objectId);
			}
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				request.relativePath = stripPrefix(request.relativePath, prefixId);
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browseSorted(request, sortCriteria, result);
		}
	}
	
	@Override
	public void browseFiltered(BrowseRequest request, String filter,
			BrowseResult result) throws NoSuchObjectException {
		if (! isRootId(request.relativePath)) {
			Map.Entry entry = findChild(request);
			if (entry == null) {
				throw new NoSuchObjectException("No Such Object: " + request.objectId);
			}
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				request.relativePath = stripPrefix(request.relativePath, prefixId);
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browseFiltered(request, filter, result);
		}
	}
	
	@Override
	public void browseGrouped(BrowseRequest request, JSONArray groups,
			BrowseResult result) throws NoSuchObjectException {
		if (! isRootId(request.relativePath)) {
			Map.Entry entry = findChild(request);
			if (entry == null) {
				throw new NoSuchObjectException("No Such Object: " + request.objectId);
			}
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				request.relativePath = stripPrefix(request.relativePath, prefixId);
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browseGrouped(request, groups, result);
		}
	}
	
	@Override
	public void browseSortedBy(BrowseRequest request, String sortBy, BrowseResult result)
			throws NoSuchObjectException {
		if (! isRootId(request.relativePath)) {
			Map.Entry entry = findChild(request);
			if (entry == null) {
				throw new NoSuchObjectException("No Such Object: " + request.objectId);
			}
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				request.relativePath = stripPrefix(request.relativePath, prefixId);
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browseSortedBy(request, sortBy, result);
		}
	}
	
	/**
	 * Reached from browse2 for any non-root path; throws NoSuchObjectException when no key is a
	 * prefix of that path.
	 */
	public final void browseChild(BrowseRequest request, BrowseResult result) throws NoSuchObjectException {
		Map.Entry entry = findChild(request);
		if (entry == null) {
			throw new NoSuchObjectException("No Such Object: " + request.objectId);
		}
		
		if (request != null) {
			// Adjust request.relativePath
			String prefixId = (String) entry.getKey();
			if (prefixId != null && prefixId.length() > 0) {
				try {
					int beginIndex = prefixId.length() + 1;
					// A path equal to the key, such as "12", is shorter than beginIndex, so
					// substring throws and the child receives "", its own root.
					request.relativePath = request.relativePath.substring(beginIndex);
				} catch (IndexOutOfBoundsException ex) {
					request.relativePath = "";
				}
			}
			BrowseHandler node = (BrowseHandler) entry.getValue();
			node.browse2(request, result);
			// The key is added only after the child's browse2 returns, so nested keys build up
			// from the inside out: keys "a" then "b" turn an id "5" into "a_b_5".
			if (prefixId != null && prefixId.length() > 0) {
				result.prefixIds(prefixId);
			}
		}
	}
	
	private Map.Entry findChild(BrowseRequest request) {
		Map.Entry best = null;
		Set entrySet = children.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			// The longest key that is a string prefix wins, so with keys "1" and "12" the path
			// "12_5" matches "12"; an empty key matches every path.
			if (request.relativePath.startsWith((String) e.getKey())
					&& (best == null || ((String) e.getKey()).length() > ((String) best.getKey()).length())) {
				best = e;
			}
		}
		return best;
	}
	
	/**
	 * The child's objectId is the prefix that requests must start with to reach it.
	 */
	public final void addChild(BrowseNode child) {
		putChild(child.objectId, child);
	}
	
	/**
	 * Accepts any handler under any key, including "", which findChild matches for every path.
	 */
	public final void putChild(String objectId, BrowseHandler child) {
		children.put(objectId, child);
	}

	@Override
	public final void clear() {
		// Each child is cleared before the map is emptied, so the whole subtree is cleared depth
		// first.
		for (BrowseHandler c : (Collection<BrowseHandler>) children.values()) {
			c.clear();
		}
		children.clear();
	}
}
