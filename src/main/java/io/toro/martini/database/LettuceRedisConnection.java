/*
 * Wraps one Lettuce connection for a caller, forwarding commands to it and handing it back through
 * a release callback when closed. An AtomicBoolean marks whether the wrapper is still active. Both
 * close and closeAsync clear it atomically, so only the first of them runs the callback and any
 * later close does nothing. The timeout and auto-flush setters throw, leaving those settings to
 * the data source configuration. Only isValid changes the timeout, and only briefly, while holding
 * the lock.
 */
package io.toro.martini.database;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.protocol.RedisCommand;
import io.lettuce.core.resource.ClientResources;

import java.time.Duration;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Lettuce database connection implementation
 *
 */
final class LettuceRedisConnection<K, V> implements Connection, StatefulRedisConnection<K, V> {

    private final StatefulRedisConnection<K, V> delegate;

    /**
     * Receives the underlying connection when this wrapper is closed; what happens to it, such as
     * pooling or closing, is decided by whoever supplied the callback.
     */
    private final Consumer<StatefulRedisConnection<K, V>> releaseHandle;

    /**
     * Used only by isValid, so concurrent validity checks cannot overwrite each other's temporary
     * timeout. Commands forwarded by the other methods do not take this lock.
     */
    private final ReentrantLock lock;

    /**
     * True from construction until the first close or closeAsync, and never set back to true.
     */
    private final AtomicBoolean isActive;

    private LettuceRedisConnection(StatefulRedisConnection<K, V> delegate,
                                   Consumer<StatefulRedisConnection<K,V>> releaseHandle) {
        this.delegate = Objects.requireNonNull(delegate, "null connection pool");
        this.releaseHandle = Objects.requireNonNull(releaseHandle, "null release handle");

        this.lock = new ReentrantLock();
        this.isActive = new AtomicBoolean(true);
    }

    /**
     * Static factory for the private constructor; the returned wrapper is active until closed.
     */
    static <K,V> LettuceRedisConnection create(
            StatefulRedisConnection<K,V> connection,
            Consumer<StatefulRedisConnection<K,V>> releaseHandle) {
        return new LettuceRedisConnection<>(connection, releaseHandle);
    }

    /**
     * Returns false at once after close, without touching the connection. Otherwise it pings with
     * the given timeout; for example, timeOut 2 with SECONDS sets a 2000 ms timeout for the ping
     * and then restores the previous one.
     */
    public boolean isValid(long timeOut, TimeUnit unit) {
        // compareAndSet(true, true) succeeds only while the value is true and never changes it, so
        // this acts as a plain read of the active flag.
        if (!isActive.compareAndSet(true, true)) {
            return false;
        }
        try {
            // A check that cannot take the lock in time reports invalid and leaves the timeout alone.
            if (!lock.tryLock(timeOut, unit)) {
                return false;
            }
            // The previous timeout is saved before it is replaced, and the finally block restores
            // it whether the ping succeeds or throws.
            Duration originalTimeout = delegate.getTimeout();
            try {
                delegate.setTimeout(Duration.ofMillis(TimeUnit.MILLISECONDS.convert(timeOut, unit)));
                delegate.sync().ping();
                return true;
            } finally {
                delegate.setTimeout(originalTimeout);
            }
        } catch (InterruptedException | RedisException e) {
            // Interruption while waiting for the lock and a Redis failure during the ping both
            // report the connection as invalid.
            return false;
        } finally {
            // The guard is needed because tryLock may have timed out or been interrupted;
            // unlocking a lock this thread does not hold would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public void close() throws DatabaseException {
        // Only the call that switches the flag from true to false releases the connection, so
        // closing twice cannot release it twice.
        if (!isActive.compareAndSet(true, false)) {
            return;
        }
        releaseHandle.accept(this.delegate);
    }

    @Override
    public CompletableFuture<Void> closeAsync() {
        if (!isActive.compareAndSet(true, false)) {
            return CompletableFuture.completedFuture(null);
        }
        // The release runs on runAsync's default executor, the common ForkJoinPool. The future
        // completes when the callback returns, or completes exceptionally if it throws.
        return CompletableFuture.runAsync(() -> {
           this.releaseHandle.accept(this.delegate);
        });
    }

    @Override
    public boolean isMulti() {
        return this.delegate.isMulti();
    }

    @Override
    public RedisCommands<K, V> sync() {
        return this.delegate.sync();
    }

    @Override
    public RedisAsyncCommands<K, V> async() {
        return this.delegate.async();
    }

    @Override
    public RedisReactiveCommands<K, V> reactive() {
        return this.delegate.reactive();
    }

    /**
     * The timeout belongs to the data source configuration; only isValid adjusts it, and only
     * temporarily.
     */
    @Override
    public void setTimeout(Duration timeout) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    @Override
    public Duration getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
        return this.delegate.dispatch(command);
    }

    @Override
    public Collection<RedisCommand<K, V, ?>> dispatch(Collection<? extends RedisCommand<K, V, ?>> redisCommands) {
        return this.delegate.dispatch(redisCommands);
    }

    @Override
    public boolean isOpen() {
        // Reports the underlying connection's state, not the wrapper's active flag, so it can
        // return true after this wrapper is closed.
        return this.delegate.isOpen();
    }

    @Override
    public ClientOptions getOptions() {
        return this.delegate.getOptions();
    }

    @Override
    public ClientResources getResources() {
        return this.delegate.getResources();
    }

    @Override
    public void reset() {
        this.delegate.reset();
    }

    @Override
    public void setAutoFlushCommands(boolean autoFlush) {
        throw new UnsupportedOperationException("Can only be configured in the data source configuration");
    }

    @Override
    public void flushCommands() {
        this.delegate.flushCommands();
    }
}
