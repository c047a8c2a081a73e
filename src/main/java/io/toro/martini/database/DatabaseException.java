/*
 * Carries a message, and optionally the underlying cause, for failures to get or release a
 * connection; the tests match on the exact message text.
 */
package io.toro.martini.database;

/**
 * Thrown when a data source cannot hand out or release a connection. Unchecked, because the
 * connection wrappers declare it on Lettuce's {@code close()}, which throws no checked exception.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
