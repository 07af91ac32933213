/*
 * Asynchronous indicator lookup by prefix and minimum level, closable without checked exceptions.
 */
package net.melsanex.packetward.radar;

import java.util.concurrent.CompletableFuture;

public interface RadarLookup extends AutoCloseable {
    CompletableFuture<LookupResult> lookup(String prefix, int minimumLevel);

    @Override
    void close();
}
