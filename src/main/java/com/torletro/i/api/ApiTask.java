package com.torletro.i.api;

/** Base class for classes that perform a communication with a server. */
public abstract class ApiTask {
	/** Routine that performs the task. */
	public abstract void run();

	/** Routine that reports an error of the task. */
	public abstract void fail(final ApiError error);
}
