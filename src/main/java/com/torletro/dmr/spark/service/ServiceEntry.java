/*
 * Service record that adds a string value, empty by default.
 */
package com.torletro.dmr.spark.service;

public final class ServiceEntry extends ServiceBase {
	public String value = "";
}
