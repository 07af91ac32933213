/*
 * Validated, immutable form of PacketWardConfig that the gate reads at runtime. from copies each
 * setting and checks ranges. It replaces out-of-range or unrecognized values with defaults and
 * collects one warning text per replacement or skipped CIDR entry, which PacketWard logs. CIDR
 * strings are parsed once into CidrRange lists, and isTrustedProxy and isBypassed test an address
 * against them by a linear scan.
 */
package net.melsanex.packetward.config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melsanex.packetward.net.CidrRange;

public final class RuntimeConfig
{
    public static final int DEFAULT_BLOCK_LEVEL = 4;
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 1000;
    public static final int DEFAULT_REQUEST_TIMEOUT_MILLIS = 2000;

    private final int blockLevel;
    private final FailurePolicy unavailablePolicy;
    private final FailurePolicy rateLimitPolicy;
    private final int connectTimeoutMillis;
    private final int requestTimeoutMillis;
    private final ProxyProtocolMode proxyProtocolMode;
    private final List<CidrRange> trustedProxyCidrs;
    private final List<CidrRange> bypassCidrs;
    /**
     * Messages for every value from replaced or dropped, and empty when the file was fully valid.
     */
    private final List<String> warnings;

    private RuntimeConfig(
        int blockLevel,
        FailurePolicy unavailablePolicy,
        FailurePolicy rateLimitPolicy,
        int connectTimeoutMillis,
        int requestTimeoutMillis,
        ProxyProtocolMode proxyProtocolMode,
        List<CidrRange> trustedProxyCidrs,
        List<CidrRange> bypassCidrs,
        List<String> warnings
    )
    {
        this.blockLevel = blockLevel;
        this.unavailablePolicy = unavailablePolicy;
        this.rateLimitPolicy = rateLimitPolicy;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.requestTimeoutMillis = requestTimeoutMillis;
        this.proxyProtocolMode = proxyProtocolMode;
        // These lists are built inside from and are kept nowhere else, so the unmodifiable views
        // are the only handles to them.
        this.trustedProxyCidrs = Collections.unmodifiableList(trustedProxyCidrs);
        this.bypassCidrs = Collections.unmodifiableList(bypassCidrs);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    public static RuntimeConfig from(PacketWardConfig source)
    {
        // A null source behaves like a fresh default config.
        PacketWardConfig config = source == null ? new PacketWardConfig() : source;
        List<String> warnings = new ArrayList<>();
        int blockLevel = config.blockLevel;
        // Example: blockLevel 7 becomes 4 with a warning, while 0 is kept and later disables
        // lookups.
        if (blockLevel < 0 || blockLevel > 5)
        {
            warnings.add("blockLevel must be between 0 and 5; using " + DEFAULT_BLOCK_LEVEL);
            blockLevel = DEFAULT_BLOCK_LEVEL;
        }

        // The value comes from FailurePolicy.parse with ALLOW as its fallback, and isPolicy only
        // decides whether to warn. A null or blank entry always warns.
        FailurePolicy unavailable = FailurePolicy.parse(config.unavailablePolicy, FailurePolicy.ALLOW);
        if (!isPolicy(config.unavailablePolicy))
            warnings.add("unavailablePolicy must be ALLOW or DENY; using ALLOW");

        // Unlike unavailablePolicy, a bad rateLimitPolicy falls back to DENY.
        FailurePolicy rateLimited = FailurePolicy.parse(config.rateLimitPolicy, FailurePolicy.DENY);
        if (!isPolicy(config.rateLimitPolicy))
            warnings.add("rateLimitPolicy must be ALLOW or DENY; using DENY");

        int connectTimeout = config.connectTimeoutMillis;
        int requestTimeout = config.requestTimeoutMillis;
        // The connect timeout is settled first because the request timeout test compares against
        // it.
        if (connectTimeout < 100 || connectTimeout > 5000)
        {
            warnings.add("connectTimeoutMillis must be between 100 and 5000; using " + DEFAULT_CONNECT_TIMEOUT_MILLIS);
            connectTimeout = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        }
        // Example: connect 3000 with request 2500 fails the last test, so request becomes
        // max(2000, 3000) = 3000. Connect is capped at 5000, so the replacement never exceeds
        // 10000 and is never shorter than connect.
        if (requestTimeout < 250 || requestTimeout > 10000 || requestTimeout < connectTimeout)
        {
            warnings.add("requestTimeoutMillis must be between 250 and 10000 and not shorter than the connect timeout; using " + DEFAULT_REQUEST_TIMEOUT_MILLIS);
            requestTimeout = Math.max(DEFAULT_REQUEST_TIMEOUT_MILLIS, connectTimeout);
        }

        // As with the policies, parsing and the warning test run separately on the raw string.
        ProxyProtocolMode proxyProtocolMode = ProxyProtocolMode.parse(config.proxyProtocol);
        if (!isProxyMode(config.proxyProtocol))
            warnings.add("proxyProtocol must be OFF or REQUIRED_FROM_TRUSTED; using OFF");

        List<CidrRange> trusted = parseCidrs(config.trustedProxyCidrs, "trustedProxyCidrs", warnings);
        List<CidrRange> bypass = parseCidrs(config.bypassCidrs, "bypassCidrs", warnings);
        return new RuntimeConfig(blockLevel, unavailable, rateLimited, connectTimeout, requestTimeout, proxyProtocolMode, trusted, bypass, warnings);
    }

    private static boolean isPolicy(String value)
    {
        return value != null && ("ALLOW".equalsIgnoreCase(value.trim()) || "DENY".equalsIgnoreCase(value.trim()));
    }

    private static boolean isProxyMode(String value)
    {
        return value != null && ("OFF".equalsIgnoreCase(value.trim()) || "REQUIRED_FROM_TRUSTED".equalsIgnoreCase(value.trim()));
    }

    /**
     * A null list yields an empty result. Each entry that CidrRange.parse rejects with null is
     * named in a warning and skipped, so one bad entry does not drop the rest.
     */
    private static List<CidrRange> parseCidrs(List<String> values, String name, List<String> warnings)
    {
        List<CidrRange> result = new ArrayList<>();
        if (values == null)
            return result;

        for (String value : values)
        {
            CidrRange range = CidrRange.parse(value);
            if (range == null)
            {
                warnings.add("Ignoring invalid " + name + " entry: " + value);
                continue;
            }
            result.add(range);
        }
        return result;
    }

    public boolean isTrustedProxy(InetAddress address)
    {
        return contains(trustedProxyCidrs, address);
    }

    public boolean isBypassed(InetAddress address)
    {
        return contains(bypassCidrs, address);
    }

    /**
     * Returns at the first matching range. An empty list matches nothing, so with no bypassCidrs
     * no address is bypassed.
     */
    private static boolean contains(List<CidrRange> ranges, InetAddress address)
    {
        for (CidrRange range : ranges)
            if (range.contains(address))
                return true;
        return false;
    }

    public int getBlockLevel()
    {
        return blockLevel;
    }

    public FailurePolicy getUnavailablePolicy()
    {
        return unavailablePolicy;
    }

    public FailurePolicy getRateLimitPolicy()
    {
        return rateLimitPolicy;
    }

    public int getConnectTimeoutMillis()
    {
        return connectTimeoutMillis;
    }

    public int getRequestTimeoutMillis()
    {
        return requestTimeoutMillis;
    }

    public ProxyProtocolMode getProxyProtocolMode()
    {
        return proxyProtocolMode;
    }

    public List<String> getWarnings()
    {
        return warnings;
    }
}
