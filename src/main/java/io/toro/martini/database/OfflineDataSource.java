/*
 * Holds the config of a source that is not running and fixes its status to OFFLINE, leaving
 * getDatabaseConnection to each subclass.
 */
package io.toro.martini.database;

/**
 * Base of a data source that is not running; it has no client to hand out.
 */
public abstract class OfflineDataSource implements DataSource {

    private final Database config;

    protected OfflineDataSource(Database config) {
        this.config = config;
    }

    @Override
    public Database getConfig() {
        return config;
    }

    @Override
    public Database.Status getStatus() {
        return Database.Status.OFFLINE;
    }

    @Override
    public Object getJNDIObject() {
        // Always null, so a caller reading the object from an offline source must be ready for
        // null.
        return null;
    }
}
