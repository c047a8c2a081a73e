/*
 * Declares a closeable connection whose validity check takes a caller-chosen timeout and whose
 * close may throw the unchecked DatabaseException.
 */
package io.toro.martini.database;

import java.util.concurrent.TimeUnit;

/**
 * A connection handed out by a {@link DataSource}.
 */
public interface Connection extends AutoCloseable {

    boolean isValid(long timeOut, TimeUnit unit);

    @Override
    void close() throws DatabaseException;
}
