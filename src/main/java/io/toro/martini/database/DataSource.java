/*
 * Defines what every data source offers: its config, a connection on demand, a running or offline
 * status, and an object bound for it.
 */
package io.toro.martini.database;

/**
 * A data source built from a {@link Database} config.
 */
public interface DataSource {

    Database getConfig();

    Connection getDatabaseConnection() throws DatabaseException;

    Database.Status getStatus();

    /**
     * The object bound in JNDI for this source.
     */
    Object getJNDIObject();
}
