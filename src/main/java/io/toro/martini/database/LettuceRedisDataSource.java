/*
 * Contract for a Redis data source that hands out Lettuce connections, plain or pub/sub,
 * optionally with a caller-supplied codec. close does nothing by default, so implementations with
 * nothing to release need not override it.
 */
package io.toro.martini.database;

import io.lettuce.core.codec.RedisCodec;

import java.io.Closeable;

public interface LettuceRedisDataSource extends DataSource, Closeable {

    @Override
    RedisDatabase getConfig();

    @Override
    LettuceRedisConnection getDatabaseConnection() throws DatabaseException;

    LettuceRedisConnection getDatabaseConnection(RedisCodec codec) throws DatabaseException;

    LettuceRedisPubSubConnection getDatabasePubSubConnection() throws DatabaseException;

    LettuceRedisPubSubConnection getDatabasePubSubConnection(RedisCodec codec) throws DatabaseException;

    /**
     * Does nothing by default.
     */
    @Override
    default void close() {
    }
}
