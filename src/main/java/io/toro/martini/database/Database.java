/*
 * Gives each data source config a name and lists the two states a source can be in.
 */
package io.toro.martini.database;

/**
 * The configuration of a data source.
 */
public interface Database {

    String name();

    enum Status {
        RUNNING,
        OFFLINE
    }
}
