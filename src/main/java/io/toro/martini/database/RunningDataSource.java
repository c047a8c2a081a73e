/*
 * Holds the config of a running source and fixes its status to RUNNING; subclasses supply the
 * connections and the JNDI object.
 */
package io.toro.martini.database;

/**
 * Base of a data source that is running.
 */
public abstract class RunningDataSource implements DataSource {

    private final Database config;

    protected RunningDataSource(Database config) {
        this.config = config;
    }

    @Override
    public Database getConfig() {
        return config;
    }

    @Override
    public Database.Status getStatus() {
        return Database.Status.RUNNING;
    }
}
