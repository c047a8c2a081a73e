/*
 * Starts a TLS-only redis-server on a free local port before any test and stops it after all of
 * them, so the test needs redis-server on the PATH and the tls resources on the file system. The
 * test then builds sources from a rediss URI and a trust store and checks that a pooled connection
 * answers PING.
 */
package io.toro.martini.database;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts its own TLS Redis (redis-server on a free port, with the throwaway CA and server
 * certificate under src/test/resources/tls) and connects to it through a trust store.
 */
class LettuceRedisTlsTest {

    private static Process redis;
    private static int port;
    private static Path tls;

    @BeforeAll
    static void startTlsRedis() throws Exception {
        // toURI resolves to a file path only while the resources sit in a directory, not inside a
        // jar.
        tls = Paths.get(LettuceRedisTlsTest.class.getResource("/tls").toURI());
        // Binding port 0 lets the system pick a free port, which is released again before
        // redis-server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // "--port 0" turns off the plain port, "--save" with an empty value turns off snapshots,
        // and "--tls-auth-clients no" lets clients connect without a certificate, matching the
        // null keystore below.
        redis = new ProcessBuilder("redis-server", "--port", "0", "--tls-port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--tls-auth-clients", "no",
                "--tls-cert-file", tls.resolve("server.crt").toString(),
                "--tls-key-file", tls.resolve("server.key").toString(),
                "--tls-ca-cert-file", tls.resolve("ca.crt").toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries up to 51 times, 100 ms apart, about 5 seconds in all, and rethrows the last
        // failure if the port never opens.
        for (int i = 0; ; i++) {
            // A plain TCP connect only shows the port is listening; no TLS handshake happens here.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopTlsRedis() {
        redis.destroy();
    }

    @Test
    void connectsThroughATrustStoreWithOrWithoutItsPassword() {
        LettuceRedisDataSourceFactory factory = new LettuceRedisDataSourceFactory();
        String truststore = tls.resolve("truststore.jks").toString();
        // The trust store must open both with no password and with "changeit".
        for (String password : new String[]{null, "changeit"}) {
            RedisDatabase.SslOptions ssl = new RedisDatabase.SslOptions(RedisDatabase.SslOptions.SslProvider.JDK,
                    null, null, truststore, password, false);
            LettuceRedisDataSource source = factory.createRunning(new RedisDatabase("tls", "rediss://localhost:" + port,
                    null, LettuceRedisDataSourceFactoryTest.options(null, ssl, null, 8)));
            try (LettuceRedisConnection connection = source.getDatabaseConnection()) {
                assertEquals("PONG", connection.sync().ping(), "trust store password " + password);
            } finally {
                // Closes each source even when PING fails, so the next loop pass starts fresh.
                factory.close(source);
            }
        }
    }
}
