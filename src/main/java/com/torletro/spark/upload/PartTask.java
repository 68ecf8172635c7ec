/*
 * Marker type for part uploads that run as plain Runnable work.
 */
package com.torletro.spark.upload;

public interface PartTask extends Runnable {
}
