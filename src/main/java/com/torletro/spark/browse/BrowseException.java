/*
 * Checked base exception for browse failures; it carries only a message.
 */
package com.torletro.spark.browse;

public class BrowseException extends Exception {

	public BrowseException(String message) {
		super(message);
	}
}
