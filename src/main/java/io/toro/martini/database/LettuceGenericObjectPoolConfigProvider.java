/*
 * Builds an Apache Commons Pool configuration from a Redis database configuration's pool options.
 * When the client options or their pool options are absent, every pool setting keeps the library
 * default.
 */
package io.toro.martini.database;

import com.google.common.base.Strings;

import java.util.function.Function;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

final class LettuceGenericObjectPoolConfigProvider implements
        Function<RedisDatabase, GenericObjectPoolConfig> {


    @Override
    public GenericObjectPoolConfig apply(RedisDatabase config) {
        GenericObjectPoolConfig<Object> poolConfig = new GenericObjectPoolConfig<>();
        RedisDatabase.ClientOptions options = config.clientOptions();
        // Each level of options is checked for null separately, so a configuration with client
        // options but no pool options also gets an all-default pool configuration.
        if (options != null) {
            RedisDatabase.ConnectionPoolOptions opt = options.connectionPoolOptions();
            if (opt != null) {
                // Numeric and boolean settings are copied as given, with no range checking here,
                // so a configured value always replaces the default, zero included.
                poolConfig.setMaxTotal(opt.maxTotal());
                poolConfig.setMaxIdle(opt.maxIdle());
                poolConfig.setMinIdle(opt.minIdle());
                poolConfig.setLifo(opt.lifo());
                poolConfig.setFairness(opt.fairness());
                poolConfig.setMaxWaitMillis(opt.maxWaitMillis());
                poolConfig.setMinEvictableIdleTimeMillis(opt.minEvictableIdleTimeMillis());
                poolConfig.setSoftMinEvictableIdleTimeMillis(opt.softMinEvictableIdleTimeMillis());
                poolConfig.setNumTestsPerEvictionRun(opt.numTestsPerEvictionRun());
                poolConfig.setEvictorShutdownTimeoutMillis(opt.evictorShutdownTimeoutMillis());
                poolConfig.setTestOnCreate(opt.testOnCreate());
                poolConfig.setTestOnBorrow(opt.testOnBorrow());
                poolConfig.setTestOnReturn(opt.testOnReturn());
                poolConfig.setTestWhileIdle(opt.testWhileIdle());
                poolConfig.setTimeBetweenEvictionRunsMillis(opt.timeBetweenEvictionRunsMillis());
                poolConfig.setBlockWhenExhausted(opt.blockWhenExhausted());
                poolConfig.setJmxEnabled(opt.jmxEnabled());
                // The string settings are applied only when present, so a null keeps the pool's
                // default name. The eviction policy name is also skipped when empty.
                final String evictionPolicyClassName = opt.evictionPolicyClassName();
                if (evictionPolicyClassName != null && !Strings.isNullOrEmpty(evictionPolicyClassName)) {
                    poolConfig.setEvictionPolicyClassName(evictionPolicyClassName);
                }
                final String jmxNameBase = opt.jmxNameBase();
                if (jmxNameBase != null) {
                    poolConfig.setJmxNameBase(jmxNameBase);
                }
                final String jmxNamePrefix = opt.jmxNamePrefix();
                if (jmxNamePrefix != null) {
                    poolConfig.setJmxNamePrefix(jmxNamePrefix);
                }
            }

        }
        // A new configuration object is returned on every call, so a caller can change it without
        // affecting configurations built for other data sources.
        return poolConfig;
    }

}
