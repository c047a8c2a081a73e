package io.toro.martini.database;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.protocol.RedisCommand;
import io.lettuce.core.resource.ClientResources;

import java.time.Duration;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Base class for various lettuce redis connection types.
 *
 * This wraps the underlying {@link io.lettuce.core.api.StatefulRedisConnection}
 */
abstract class AbstractLettuceRedisConnection<T extends AbstractLettuceRedisConnection, C extends StatefulRedisConnection<Object, Object>>
        implements Connection, StatefulRedisConnection<Object, Object> {

    /**
     * Used only by isValid to build a separate client, so validation never touches the wrapped
     * connection.
     */
    private final RedisDatabase config;

    /**
     * Stays null when wrapping a single connection; close then closes the delegate instead of
     * returning it to a pool.
     */
    private GenericObjectPool<StatefulRedisConnection> connectionPool = null;

    private final C delegate;

    @SuppressWarnings("unchecked")
    AbstractLettuceRedisConnection(GenericObjectPool<StatefulRedisConnection> connectionPool,
                                   RedisDatabase config) throws Exception {
        // If borrowObject throws, no wrapper is built and nothing has to be returned to the pool.
        this(connectionPool.borrowObject(), config);
        // Set after the delegating constructor, because this(...) must be the first statement.
        this.connectionPool = connectionPool;
    }

    @SuppressWarnings("unchecked")
    AbstractLettuceRedisConnection(StatefulRedisConnection<Object, Object> connection, RedisDatabase config) {
        this.config = Objects.requireNonNull(config, "config is null");
        this.delegate = (C) Objects.requireNonNull(connection, "connection is null");
        // Connection options are applied to every wrapped connection, whether borrowed or passed
        // in directly.
        if (config.clientOptions() != null) {
            RedisDatabase.ConnectionOptions copts = config.clientOptions().connectionOptions();
            if (copts != null) {
                delegate.setAutoFlushCommands(copts.autoFlushCommands());
                long timeout = copts.connectionTimeoutMillis();
                // A negative timeout keeps the connection's current timeout, while zero is
                // applied. For example, 5000 becomes a 5 second timeout.
                if (timeout >= 0) {
                    delegate.setTimeout(Duration.ofMillis(timeout));
                }
            }
        }
    }

    /**
     * Attempt a new connection to the database with the provided connection timeout to verify
     * if it is still responding and available
     *
     * @param timeOut The connection timeout
     * @param unit Timeout unit
     * @return True if the connection appears valid, in this case, if a redis client can be created
     * and no exception is thrown.
     */
    public boolean isValid(long timeOut, TimeUnit unit) {
        // Returns true only after a successful ping over a fresh client. Connect or ping failures
        // give false.
        RedisClient client = new LettuceRedisClientProvider().apply(config);
        try {
            try (StatefulRedisConnection<String, String> conn = client.connect()) {
                RedisCommands<String, String> sync = conn.sync();
                // For example, 2 SECONDS becomes 2000 ms.
                sync.setTimeout(Duration.ofMillis(unit.toMillis(timeOut)));
                sync.ping();
            }
        } catch (RedisException e) {
            return false;
        } finally {
            // Shuts the client down even when connect or ping throws, so its threads and sockets
            // are released.
            client.shutdown();
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void close() throws DatabaseException {
        // Pooled connections go back to the pool for reuse instead of being closed.
        if (connectionPool != null) {
            connectionPool.returnObject(delegate);
        } else {
            delegate.close();
        }
    }

    @Override
    public boolean isMulti() {
        return delegate.isMulti();
    }

    /**
     * Not supported: always throws {@link UnsupportedOperationException}. The timeout
     * must be configured with the data source configuration.
     *
     * @param timeout Maximum time to wait for a response. Must not be {@code null}.
     */
    @Override
    public void setTimeout(Duration timeout) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    /**
     * Not supported: always throws {@link UnsupportedOperationException}. The timeout
     * must be configured with the data source configuration.
     *
     * @param timeout Maximum time to wait for a response.
     * @param unit    Unit of time for the timeout.
     */
    public void setTimeout(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    @Override
    public Duration getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public <T> RedisCommand<Object, Object, T> dispatch(RedisCommand<Object, Object, T> command) {
        return delegate.dispatch(command);
    }

    @Override
    public Collection<RedisCommand<Object, Object, ?>> dispatch(Collection<? extends RedisCommand<Object, Object, ?>> redisCommands) {
        return delegate.dispatch(redisCommands);
    }

    @Override
    public CompletableFuture<Void> closeAsync() {
        return delegate.closeAsync();
    }

    @Override
    public boolean isOpen() {
        try {
            // Reports false instead of letting a RedisException reach the caller.
            return delegate.isOpen();
        } catch (RedisException e) {
            return false;
        }
    }

    @Override
    public ClientResources getResources() {
        return delegate.getResources();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    /**
     * Not supported: always throws {@link UnsupportedOperationException}. Auto flushing
     * must be configured with the data source configuration.
     *
     * @param autoFlush whether commands should be flushed automatically
     */
    @Override
    public void setAutoFlushCommands(boolean autoFlush) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    @Override
    public void flushCommands() {
        delegate.flushCommands();
    }

    /**
     * Exposes the raw connection; calls made on it bypass the unsupported timeout and auto-flush
     * setters.
     */
    public C getDelegate() {
        return delegate;
    }
}
