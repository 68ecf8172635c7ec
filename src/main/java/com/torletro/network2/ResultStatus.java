/*
 * A two-valued outcome flag, either OK or ERROR.
 */
package com.torletro.network2;

public enum ResultStatus {
	OK,
	ERROR
}
