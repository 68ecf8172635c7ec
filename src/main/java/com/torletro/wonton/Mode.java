/*
 * Holds the two integer mode constants, ONE and TWO.
 */
package com.torletro.wonton;

final class Mode {
    public static final int ONE = 1;
    public static final int TWO = 2;

    private static final int[] VALUES = new int[] { ONE, TWO };

    protected Mode() {

    }
}
