package com.torletro.i.api;

import com.torletro.network2.ResultStatus;

/** Indicates why an {@code ApiTask} could not be performed successfully. */
public final class ApiError {
	private final ResultStatus status;

	/**
	 * The {@code Exception} thrown during attempted execution (typically a {@code IOException}), or
	 * {@code null} if the task could not be performed because of an error status returned by the
	 * server.
	 */
	public final Exception exception;

	/**
	 * Constructor.
	 *
	 * @param status
	 *            The status returned by the server, or {@code null} if task could not be performed
	 *            because of an exception.
	 * @param exception
	 *            The {@code Exception} thrown during attempted execution (typically a
	 *            {@code IOException}), or {@code null} if the task performed successfully but the
	 *            server returned a non{@code OK} status.
	 */
	public ApiError(ResultStatus status, Exception exception) {
		this.status = status;
		this.exception = exception;
	}

	@Override
	public final String toString() {
		// An error status takes precedence over the exception in the text.
		if (status != null && status != ResultStatus.OK) {
			return "mStatus is not OK: " + status.toString();
		} else if (exception != null) {
			return exception.toString();
		} else {
			// Reached when both are null, or the status is OK with no exception.
			return "Both mStatus and mException are null";
		}
	}
}
