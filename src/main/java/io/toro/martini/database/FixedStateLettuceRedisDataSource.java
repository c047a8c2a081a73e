package io.toro.martini.database;

import io.lettuce.core.codec.RedisCodec;

/**
 * This is a fixed state lettuce redis data source. Intended to be used to hide
 * the close operation of the data source.
 *
 * All other methods are delegated to the underlying source.
 */
public final class FixedStateLettuceRedisDataSource implements LettuceRedisDataSource {

    /**
     * Every query and connection request goes to the delegate. Only close is blocked, so holders
     * can use a shared source but not shut it down.
     */
    private final LettuceRedisDataSource delegate;


    public FixedStateLettuceRedisDataSource(LettuceRedisDataSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public RedisDatabase getConfig() {
        return delegate.getConfig();
    }

    @Override
    public LettuceRedisConnection getDatabaseConnection() throws DatabaseException {
        return delegate.getDatabaseConnection();
    }

    @Override
    public LettuceRedisConnection getDatabaseConnection(RedisCodec codec) throws DatabaseException {
        return delegate.getDatabaseConnection(codec);
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection() throws DatabaseException {
        return delegate.getDatabasePubSubConnection();
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection(RedisCodec codec) throws DatabaseException {
        return delegate.getDatabasePubSubConnection(codec);
    }

    @Override
    public Database.Status getStatus() {
        return delegate.getStatus();
    }

    @Override
    public Object getJNDIObject() {
        return delegate.getJNDIObject();
    }

    /**
     * Always throws {@link UnsupportedOperationException}; this data source must not be closed.
     */
    @Override
    public void close() {
        // Because the type is Closeable, using it in try-with-resources throws this exception on
        // exit.
        throw new UnsupportedOperationException("Not allowed to close");
    }
}
