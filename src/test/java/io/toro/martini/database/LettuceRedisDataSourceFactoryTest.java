/*
 * Checks the Lettuce-backed sources end to end against a live Redis: pooled command connections,
 * custom-codec connections, pub/sub connections, pool limits, closing, offline refusal and the
 * fixed-state wrapper. Each test builds its source through running(), which stores it in the
 * source field so that closeSource gives it back to the factory even when an assertion fails.
 * options() builds client options that differ between tests only in socket, TLS, connection
 * options and pool size. Several tests reach into the package-visible connectionPool to count
 * active and idle connections.
 */
package io.toro.martini.database;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the jobs of the data source module against the Redis named by REDIS_URI
 * (redis://127.0.0.1:6379 by default).
 */
class LettuceRedisDataSourceFactoryTest {

    /**
     * Read once per class load; with REDIS_URI unset every test talks to a local Redis on the
     * default port.
     */
    static final String URI = Objects.requireNonNullElse(System.getenv("REDIS_URI"), "redis://127.0.0.1:6379");

    private final LettuceRedisDataSourceFactory factory = new LettuceRedisDataSourceFactory();
    private LettuceRedisDataSource source;

    /**
     * Runs even after a test closed the source itself, so closing through the factory twice must
     * not throw.
     */
    @AfterEach
    void closeSource() {
        if (source != null) {
            factory.close(source);
        }
    }

    static RedisDatabase.ClientOptions options(RedisDatabase.SocketOptions socket, RedisDatabase.SslOptions ssl,
                                               RedisDatabase.ConnectionOptions connection, int maxTotal) {
        // blockWhenExhausted is false, so with maxWaitMillis -1 an exhausted pool refuses a borrow
        // at once instead of waiting; the exhausted-pool tests depend on that.
        RedisDatabase.ConnectionPoolOptions pool = new RedisDatabase.ConnectionPoolOptions(maxTotal, 8, 0, true,
                false, -1, 1800000, -1, 3, 10000, false, false, false, false, -1, false, false, null, null, null);
        // requestQueueSize 100 is the value the config test reads back from a live connection.
        return new RedisDatabase.ClientOptions(true, true, false, false, false, 100,
                RedisDatabase.DisconnectedBehavior.REJECT_COMMANDS, socket, ssl, connection, pool);
    }

    /**
     * The name "cache" is what the offline error message quotes.
     */
    private LettuceRedisDataSource running(String password, RedisDatabase.ClientOptions options) {
        RedisDatabase config = new RedisDatabase("cache", URI, password, options);
        // Fails early if the factory would not accept a RedisDatabase.
        assertTrue(factory.supports(config));
        source = factory.createRunning(config);
        return source;
    }

    @Test
    void runningSourceHonoursItsConfig() {
        running(null, options(new RedisDatabase.SocketOptions(1234, true, true), null, null, 8));
        assertEquals(Database.Status.RUNNING, source.getStatus());
        assertInstanceOf(RedisClient.class, source.getJNDIObject());
        try (LettuceRedisConnection connection = source.getDatabaseConnection()) {
            assertEquals(100, connection.getOptions().getRequestQueueSize());
            assertEquals(Duration.ofMillis(1234), connection.getOptions().getSocketOptions().getConnectTimeout());
            assertEquals("PONG", connection.sync().ping());
        }
        // The lambda is a Database because name() is its only abstract method; any config that is
        // not a RedisDatabase must be rejected.
        assertFalse(factory.supports(() -> "other"));
    }

    @Test
    void wrongPasswordIsRefused() {
        running("wrong-password", null);
        DatabaseException e = assertThrows(DatabaseException.class, () -> source.getDatabaseConnection());
        // The authentication failure surfaces as a failed pool borrow, wrapped in
        // DatabaseException with this fixed message.
        assertEquals("Cannot retrieve connection from pool", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void pooledConnectionRunsCommandsAndGoesBackToThePool() throws Exception {
        running(null, null);
        LettuceRedisConnection connection = source.getDatabaseConnection();
        RedisCommands<String, String> sync = connection.sync();
        sync.set("test:pooled", "one");
        // The async API runs on the same connection, so it sees the value just set through sync.
        assertEquals("one", connection.async().get("test:pooled").get(5, TimeUnit.SECONDS));
        assertTrue(connection.isValid(1, TimeUnit.SECONDS));
        // A pooled connection refuses changes to its timeout and auto-flush setting.
        assertThrows(UnsupportedOperationException.class, () -> connection.setTimeout(Duration.ofSeconds(1)));
        assertThrows(UnsupportedOperationException.class, () -> connection.setAutoFlushCommands(false));

        LettuceRedisRunningDataSource running = (LettuceRedisRunningDataSource) source;
        // Borrowing moves one connection to active; close hands it back, so active drops from 1 to
        // 0 and idle rises from 0 to 1.
        assertEquals(1, running.connectionPool.getNumActive());
        connection.close();
        assertEquals(0, running.connectionPool.getNumActive());
        assertEquals(1, running.connectionPool.getNumIdle());
    }

    @Test
    @SuppressWarnings("unchecked")
    void isValidGivesFalseWhenThePingFailsAndKeepsTheTimeout() throws Exception {
        running(null, null);
        LettuceRedisConnection connection = source.getDatabaseConnection();
        Duration timeout = connection.getTimeout();
        // A blocked pop holds back the pings: the first check times out, the second cannot lock.
        connection.async().blpop(3, "test:blocked");
        // Runs on another thread so that both checks overlap while the pop holds the connection
        // for 3 seconds.
        CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(
                () -> connection.isValid(1000, TimeUnit.MILLISECONDS));
        Thread.sleep(100);
        assertFalse(connection.isValid(500, TimeUnit.MILLISECONDS));
        assertFalse(first.get());
        // Neither failed check may leave its own timeout on the connection.
        assertEquals(timeout, connection.getTimeout());
        connection.close();

        // Nothing listens on port 1, so a wrapper built with this config must report invalid even
        // though the subscriber it wraps is live.
        RedisDatabase unreachable = new RedisDatabase("gone", "redis://127.0.0.1:1", null, null);
        try (LettuceRedisPubSubConnection subscriber = source.getDatabasePubSubConnection()) {
            assertFalse(LettuceRedisPubSubConnection.create(subscriber, unreachable).isValid(1, TimeUnit.SECONDS));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void customCodecConnectionRunsCommandsAndIsClosed() {
        running(null, null);
        // A codec other than the default gives a connection typed to that codec, here raw byte
        // arrays for keys and values.
        LettuceRedisConnection connection = source.getDatabaseConnection(ByteArrayCodec.INSTANCE);
        RedisCommands<byte[], byte[]> sync = connection.sync();
        sync.set("test:bytes".getBytes(StandardCharsets.UTF_8), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, sync.get("test:bytes".getBytes(StandardCharsets.UTF_8)));
        connection.close();
        // Unlike the pooled String connection above, closing this one leaves it closed rather than
        // idle in a pool.
        assertFalse(connection.isOpen());
    }

    @Test
    void pubSubConnectionsGetWhatIsPublished() throws Exception {
        // Pool size 1 with a 2500 ms connection timeout: the publisher holds the command pool's
        // only connection for the whole test, so pub/sub connections must come from pools of their
        // own.
        running(null, options(null, null, new RedisDatabase.ConnectionOptions(true, 2500), 1));
        try (LettuceRedisConnection publisher = source.getDatabaseConnection()) {
            LettuceRedisPubSubConnection subscriber = source.getDatabasePubSubConnection();
            assertEquals(Duration.ofMillis(2500), subscriber.getTimeout());
            assertTrue(subscriber.isValid(1, TimeUnit.SECONDS));
            assertEquals("hello", receive(subscriber, publisher, "test:channel"));
            // Ends the subscription before the connection goes back to its pool.
            subscriber.sync().unsubscribe("test:channel");
            subscriber.close();
            // The pool holds one connection: a second one is had only if the first went back.
            source.getDatabasePubSubConnection().close();

            // ByteArrayCodec yields byte[] messages, hence the cast and decoding.
            LettuceRedisPubSubConnection bytes = source.getDatabasePubSubConnection(ByteArrayCodec.INSTANCE);
            assertEquals("hello", new String((byte[]) receive(bytes, publisher, "test:channel".getBytes())));
            bytes.close();
            // Succeeds only because the byte-array connection above went back to its pool.
            source.getDatabasePubSubConnection(ByteArrayCodec.INSTANCE).close();
            // Another codec gets a pool of its own.
            LettuceRedisPubSubConnection text = source.getDatabasePubSubConnection(StringCodec.UTF8);
            assertEquals("hello", receive(text, publisher, "test:channel"));
            text.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object receive(LettuceRedisPubSubConnection subscriber, LettuceRedisConnection publisher,
                                  Object channel) throws InterruptedException {
        // Capacity 1: offer drops any further message instead of blocking the listener, and poll
        // returns null after 5 seconds if none came, which fails the caller's assertEquals.
        BlockingQueue<Object> messages = new ArrayBlockingQueue<>(1);
        subscriber.addListener(new RedisPubSubAdapter<>() {
            @Override
            public void message(Object ch, Object message) {
                messages.offer(message);
            }
        });
        // Subscribing before publishing matters, since Redis delivers a published message only to
        // channels already subscribed.
        subscriber.sync().subscribe(channel);
        // Always publishes on the String channel name; a byte[] channel with the same bytes names
        // the same channel on the server.
        publisher.sync().publish("test:channel", "hello");
        return messages.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void exhaustedPoolRefusesAConnection() {
        running(null, options(null, null, null, 1));
        LettuceRedisConnection first = source.getDatabaseConnection();
        // With maxTotal 1 and no blocking, the second borrow fails at once with the pool message.
        DatabaseException e = assertThrows(DatabaseException.class, () -> source.getDatabaseConnection());
        assertEquals("Cannot retrieve connection from pool", e.getMessage());
        first.close();
        // Closing the first connection frees the single slot, so a new borrow succeeds.
        source.getDatabaseConnection().close();
    }

    @Test
    void closedSourceRefusesConnections() throws Exception {
        LettuceRedisRunningDataSource running = (LettuceRedisRunningDataSource) running(null, null);
        factory.close(running);
        // Closing through the factory closes the pool and shuts the client down, so both the raw
        // client and both connection getters throw IllegalStateException rather than
        // DatabaseException.
        assertTrue(running.connectionPool.isClosed());
        assertThrows(IllegalStateException.class, () -> ((RedisClient) running.getJNDIObject()).connect());
        assertThrows(IllegalStateException.class, () -> running.getDatabaseConnection());
        assertThrows(IllegalStateException.class, () -> running.getDatabaseConnection(ByteArrayCodec.INSTANCE));
        // A second close on the source itself must not throw.
        running.close();

        OfflineDataSource other = new OfflineDataSource(running.getConfig()) {
            @Override
            public Connection getDatabaseConnection() {
                return null;
            }
        };
        // A source the factory did not build, here an anonymous offline one, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.close(other));
    }

    @Test
    void offlineSourceRefusesEveryConnection() {
        // Every getter, with or without a codec and for pub/sub too, must throw DatabaseException
        // naming the source: with the name "cache" the message reads "DataSource 'cache' is not
        // running".
        LettuceRedisDataSource offline = factory.createOffline(new RedisDatabase("cache", URI, null, null));
        assertEquals(Database.Status.OFFLINE, offline.getStatus());
        String expected = "DataSource 'cache' is not running";
        assertEquals(expected, assertThrows(DatabaseException.class, offline::getDatabaseConnection).getMessage());
        assertEquals(expected, assertThrows(DatabaseException.class,
                () -> offline.getDatabaseConnection(ByteArrayCodec.INSTANCE)).getMessage());
        assertEquals(expected, assertThrows(DatabaseException.class,
                offline::getDatabasePubSubConnection).getMessage());
        assertEquals(expected, assertThrows(DatabaseException.class,
                () -> offline.getDatabasePubSubConnection(ByteArrayCodec.INSTANCE)).getMessage());
    }

    @Test
    void fixedStateSourceDelegatesAllButClose() {
        // Config and JNDI object are the same instances as the wrapped source's, not copies.
        FixedStateLettuceRedisDataSource fixed = new FixedStateLettuceRedisDataSource(running(null, null));
        assertSame(source.getConfig(), fixed.getConfig());
        assertSame(source.getJNDIObject(), fixed.getJNDIObject());
        assertEquals(Database.Status.RUNNING, fixed.getStatus());
        try (LettuceRedisConnection connection = fixed.getDatabaseConnection()) {
            assertEquals("PONG", connection.sync().ping());
        }
        // The wrapper refuses close, and closing it through the factory leaves the wrapped source
        // open, as the borrow below shows.
        assertThrows(UnsupportedOperationException.class, fixed::close);
        factory.close(fixed);
        fixed.getDatabaseConnection().close();
    }

    @Test
    void protocolIsFoundByItsScheme() {
        // fromString is called on one constant yet resolves any scheme: "rediss" maps to
        // STANDALONE_SSL, and an unknown scheme such as "http" throws.
        assertEquals(LettuceRedisProtocol.STANDALONE_SSL, LettuceRedisProtocol.STANDALONE.fromString("rediss"));
        assertThrows(IllegalArgumentException.class, () -> LettuceRedisProtocol.STANDALONE.fromString("http"));
    }
}
