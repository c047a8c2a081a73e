package io.toro.martini.database;

/**
 * The config of a Redis data source. {@code password} and {@code clientOptions} may be null.
 */
public record RedisDatabase(String name, String uri, String password, ClientOptions clientOptions)
        implements Database {

    /**
     * Named as Lettuce's {@code ClientOptions.DisconnectedBehavior}.
     */
    public enum DisconnectedBehavior {
        DEFAULT,
        ACCEPT_COMMANDS,
        REJECT_COMMANDS
    }

    /**
     * {@code socketOptions}, {@code sslOptions}, {@code connectionOptions} and
     * {@code connectionPoolOptions} may be null.
     */
    public record ClientOptions(boolean pingBeforeActivateConnection, boolean autoReconnect,
                                boolean cancelCommandsOnReconnectFailure, boolean publishOnScheduler,
                                boolean suspendReconnectOnProtocolFailure, int requestQueueSize,
                                DisconnectedBehavior disconnectedBehavior, SocketOptions socketOptions,
                                SslOptions sslOptions, ConnectionOptions connectionOptions,
                                ConnectionPoolOptions connectionPoolOptions) {
    }

    /**
     * The tests show connectTimeoutMillis coming back as the connection's connect timeout: 1234
     * here becomes Duration.ofMillis(1234).
     */
    public record SocketOptions(long connectTimeoutMillis, boolean keepAlive, boolean tcpNoDelay) {
    }

    /**
     * A trust store alone is enough for a server that asks for no client certificate; the TLS test
     * leaves both keystore fields null and passes the trust store password as null or set.
     */
    public record SslOptions(SslProvider sslProvider, String keystoreFile, String keystorePassword,
                             String truststoreFile, String truststorePassword, boolean startTls) {

        public enum SslProvider {
            JDK,
            OPENSSL
        }
    }

    /**
     * Applied to each pub/sub connection handed out; a negative timeout keeps the connection's own.
     */
    public record ConnectionOptions(boolean autoFlushCommands, long connectionTimeoutMillis) {
    }

    /**
     * maxTotal caps how many connections one pool hands out at once: with 1, a second borrow is
     * refused until the first is closed, and each pub/sub codec gets a pool of its own with the
     * same cap.
     */
    public record ConnectionPoolOptions(int maxTotal, int maxIdle, int minIdle, boolean lifo, boolean fairness,
                                        long maxWaitMillis, long minEvictableIdleTimeMillis,
                                        long softMinEvictableIdleTimeMillis, int numTestsPerEvictionRun,
                                        long evictorShutdownTimeoutMillis, boolean testOnCreate,
                                        boolean testOnBorrow, boolean testOnReturn, boolean testWhileIdle,
                                        long timeBetweenEvictionRunsMillis, boolean blockWhenExhausted,
                                        boolean jmxEnabled, String evictionPolicyClassName, String jmxNameBase,
                                        String jmxNamePrefix) {
    }
}
