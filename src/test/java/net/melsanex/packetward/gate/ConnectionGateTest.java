/*
 * Tests ConnectionGate's decisions against a stub radar and a clock fixed at NOW, so expiry is
 * judged against one known instant. The stub records each prefix and minimum level it is asked for
 * and returns whichever future the test last stored, so a test sees both the decision and exactly
 * what the gate sent out. A listing is built from the SHA-256 of LISTED: the gate sends the first
 * five hex characters, and the indicator carries the remaining ones, the prefix-plus-suffix split
 * that RadarHash.matches compares.
 */
package net.melsanex.packetward.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.melsanex.packetward.config.PacketWardConfig;
import net.melsanex.packetward.config.RuntimeConfig;
import net.melsanex.packetward.radar.LookupResult;
import net.melsanex.packetward.radar.RadarIndicator;
import net.melsanex.packetward.radar.RadarLookup;
import net.melsanex.packetward.radar.RadarResponse;

import org.junit.jupiter.api.Test;

class ConnectionGateTest
{
    private static final Instant NOW = Instant.parse("2026-06-01T12:00:00Z");
    /**
     * Serves both as the client's address and as the input to the hash that listings are built
     * from.
     */
    private static final byte[] LISTED = {(byte) 203, 0, 113, 7};

    /**
     * Answers every lookup with one result and remembers what was asked.
     */
    private static final class Radar implements RadarLookup
    {
        final List<String> asked = new ArrayList<>();
        /**
         * Every lookup gets this same future, so storing a completed or failed one decides the
         * next check without waiting.
         */
        CompletableFuture<LookupResult> answer;

        @Override
        public CompletableFuture<LookupResult> lookup(String prefix, int minimumLevel)
        {
            asked.add(prefix + ":" + minimumLevel);
            return answer;
        }

        @Override
        public void close()
        {
        }
    }

    private final Radar radar = new Radar();

    private ConnectionGate gate(Consumer<PacketWardConfig> settings)
    {
        PacketWardConfig file = new PacketWardConfig();
        settings.accept(file);
        // RuntimeConfig.from applies the same checks as a file read, so the settings lambda sets
        // raw text and numbers.
        return new ConnectionGate(RuntimeConfig.from(file), radar, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    private static String listedHex() throws Exception
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(LISTED));
    }

    private void listed(int riskLevel, Instant expiresAt) throws Exception
    {
        // substring(5) drops the five characters the gate sends; the rest of the hex digest is
        // what the radar's indicator holds.
        RadarIndicator indicator = new RadarIndicator(listedHex().substring(5), riskLevel, expiresAt);
        radar.answer = CompletableFuture.completedFuture(LookupResult.success(new RadarResponse(List.of(indicator))));
    }

    private static GateDecision decide(ConnectionGate gate, InetAddress address)
    {
        // join is immediate here because the stub's futures are already complete.
        return gate.check(address).join();
    }

    @Test
    void listedAtOrAboveTheLevelIsDeniedAfterSendingOnlyThePrefix() throws Exception
    {
        ConnectionGate gate = gate(file -> file.blockLevel = 4);
        listed(4, NOW.plus(Duration.ofHours(1)));

        // A level-4 listing with blockLevel 4 is denied, so equality blocks.
        assertEquals(GateDecision.DENY, decide(gate, InetAddress.getByAddress(LISTED)));
        // The IPv4-mapped form of the same client is hashed as IPv4.
        byte[] mapped = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, LISTED[0], LISTED[1], LISTED[2], LISTED[3]};
        assertEquals(GateDecision.DENY, decide(gate, Inet6Address.getByAddress(null, mapped, -1)));
        // Two lookups, each carrying only the five-character prefix and 4 as the minimum level;
        // the full hash never reaches the radar.
        assertEquals(List.of(listedHex().substring(0, 5) + ":4", listedHex().substring(0, 5) + ":4"), radar.asked);
    }

    @Test
    void expiredOrLowerListingsAreAllowed() throws Exception
    {
        ConnectionGate gate = gate(file -> file.blockLevel = 4);
        // Level 3 is below blockLevel 4, so it is allowed.
        listed(3, NOW.plus(Duration.ofHours(1)));
        assertEquals(GateDecision.ALLOW, decide(gate, InetAddress.getByAddress(LISTED)));
        // An expiry equal to the clock's instant already counts as expired, even at level 5.
        listed(5, NOW);
        assertEquals(GateDecision.ALLOW, decide(gate, InetAddress.getByAddress(LISTED)));
    }

    @Test
    void bypassedPrivateAndLevelZeroChecksAreNeverLookedUp() throws Exception
    {
        listed(5, NOW.plus(Duration.ofHours(1)));
        // The listing would deny, so an ALLOW here can only come from the bypass range.
        ConnectionGate bypassing = gate(file -> file.bypassCidrs = List.of("203.0.113.0/24"));
        assertEquals(GateDecision.ALLOW, decide(bypassing, InetAddress.getByAddress(LISTED)));
        assertEquals(GateDecision.ALLOW, decide(bypassing, InetAddress.getByName("192.168.1.20")));
        // blockLevel 0 turns lookups off even for the listed address.
        assertEquals(GateDecision.ALLOW, decide(gate(file -> file.blockLevel = 0), InetAddress.getByAddress(LISTED)));
        // None of the three decisions asked the radar anything.
        assertEquals(List.of(), radar.asked);
    }

    @Test
    void outagesAndRateLimitsFollowTheirPolicies() throws Exception
    {
        ConnectionGate gate = gate(file ->
        {
            file.unavailablePolicy = "DENY";
            file.rateLimitPolicy = "ALLOW";
        });
        InetAddress address = InetAddress.getByAddress(LISTED);

        radar.answer = CompletableFuture.completedFuture(LookupResult.unavailable());
        assertEquals(GateDecision.DENY, decide(gate, address));
        // A future that fails, not only an unavailable result, is treated as an outage and follows
        // unavailablePolicy.
        radar.answer = CompletableFuture.failedFuture(new IllegalStateException("radar failed"));
        assertEquals(GateDecision.DENY, decide(gate, address));
        radar.answer = CompletableFuture.completedFuture(LookupResult.rateLimited());
        assertEquals(GateDecision.ALLOW, decide(gate, address));
    }
}
