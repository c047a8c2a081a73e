/*
 * Turns a Redis database configuration into a new Lettuce RedisClient. It parses the URI, maps the
 * client, socket and SSL options onto a ClientOptions builder, and sets the password on the URI.
 * It then creates the client from that URI and applies the built options. Each call creates a
 * separate client that the caller owns; isValid in AbstractLettuceRedisConnection, for one, shuts
 * its client down in a finally block.
 */
package io.toro.martini.database;

import com.google.common.base.Strings;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.SslOptions;

import java.io.File;
import java.time.Duration;
import java.util.function.Function;

final class LettuceRedisClientProvider implements Function<RedisDatabase,RedisClient> {

    @Override
    public RedisClient apply(RedisDatabase config) {
        ClientOptions.Builder opt = ClientOptions.builder();
        // The parsed URI is changed later (startTls, password) and is only read by
        // RedisClient.create further down, so those changes must stay before that call.
        RedisURI uri = RedisURI.create(config.uri());
        if (config.clientOptions() != null) {
            opt.pingBeforeActivateConnection(config.clientOptions().pingBeforeActivateConnection())
                    .autoReconnect(config.clientOptions().autoReconnect())
                    .cancelCommandsOnReconnectFailure(config.clientOptions().cancelCommandsOnReconnectFailure())
                    .publishOnScheduler(config.clientOptions().publishOnScheduler())
                    .suspendReconnectOnProtocolFailure(config.clientOptions().suspendReconnectOnProtocolFailure())
                    .requestQueueSize(config.clientOptions().requestQueueSize())
                    .disconnectedBehavior(ClientOptions.DisconnectedBehavior.valueOf(
                            config.clientOptions().disconnectedBehavior().toString()
                    ));
            // Socket options are built only when configured; the connect timeout is given in
            // milliseconds, so 5000 becomes a five-second Duration.
            if (config.clientOptions().socketOptions() != null) {
                RedisDatabase.SocketOptions sockOpt = config.clientOptions().socketOptions();
                opt.socketOptions(SocketOptions.builder()
                .connectTimeout(Duration.ofMillis(sockOpt.connectTimeoutMillis()))
                .keepAlive(sockOpt.keepAlive())
                .tcpNoDelay(sockOpt.tcpNoDelay()).build());
            }
            if (config.clientOptions().sslOptions() != null) {
                RedisDatabase.SslOptions sslOpt = config.clientOptions().sslOptions();
                SslOptions.Builder b = SslOptions.builder();
                // If the provider is neither JDK nor OPENSSL, no provider is chosen here and the
                // SslOptions builder keeps its own default.
                if (sslOpt.sslProvider() == RedisDatabase.SslOptions.SslProvider.JDK) {
                    b.jdkSslProvider();
                } else if (sslOpt.sslProvider() == RedisDatabase.SslOptions.SslProvider.OPENSSL) {
                    b.openSslProvider();
                }
                // A keystore is set only for a non-empty path, and its password is passed only
                // when non-empty; otherwise the keystore is loaded without one.
                if (sslOpt.keystoreFile() != null && !Strings.isNullOrEmpty(sslOpt.keystoreFile())) {
                    if (sslOpt.keystorePassword() != null && !Strings.isNullOrEmpty(sslOpt.keystorePassword())) {
                        b.keystore(new File(sslOpt.keystoreFile()), sslOpt.keystorePassword().toCharArray());
                    } else {
                        b.keystore(new File(sslOpt.keystoreFile()));
                    }
                }
                // For the truststore, any non-null password is passed, even an empty one; a null
                // password loads the file without one.
                if (sslOpt.truststoreFile() != null && !Strings.isNullOrEmpty(sslOpt.truststoreFile())) {
                    if (sslOpt.truststorePassword() != null) {
                        b.truststore(new File(sslOpt.truststoreFile()), sslOpt.truststorePassword());
                    } else {
                        b.truststore(new File(sslOpt.truststoreFile()));
                    }
                }
                opt.sslOptions(b.build());
                uri.setStartTls(sslOpt.startTls());
            }
        }

        // A null password leaves whatever credentials RedisURI.create parsed from the URI string
        // untouched.
        String password = config.password();
        if (password != null) {
            uri.setPassword(password);
        }

        RedisClient client = RedisClient.create(uri);
        // Options are applied to the client after it is created but before it is returned, so
        // every connection made from this client uses them.
        client.setOptions(opt.build());
        return client;
    }
}
