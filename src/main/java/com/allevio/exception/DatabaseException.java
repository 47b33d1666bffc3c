/*
 * Unchecked exception for database errors that carries a message and, optionally, the underlying
 * cause, so callers need not declare it.
 */
package com.allevio.exception;

/**
 * DatabaseException - Unchecked wrapper for database errors
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
