/*
 * Creates offline or running Redis data sources from a generic Database configuration, and closes
 * them. A running source gets a new RedisClient built by LettuceRedisClientProvider from the same
 * configuration.
 */
package io.toro.martini.database;

import io.lettuce.core.RedisClient;

final class LettuceRedisDataSourceFactory implements DataSourceFactory {

    @Override
    public LettuceRedisOfflineDataSource createOffline(Database config) {
        // The cast throws ClassCastException for a non-Redis configuration; supports is the check
        // that tells the two apart.
        return LettuceRedisOfflineDataSource.of((RedisDatabase) config);
    }

    @Override
    public LettuceRedisRunningDataSource createRunning(Database config) {
        RedisDatabase redisConfig = (RedisDatabase) config;
        RedisClient redisClient = new LettuceRedisClientProvider().apply(redisConfig);
        return new LettuceRedisRunningDataSource(redisConfig, redisClient);
    }

    public void close(DataSource dataSource) {
        // Non-Lettuce sources are rejected. Lettuce sources other than running ones are accepted
        // but have nothing to close, so they are skipped.
        if (!(dataSource instanceof LettuceRedisDataSource)) {
            throw new IllegalArgumentException("Expecting a datasource of type " + LettuceRedisDataSource.class + ", but got: " + dataSource);
        }
        if (!(dataSource instanceof LettuceRedisRunningDataSource)) {
            return;
        }
        ((LettuceRedisRunningDataSource) dataSource).close();
    }

    public boolean supports(Database config) {
        return config instanceof RedisDatabase;
    }
}
