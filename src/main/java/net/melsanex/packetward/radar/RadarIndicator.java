/*
 * Holds one indicator and matches it against a digest: risk level at least the minimum, expiry
 * strictly after now, and then the digest check delegated to RadarHash with the prefix and stored
 * suffix.
 */
package net.melsanex.packetward.radar;

import java.time.Instant;

public final class RadarIndicator {
    private final String suffix;
    private final int riskLevel;
    private final Instant expiresAt;

    public RadarIndicator(String suffix, int riskLevel, Instant expiresAt) {
        this.suffix = suffix;
        this.riskLevel = riskLevel;
        this.expiresAt = expiresAt;
    }

    public boolean matches(byte[] digest, String prefix, int minimumLevel, Instant now) {
        return riskLevel >= minimumLevel && expiresAt.isAfter(now) && RadarHash.matches(digest, prefix, suffix);
    }
}
