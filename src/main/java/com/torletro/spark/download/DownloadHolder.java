/*
 * Public final class with no members, so it declares nothing callable.
 */
package com.torletro.spark.download;

public final class DownloadHolder {
}
