/*
 * Lists the URI scheme for each Redis connection mode and looks a mode up by its scheme string.
 */
package io.toro.martini.database;

enum LettuceRedisProtocol {

    STANDALONE("redis"),
    STANDALONE_SSL("rediss"),
    STANDALONE_UNIX_DOMAIN_SOCKETS("redis-socket"),
    SENTINEL("redis-sentinel");

    private final String protocol;

    LettuceRedisProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return this.protocol;
    }

    /**
     * The match is exact and case-sensitive, so "REDIS" or null finds no constant and ends in
     * IllegalArgumentException.
     */
    public LettuceRedisProtocol fromString(String string) {
        for (LettuceRedisProtocol value : LettuceRedisProtocol.values()) {
            if (value.getProtocol().equals(string)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Protocol [" + string + "] not found");
    }
}
