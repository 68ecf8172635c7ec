package com.torletro.media.utility;

import java.util.concurrent.ExecutionException;

/**
 * Lets checked exceptions pass through code that cannot declare them.
 */
public final class Unchecked {
    private Unchecked() {
    }

    /**
     * Throws the error (the cause, for an ExecutionException) unchanged when it is unchecked,
     * otherwise wrapped in a RuntimeException.
     */
    public static void rethrow(Throwable error) {
        // Only one level is unwrapped, and only when there is a cause.
        if (error instanceof ExecutionException && error.getCause() != null) {
            error = error.getCause();
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        // Checked exceptions, and an ExecutionException without a cause, end up wrapped here; the
        // method never returns normally.
        throw new RuntimeException(error);
    }
}
