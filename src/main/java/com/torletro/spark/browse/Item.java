/*
 * A leaf entry that wraps caller-supplied Metadata; serialization writes "type":"item" ahead of
 * the inherited attributes and metadata.
 */
package com.torletro.spark.browse;

public final class Item extends BrowseObject {
	private String childCountKey = "childCount";

	public Item(String objectId, String parentId, Metadata metadata) {
		super(objectId, parentId);
		setMetadata(metadata);
	}

	@Override
	public final StringBuilder writeJson(StringBuilder output) {
		this.addProperty("type", "item");
		return super.writeJson(output);
	}
	
	/**
	 * Stored as a string attribute, so 3 becomes "3".
	 */
	public final void setChildCount(int count) {
		attributes.setAttribute(childCountKey, String.valueOf(count));
	}
}
