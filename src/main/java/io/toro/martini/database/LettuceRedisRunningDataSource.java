/*
 * Wraps a Lettuce RedisClient as a running data source that hands out plain and pub/sub Redis
 * connections, mostly from commons-pool2 pools. Plain default-codec connections are borrowed from
 * one pool and returned to it on release. Pub/sub connections come either from a shared pool or
 * from a per-codec pool built lazily in a concurrent map. An atomic running flag gates both
 * plain-connection overloads and lets close run only once; close shuts the client down, then
 * closes and clears every pool that was created.
 */
package io.toro.martini.database;

import com.google.common.annotations.VisibleForTesting;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.io.Closeable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.pool2.impl.GenericObjectPool;

final class LettuceRedisRunningDataSource extends RunningDataSource implements LettuceRedisDataSource, Closeable {

    /**
     * Shut down in close and exposed as the JNDI object.
     */
    private final RedisClient client;
    /**
     * Starts true and is set to false only by close; both getDatabaseConnection overloads reject
     * calls once it is false.
     */
    private final AtomicBoolean isRunning;
    /**
     * Package-visible for tests; connections borrowed from it go back to it through the release
     * callback given to LettuceRedisConnection.
     */
    @VisibleForTesting
    final GenericObjectPool<StatefulRedisConnection> connectionPool;
    private final GenericObjectPool<StatefulRedisPubSubConnection> connectionPubSubPool;
    /**
     * Not final because it is assigned lazily on the first codec-taking getDatabaseConnection
     * call, so it stays null until then.
     */
    private GenericObjectPool<StatefulRedisConnection> connectionPoolWithCustomCodec;
    /**
     * computeIfAbsent on a ConcurrentHashMap builds at most one pool per codec key, even when
     * threads race on the first call.
     */
    private final Map<RedisCodec, GenericObjectPool<StatefulRedisPubSubConnection>> connectionPubSubPoolsWithCustomCodec =
            new ConcurrentHashMap<>();

    LettuceRedisRunningDataSource(RedisDatabase config, RedisClient client) {
        super(config);
        this.client = Objects.requireNonNull(client, "client is null");
        // Both default pools share the same pool settings from the config, and their connections
        // are opened on demand by the client method reference.
        this.connectionPool = ConnectionPoolSupport.createGenericObjectPool(client::connect,
                new LettuceGenericObjectPoolConfigProvider().apply(config));
        this.isRunning = new AtomicBoolean(true);
        this.connectionPubSubPool = ConnectionPoolSupport.createGenericObjectPool(client::connectPubSub,
                new LettuceGenericObjectPoolConfigProvider().apply(config));
    }

    @Override
    public LettuceRedisConnection getDatabaseConnection() throws DatabaseException {
        // compareAndSet(true, true) never changes the flag and serves as an atomic read: it fails
        // only after close has run.
        if (!this.isRunning.compareAndSet(true, true)) {
            throw new IllegalStateException("The data source '" + getConfig().name()
                    + "' is already disconnected. A restart of the data source might be needed");
        }
        try {
            StatefulRedisConnection connection = this.connectionPool.borrowObject();
            // Passing returnObject as the release callback puts the connection back into the pool
            // instead of closing it.
            return LettuceRedisConnection.create(connection, this.connectionPool::returnObject);
        } catch (Exception e) {
            throw new DatabaseException("Cannot retrieve connection from pool", e);
        }
    }

    @Override
    public LettuceRedisConnection getDatabaseConnection(RedisCodec codec) throws DatabaseException {
       if (!this.isRunning.compareAndSet(true, true)) {
           throw new IllegalStateException("The data source '" + getConfig().name()
                   + "' is already disconnected. A restart of the data source might be needed");
       }
       // The pool is created once, with the codec of the first call; later calls with other codecs
       // do not replace it.
       if (this.connectionPoolWithCustomCodec == null) {
           this.connectionPoolWithCustomCodec = ConnectionPoolSupport.createGenericObjectPool(
                   () -> client.connect(codec),
                   new LettuceGenericObjectPoolConfigProvider().apply(getConfig()));
       }
        try {
            // Custom-codec connections are opened directly and closed on release
            StatefulRedisConnection connection = this.client.connect(codec);
            return LettuceRedisConnection.create(connection, StatefulConnection::close);
        } catch (Exception e) {
            throw new DatabaseException("Cannot retrieve connection from pool", e);
        }
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection() throws DatabaseException {
        try {
            // Unlike the codec overload, this passes the pool itself rather than a borrowed
            // connection.
            return LettuceRedisPubSubConnection.create(this.connectionPubSubPool, getConfig());
        } catch (Exception e) {
            throw new DatabaseException("Cannot retrieve PubSub connection from pool", e);
        }
    }

    @Override
    public LettuceRedisPubSubConnection getDatabasePubSubConnection(RedisCodec codec) throws DatabaseException {
        // Each codec gets its own pool, built on its first call.
        GenericObjectPool<StatefulRedisPubSubConnection> pool = this.connectionPubSubPoolsWithCustomCodec.computeIfAbsent(
                codec, c -> ConnectionPoolSupport.createGenericObjectPool(
                    () -> client.connectPubSub(codec),
                    new LettuceGenericObjectPoolConfigProvider().apply(getConfig())));
        try {
            // A borrow failure, including exhaustion under the pool settings, surfaces wrapped in
            // DatabaseException.
            return LettuceRedisPubSubConnection.create(pool.borrowObject(), getConfig());
        } catch (Exception e) {
            throw new DatabaseException("Cannot retrieve connection from pool", e);
        }
    }

    @Override
    public RedisDatabase getConfig() {
        // The cast relies on the constructor having passed a RedisDatabase to the superclass.
        return (RedisDatabase) super.getConfig();
    }

    @Override
    public Object getJNDIObject() {
        return this.client;
    }

    @Override
    public void close() {
        // Switching the flag from true to false lets only the first close proceed; later calls
        // return immediately.
        if (!this.isRunning.compareAndSet(true, false)) return;
        this.client.shutdown();
        this.connectionPool.close();
        this.connectionPool.clear();
        this.connectionPubSubPool.close();
        this.connectionPubSubPool.clear();
        // Covers every codec-specific pub/sub pool created so far, in whatever order the map
        // yields them.
        this.connectionPubSubPoolsWithCustomCodec.values().forEach(pool -> {
            pool.close();
            pool.clear();
        });
        // The custom-codec pool exists only after its overload has been called, so it may still
        // be null here.
        if (this.connectionPoolWithCustomCodec != null && !this.connectionPoolWithCustomCodec.isClosed()) {
            this.connectionPoolWithCustomCodec.close();
            this.connectionPoolWithCustomCodec.clear();
        }
    }
}
