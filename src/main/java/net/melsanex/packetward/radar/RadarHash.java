package net.melsanex.packetward.radar;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RadarHash {
    private RadarHash() {
    }

    /**
     * SHA-256 over the address bytes, so callers normalize the address first.
     */
    public static byte[] digest(InetAddress address) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(address.getAddress());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Compares prefix + suffix with the digest's hex in constant time.
     */
    public static boolean matches(byte[] digest, String prefix, String suffix) {
        return MessageDigest.isEqual(
            hex(digest).getBytes(StandardCharsets.US_ASCII),
            (prefix + suffix).getBytes(StandardCharsets.US_ASCII)
        );
    }
}
