/*
 * Fields read from the mod's config file, each with a default and the comment written beside it.
 * Values stay raw ints, strings and string lists here. RuntimeConfig.from checks their ranges,
 * parses the policies, proxy mode and CIDRs, and replaces bad values with defaults while recording
 * a warning.
 */
package net.melsanex.packetward.config;

import java.util.ArrayList;
import java.util.List;

import net.melsanex.polylib.blue.endless.jankson.Comment;
import net.melsanex.polylib.config.ConfigData;

public class PacketWardConfig extends ConfigData
{
    @Comment("""
        Risk level to block. 0 disables lookups, 1 blocks everything listed, and 5 blocks only the worst sources.""")
    public int blockLevel = RuntimeConfig.DEFAULT_BLOCK_LEVEL;

    @Comment("What PacketWard does when the radar cannot be reached or returns an invalid response: ALLOW or DENY.")
    public String unavailablePolicy = FailurePolicy.ALLOW.name();

    @Comment("What PacketWard does when the radar rate limits this server or the local lookup queue is full: ALLOW or DENY.")
    public String rateLimitPolicy = FailurePolicy.DENY.name();

    @Comment("Maximum time allowed to establish the HTTPS connection.")
    public int connectTimeoutMillis = RuntimeConfig.DEFAULT_CONNECT_TIMEOUT_MILLIS;

    @Comment("Maximum time for the complete lookup, including local queue time.")
    public int requestTimeoutMillis = RuntimeConfig.DEFAULT_REQUEST_TIMEOUT_MILLIS;

    @Comment("""
        OFF for direct servers. REQUIRED_FROM_TRUSTED accepts PROXY protocol v1 or v2 only from trustedProxyCidrs.""")
    public String proxyProtocol = "OFF";

    @Comment("Direct proxy addresses allowed to supply a PROXY protocol source address. Both IPv4 and IPv6 CIDRs are accepted.")
    public List<String> trustedProxyCidrs = new ArrayList<>();

    @Comment("Effective source addresses that should always pass without a radar lookup.")
    public List<String> bypassCidrs = new ArrayList<>();
}
