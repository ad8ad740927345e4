/*
 * Turns network failures into a checked exception that carries a NetworkStatus. fromIOException
 * sorts an IOException by its type and hands socket exceptions to fromSocketException. That method
 * reads the OS errno of the cause through ErrnoHelper and falls back to the message text or the
 * exception type. Each status supplies the message text and says through isTransient whether it
 * counts as transient.
 */
package com.milerio.stdio.exception;

import android.system.OsConstants;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import com.milerio.stdio.util.ErrnoHelper;

public class NetworkException extends Exception {
    public enum NetworkStatus {
        FAILED,
        TIMEOUT,
        NET_UNREACH,
        HOST_UNREACH,
        CONN_CLOSED,
        CONN_ABORTED,
        CONN_REFUSED,
        AUTH_FAILED,
        SSL_FAILED,
        NOT_CONNECTED,
        NO_CLIENT_CONNECTED,
        IO_ERROR,
        INVALID_CHARSET,
        INVALID_CONTENT_TYPE;

        @Override
        public String toString() {
            switch (this) {
                case FAILED:
                    return "Unspecified error";
                case TIMEOUT:
                    return "Timeout";
                case NET_UNREACH:
                    return "Network unreachable";
                case HOST_UNREACH:
                    return "Host unreachable";
                case CONN_CLOSED:
                    return "Connection closed";
                case CONN_ABORTED:
                    return "Connection aborted";
                case CONN_REFUSED:
                    return "Connection refused";
                case AUTH_FAILED:
                    return "Authentication failed";
                case SSL_FAILED:
                    return "SSL failed";
                case NOT_CONNECTED:
                    return "Not connected";
                case NO_CLIENT_CONNECTED:
                    return "No client connected";
                case IO_ERROR:
                    return "IO error";
                case INVALID_CHARSET:
                    return "Invalid charset";
                default:
                    return "Unknown error";
            }
        }

        /**
         * A transient error may be gone on a new connection; the others need new settings.
         */
        public boolean isTransient() {
            // Only these four statuses are permanent; every other one, including FAILED and
            // IO_ERROR, counts as transient.
            switch (this) {
                case AUTH_FAILED:
                case SSL_FAILED:
                case INVALID_CHARSET:
                case INVALID_CONTENT_TYPE:
                    return false;
                default:
                    return true;
            }
        }
    }

    private NetworkStatus status;

    public NetworkStatus getStatus() {
        return status;
    }

    /**
     * The checks run in order and the first match wins; any IOException not matched falls through
     * to IO_ERROR, so the result is never null.
     */
    public static NetworkException fromIOException(IOException e) {
        NetworkException result;
        if (e instanceof UnknownHostException) {
            result = new NetworkException(NetworkStatus.HOST_UNREACH, e);
        } else if (e instanceof SocketException) {
            result = fromSocketException((SocketException) e);
        } else if (e instanceof SocketTimeoutException) {
            result = new NetworkException(NetworkStatus.TIMEOUT, e);
        } else if (e instanceof SSLException) {
            result = new NetworkException(NetworkStatus.SSL_FAILED, e);
        } else {
            result = new NetworkException(NetworkStatus.IO_ERROR, e);
        }
        return result;
    }

    private static NetworkException fromSocketException(SocketException e) {
        // On devices below API 21, or when the cause is not an ErrnoException, this is 0 and the
        // message-text branch below is used instead.
        int errno = ErrnoHelper.getErrno(e.getCause());
        NetworkException result = null;
        if (errno == 0) {
            String message = e.getMessage();
            // Example: "Network is unreachable" contains the word at index 11, so it maps to
            // NET_UNREACH; messages without the word leave result null for the fallback below.
            if (message != null && message.indexOf("unreachable") > 0) {
                result = new NetworkException(NetworkStatus.NET_UNREACH, e);
            }
        } else {
            if (errno == OsConstants.ENETUNREACH) {
                result = new NetworkException(NetworkStatus.NET_UNREACH, e);
            } else if (errno == OsConstants.ETIMEDOUT) {
                result = new NetworkException(NetworkStatus.TIMEOUT, e);
            } else if (errno == OsConstants.ECONNABORTED) {
                result = new NetworkException(NetworkStatus.CONN_ABORTED, e);
            } else if (errno == OsConstants.ECONNRESET) {
                result = new NetworkException(NetworkStatus.CONN_ABORTED, e);
            } else if (errno == OsConstants.ECONNREFUSED) {
                result = new NetworkException(NetworkStatus.CONN_REFUSED, e);
            }
        }
        // Reached when no errno or message rule matched; a ConnectException is then treated as an
        // unreachable host.
        if (result == null) {
            if (e instanceof ConnectException) {
                result = new NetworkException(NetworkStatus.HOST_UNREACH, e);
            } else {
                // This constructor takes e's message but chains e's own cause, so e itself does
                // not appear in the cause chain and the status is FAILED.
                result = new NetworkException(e);
            }
        }
        return result;
    }

    public NetworkException(NetworkStatus status) {
        super(status.toString());
        this.status = status;
    }

    public NetworkException(NetworkStatus status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public NetworkException(Throwable cause) {
        // The message is the cause's message when there is one, otherwise "Unspecified error"; the
        // chained cause is the cause's cause, or null for a null argument.
        super(cause != null && cause.getMessage() != null ? cause.getMessage() : NetworkStatus.FAILED.toString(),
                cause != null ? cause.getCause() : null);
        status = NetworkStatus.FAILED;
    }
}
