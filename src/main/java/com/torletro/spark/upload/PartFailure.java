/*
 * Pairs a failed part's 1-based index with the exception that ended it.
 */
package com.torletro.spark.upload;

final class PartFailure {
    int partIndex;
    Exception error;

    PartFailure(int index, Exception e) {
        this.partIndex = index;
        this.error = e;
    }
}
