/*
 * Base for serializable browse entries: id and parentId live in an Attributes2 map, and writeJson
 * emits that map under "attributes" and then the metadata under "metadata", after any properties a
 * subclass added first.
 */
package com.torletro.spark.browse;

public class BrowseObject extends JsonSerializable {
	
	protected Attributes2 attributes = new Attributes2();
	public Metadata metadata = null;
	private Object lock2 = new Object();

	/**
	 * The ids are stored as attributes so they are serialized together with later ones such as
	 * childCount.
	 */
	protected BrowseObject(String objectId, String parentId) {
		attributes.setAttribute("id", objectId);
		attributes.setAttribute("parentId", parentId);
	}

	public final String getId() {
		return attributes.getAttribute("id");
	}

	public final void setId(String id) {
		attributes.setAttribute("id", id);
	}

	public final String getParentId() {
		return attributes.getAttribute("parentId");
	}

	public final void setParentId(String parentId) {
		attributes.setAttribute("parentId", parentId);
	}
	
	protected final void setMetadata(Metadata m) {
		synchronized (lock2) {
			metadata = m;
		}
	}

	@Override
	public StringBuilder writeJson(StringBuilder output) {
		if (attributes != null) {
			this.addProperty("attributes", attributes);
		}

		if (metadata != null) {
			this.addProperty("metadata", metadata);
		}

		return super.writeJson(output);
	}
}
