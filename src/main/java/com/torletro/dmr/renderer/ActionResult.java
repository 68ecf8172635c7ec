/*
 * Outcome of one action: a status code defaulting to 200, an empty message, and output arguments.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.ArgumentList;

final class ActionResult {

	public int statusCode;
	
	public String statusMessage;
	
	public ArgumentList outputArgs;
	
	public ActionResult() {
		this.statusCode = 200;
		this.statusMessage = "";
		this.outputArgs = new ArgumentList();
	}
	
}
