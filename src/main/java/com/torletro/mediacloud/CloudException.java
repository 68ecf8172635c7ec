/*
 * Carries a cloud error category with its message, and turns other exceptions raised during
 * requests into that form. fromException checks types in a fixed order: interruption and
 * cancellation first, then an existing cloud exception as the cause or as the exception itself.
 * Network, parsing and TLS failures come next, and anything else maps to UNKNOWN.
 */
package com.torletro.mediacloud;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

public final class CloudException extends Exception
{
    public CloudError errorType;
    public final String message;
    /** The error text of the failed request, when there is one. */
    public String errorResponse;

    public CloudException(CloudError errorType, String message)
    {
        super(message);
        this.errorType = errorType;
        this.message = message;
    }

    public CloudException(CloudError errorType)
    {
        // The category's enum name serves as the message when none is given.
        this(errorType, errorType.name());
    }

    /** Builds the exception for an error code that the server answered. */
    public CloudException(int errorCode)
    {
        this(CloudError.fromCode(errorCode));
    }

    public final CloudError getErrorType()
    {
        return errorType;
    }

    public static CloudException toCloudException(Exception ex)
    {
        return fromException(ex);
    }

    public static CloudException fromException(Exception ex)
    {
        if (ex instanceof InterruptedException)
        {
            return new CloudException(CloudError.INTERRUPTED, ex.getMessage());
        }
        else if (ex instanceof CancellationException)
        {
            return new CloudException(CloudError.CANCELLED, ex.getMessage());
        }
        else if (ex.getCause() instanceof CloudException)
        {
            return (CloudException) ex.getCause();
        }
        else if (ex instanceof CloudException)
        {
            return (CloudException) ex;
        }
        else if (ex instanceof UnknownHostException)
        {
            return new CloudException(CloudError.UNKNOWN_HOST, ex.getMessage());
        }
        else if (ex instanceof ConnectTimeoutException)
        {
            return new CloudException(CloudError.CONNECTION_TIME_OUT, ex.getMessage());
        }
        else if (ex instanceof SocketTimeoutException)
        {
            return new CloudException(CloudError.SOCKET_TIME_OUT, ex.getMessage());
        }
        else if (ex instanceof JSONException)
        {
            return new CloudException(CloudError.SERVICE_TEMPORARILY_UNAVAILABLE, ex.getMessage());
        }
        else if (ex instanceof SSLException)
        {
            return new CloudException(CloudError.SERVICE_TEMPORARILY_UNAVAILABLE, ex.getMessage());
        }
        else if (ex instanceof HttpHostConnectException)
        {
            return new CloudException(CloudError.SERVER_REJECTED, ex.getMessage());
        }
        else
        {
            return new CloudException(CloudError.UNKNOWN, ex.getMessage());
        }
    }
}
