/*
 * Integer constants for the task queue's idle and busy states.
 */
package com.torletro.network2;

public final class NetworkState {

	public static final int IDLE = 1,
		BUSY = 2;
	private static final int[] STATES = new int[]{IDLE, BUSY};

	protected NetworkState() {
	}
}
