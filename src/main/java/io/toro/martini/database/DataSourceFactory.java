/*
 * Turns one config into either an offline or a running data source.
 */
package io.toro.martini.database;

/**
 * Builds data sources from their config.
 */
public interface DataSourceFactory {

    DataSource createOffline(Database config);

    DataSource createRunning(Database config);
}
