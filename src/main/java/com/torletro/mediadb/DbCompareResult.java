/*
 * Outcome of compareDatabases: negative values mean no full comparison ran, zero means equal,
 * positive means a difference.
 */
package com.torletro.mediadb;

public enum DbCompareResult {
    LACK_ANOTHER_DB(-3),
    INTERNAL_ERROR(-2),
    DISABLED(-1),
    SAME(0),
    DIFFERENT(1),
    DIFFERENT_COUNT(2);

    final int value;

    DbCompareResult(int v) { value = v; }
}
