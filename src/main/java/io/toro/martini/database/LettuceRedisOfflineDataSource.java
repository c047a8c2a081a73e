/*
 * Represents a Redis data source that is not running. It keeps its configuration for inspection,
 * but every connection request, plain or pub/sub, with or without a codec, throws
 * DatabaseException.
 */
package io.toro.martini.database;

import io.lettuce.core.codec.RedisCodec;

final class LettuceRedisOfflineDataSource extends OfflineDataSource implements LettuceRedisDataSource  {

    private LettuceRedisOfflineDataSource(RedisDatabase config) {
        super(config);
    }

    static LettuceRedisOfflineDataSource of(RedisDatabase config) {
        return new LettuceRedisOfflineDataSource(config);
    }


    @Override
    public LettuceRedisConnection getDatabaseConnection() throws DatabaseException {
        // The message carries the configured name; a source named cache gives "DataSource 'cache'
        // is not running".
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public LettuceRedisConnection getDatabaseConnection(RedisCodec codec) throws DatabaseException {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection() throws DatabaseException {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection(RedisCodec codec) throws DatabaseException {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public RedisDatabase getConfig() {
        // The constructor only receives a RedisDatabase, which it passes to super, so this cast
        // matches what was stored.
        return (RedisDatabase) super.getConfig();
    }
}
