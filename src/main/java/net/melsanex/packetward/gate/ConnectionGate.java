/*
 * Decides asynchronously whether a connecting address may pass, using a radar lookup keyed by a
 * hash prefix. check allows at once for a null address, for block level 0, and for non-public or
 * bypassed addresses. Otherwise it hashes the normalized address, gives the radar only the first
 * five hex characters, and tests the full digest against the returned response locally. Lookup
 * failures and rate limits map to the configured policies. The package-private constructor accepts
 * a clock in place of the system UTC clock.
 */
package net.melsanex.packetward.gate;

import java.net.InetAddress;
import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import net.melsanex.packetward.config.RuntimeConfig;
import net.melsanex.packetward.net.IpAddressCodec;
import net.melsanex.packetward.radar.LookupResult;
import net.melsanex.packetward.radar.RadarHash;
import net.melsanex.packetward.radar.RadarLookup;

public final class ConnectionGate implements AutoCloseable
{
    private final RuntimeConfig config;
    private final RadarLookup radar;
    private final Clock clock;

    public ConnectionGate(RuntimeConfig config, RadarLookup radar)
    {
        this(config, radar, Clock.systemUTC());
    }

    ConnectionGate(RuntimeConfig config, RadarLookup radar, Clock clock)
    {
        this.config = config;
        this.radar = radar;
        this.clock = clock;
    }

    public CompletableFuture<GateDecision> check(InetAddress rawAddress)
    {
        if (rawAddress == null || config.getBlockLevel() == 0)
            return CompletableFuture.completedFuture(GateDecision.ALLOW);

        // Normalizing first means the public test, the bypass test and the hash all use the same
        // form of the address.
        InetAddress address = IpAddressCodec.normalize(rawAddress);
        if (!IpAddressCodec.isPublic(address) || config.isBypassed(address))
            return CompletableFuture.completedFuture(GateDecision.ALLOW);

        byte[] digest = RadarHash.digest(address);
        String hash = RadarHash.hex(digest);
        // The radar receives only this five-character prefix and the block level, and the full
        // digest stays here for matching.
        String hashPrefix = hash.substring(0, 5);
        return radar.lookup(hashPrefix, config.getBlockLevel()).handle((result, throwable) ->
        {
            // An exceptional completion, a null result and UNAVAILABLE all follow
            // unavailablePolicy. Because handle converts exceptions into a decision, lookup
            // failures do not fail the returned future.
            if (throwable != null || result == null || result.getKind() == LookupResult.Kind.UNAVAILABLE)
                return config.getUnavailablePolicy().decision();
            if (result.getKind() == LookupResult.Kind.RATE_LIMITED)
                return config.getRateLimitPolicy().decision();
            // The time is read when the lookup completes, not when check was called.
            Instant observedAt = clock.instant();
            boolean denied = result.getResponse().contains(
                digest,
                hashPrefix,
                config.getBlockLevel(),
                observedAt
            );
            return denied ? GateDecision.DENY : GateDecision.ALLOW;
        });
    }

    public RuntimeConfig getConfig()
    {
        return config;
    }

    /**
     * Applies the same policy as a radar outage.
     */
    public GateDecision unexpectedFailureDecision()
    {
        return config.getUnavailablePolicy().decision();
    }

    @Override
    public void close()
    {
        radar.close();
    }
}
