/*
 * Thrown by BrowseNode when no child key is a prefix of the requested path.
 */
package com.torletro.spark.browse;

public final class NoSuchObjectException extends BrowseException {
	
	public NoSuchObjectException(String objectId) {
		super(objectId);
	}
}
