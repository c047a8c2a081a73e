/*
 * Pub/sub form of AbstractLettuceRedisConnection. Construction, close, timeout handling and the
 * common forwarding live in the superclass. This class forwards the pub/sub command views,
 * listener registration, batch dispatch and options to the typed delegate from getDelegate. A
 * pooled instance borrows its connection when built and returns it to the pool on close; a
 * directly built one closes the connection itself.
 */
package io.toro.martini.database;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.protocol.RedisCommand;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.async.RedisPubSubAsyncCommands;
import io.lettuce.core.pubsub.api.reactive.RedisPubSubReactiveCommands;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;

import java.util.Collection;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class LettuceRedisPubSubConnection extends AbstractLettuceRedisConnection<LettuceRedisPubSubConnection, StatefulRedisPubSubConnection<Object, Object>> implements StatefulRedisPubSubConnection<Object, Object> {

    @SuppressWarnings("unchecked")
    public LettuceRedisPubSubConnection(GenericObjectPool connectionPool, RedisDatabase config) throws Exception {
        super(connectionPool, config);
    }

    @SuppressWarnings("unchecked")
    public LettuceRedisPubSubConnection(StatefulRedisConnection connection, RedisDatabase config) {
        super(connection, config);
    }

    public static LettuceRedisPubSubConnection create(StatefulRedisPubSubConnection<Object,Object> connection, RedisDatabase config) {
        return new LettuceRedisPubSubConnection(connection, config);
    }

    /**
     * Takes a pool of pub/sub connections; the connection is borrowed here and goes back to this
     * pool when the wrapper is closed.
     */
    public static LettuceRedisPubSubConnection create(GenericObjectPool<StatefulRedisPubSubConnection> connectionPool, RedisDatabase config) throws Exception {
        return new LettuceRedisPubSubConnection(connectionPool, config);
    }

    @Override
    public RedisPubSubCommands<Object, Object> sync() {
        return getDelegate().sync();
    }

    @Override
    public RedisPubSubAsyncCommands<Object, Object> async() {
        return getDelegate().async();
    }

    @Override
    public RedisPubSubReactiveCommands<Object, Object> reactive() {
        return getDelegate().reactive();
    }

    @Override
    public void addListener(RedisPubSubListener<Object, Object> listener) {
        // The listener is registered on the underlying connection, not on this wrapper.
        getDelegate().addListener(listener);
    }

    @Override
    public void removeListener(RedisPubSubListener<Object, Object> listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public Collection<RedisCommand> dispatch(Collection collection) {
        // Raw-typed batch dispatch, forwarded unchanged to the pub/sub connection.
        return getDelegate().dispatch(collection);
    }

    @Override
    public ClientOptions getOptions() {
        // Comes from the underlying connection; these are the client's options, set when the
        // RedisClient was built.
        return getDelegate().getOptions();
    }
}
