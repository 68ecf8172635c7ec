/*
 * Bundles a public limit (default 200), an empty label and a fresh argument store.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.upnp.ActionArguments;

final class AccessSettings
{
	public int limit = 200;
	public String label = "";
	public ActionArguments store = new ActionArguments();
}
