package com.torvodor.reader.dao;

import java.io.IOException;

/**
 * Extends IOException, so callers that catch IOException also catch this.
 */
public class DaoException extends IOException {
	private static final long serialVersionUID = 0L;

	/**
     * Constructs a new {@code DaoException} that includes the current stack
     * trace.
     */
    public DaoException() {
    }

    /**
     * Constructs a new {@code DaoException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public DaoException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Construct a new {@code DaoException} with the specified cause.
     *
     * @param cause the cause to chain.
     */
    public DaoException(Throwable cause) {
        // Only the cause is set. getMessage() stays null because no message reaches the
        // superclass.
        super.initCause(cause);
    }

    /**
     * Construct a new {@code DaoException} with the specified cause and
     * detail message.
     *
     * @param message the detail message for this exception.
     * @param cause the cause to chain.
     */
    public DaoException(String message, Throwable cause) {
        // initCause succeeds only once. super(message) leaves the cause unset, so this first call
        // is allowed.
        super(message);
        super.initCause(cause);
    }
}
