/*
 * A container entry: both constructors fill Metadata with a title and the upnpclass
 * "object.container", and serialization writes "type":"container" ahead of the inherited
 * attributes and metadata. Child and folder counts are stored as string attributes.
 */
package com.torletro.spark.browse;

public final class Container2 extends BrowseObject {
	
	private String childCountKey = "childCount";
	private String folderCountKey = "folderCount";
	private boolean typeAdded = false;
	
	public Container2(String objectId, String parentId, String title) {
		super(objectId, parentId);
		Metadata m = new Metadata();
		m.setProperty("title", title);
		m.setProperty("upnpclass", "object.container");
		setMetadata(m);
	}
	
	/**
	 * Adds album art, artist and file path to the metadata, plus one Resource whose "orientation"
	 * value is randomId written as a decimal string.
	 */
	public Container2(String objectId, String parentId, String title, String albumArtUri,
			String artist, String mediaAbsFilePath, int randomId) {
		super(objectId, parentId);
		Metadata m = new Metadata();
		m.setProperty("title", title);
		m.setProperty("upnpclass", "object.container");
		m.setProperty("albumArtURI", albumArtUri);
		m.setProperty("artist", artist);
		m.setProperty("mediaAbsFilePath", mediaAbsFilePath);
		Resource r = new Resource();
		r.setValue("orientation", String.valueOf(randomId));
		m.addResource(r);
		setMetadata(m);
	}
	
	public final void setChildCount(int count) {
		attributes.setAttribute(childCountKey, String.valueOf(count));
	}
	
	public final void setFolderCount(int count) {
		attributes.setAttribute(folderCountKey, String.valueOf(count));
	}
	
	@Override
	public final StringBuilder writeJson(StringBuilder output) {
		// writeJson adds the type on the first call only.
		if (!typeAdded) {
			this.addProperty("type", "container");
			typeAdded = true;
		}
		return super.writeJson(output);
	}
}
