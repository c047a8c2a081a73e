/*
 * Shows the whole caller path: build a running source from a URI, borrow a command connection and
 * a pub/sub connection together, then close the source through the factory. Arguments after the
 * URI are written with SET and read back with GET in the same order. The pub/sub part subscribes
 * first, publishes through the command connection, and waits up to 5 seconds for the listener to
 * fire.
 */
package io.toro.martini.database;

import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example caller: stores the {@code key=value} arguments through a pooled connection, reads them
 * back, and publishes one message to a channel that a pub/sub connection of the same source
 * subscribes to.
 *
 * Usage: {@code RedisExample redis://HOST:PORT [key=value ...]}
 */
public final class RedisExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        LettuceRedisDataSourceFactory factory = new LettuceRedisDataSourceFactory();
        // No password and no client options, so the URI alone decides where and how to connect.
        LettuceRedisRunningDataSource source = factory.createRunning(new RedisDatabase("example", args[0], null, null));
        try (LettuceRedisConnection connection = source.getDatabaseConnection();
             LettuceRedisPubSubConnection pubSub = source.getDatabasePubSubConnection()) {
            RedisCommands<String, String> commands = connection.sync();
            for (int i = 1; i < args.length; i++) {
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" stores "b=c" under
                // "a"; an argument with no '=' leaves one element and pair[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] pair = args[i].split("=", 2);
                commands.set(pair[0], pair[1]);
            }
            for (int i = 1; i < args.length; i++) {
                String key = args[i].split("=", 2)[0];
                System.out.println(key + "=" + commands.get(key));
            }

            // Counted down by the listener thread, letting main wait for exactly one message.
            CountDownLatch received = new CountDownLatch(1);
            pubSub.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(Object channel, Object message) {
                    System.out.println("received on " + channel + ": " + message);
                    received.countDown();
                }
            });
            // Subscribing before publishing matters: Redis drops a message published before the
            // channel has a subscriber.
            pubSub.sync().subscribe("example-channel");
            commands.publish("example-channel", "hello from the example");
            if (!received.await(5, TimeUnit.SECONDS)) {
                System.out.println("no message received");
            }
        } finally {
            // Runs after try-with-resources has closed both connections, so the source is closed
            // last.
            factory.close(source);
        }
    }
}
