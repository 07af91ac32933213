/*
 * Tests how RuntimeConfig.from turns the raw PacketWardConfig fields into checked values with
 * warnings, and how PacketWard.init creates, reads back and repairs the config file. The first two
 * tests set fields directly and read the getters. The last two work on TestSetup's file on disk,
 * so each of those inits reads whatever the previous step left there; the after-each shutdown
 * clears the static gate.
 */
package net.melsanex.packetward.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.TestSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest
{
    @AfterEach
    void shutdown()
    {
        PacketWard.shutdown();
    }

    @Test
    void badValuesAreWarnedAndReplaced() throws Exception
    {
        PacketWardConfig file = new PacketWardConfig();
        // Nine is rejected, so the default level is used instead.
        file.blockLevel = 9;
        // "maybe" names neither policy, so FailurePolicy.parse returns its fallback, which the
        // assertion shows is ALLOW for outages.
        file.unavailablePolicy = "maybe";
        // Null goes to the same fallback path, and for rate limits the result asserted is DENY.
        file.rateLimitPolicy = null;
        file.connectTimeoutMillis = 3000;
        file.requestTimeoutMillis = 1500;
        // "ON" is not a ProxyProtocolMode name, so parse gives OFF.
        file.proxyProtocol = "ON";
        file.trustedProxyCidrs = List.of("10.0.0.0/8", "proxy.example/8");

        RuntimeConfig config = RuntimeConfig.from(file);

        assertEquals(RuntimeConfig.DEFAULT_BLOCK_LEVEL, config.getBlockLevel());
        assertEquals(FailurePolicy.ALLOW, config.getUnavailablePolicy());
        assertEquals(FailurePolicy.DENY, config.getRateLimitPolicy());
        assertEquals(3000, config.getConnectTimeoutMillis());
        // The request timeout may not be shorter than the connect timeout.
        assertEquals(3000, config.getRequestTimeoutMillis());
        assertEquals(ProxyProtocolMode.OFF, config.getProxyProtocolMode());
        assertTrue(config.isTrustedProxy(InetAddress.getByName("10.1.2.3")));
        // The warning list is passed as the assertion message, so a wrong count prints which
        // values were reported.
        assertEquals(6, config.getWarnings().size(), config.getWarnings().toString());
    }

    @Test
    void valuesIgnoreCaseAndSurroundingSpaces()
    {
        PacketWardConfig file = new PacketWardConfig();
        file.unavailablePolicy = " deny ";
        file.rateLimitPolicy = "Allow";
        file.proxyProtocol = "required_from_trusted";

        RuntimeConfig config = RuntimeConfig.from(file);

        assertEquals(FailurePolicy.DENY, config.getUnavailablePolicy());
        assertEquals(FailurePolicy.ALLOW, config.getRateLimitPolicy());
        assertEquals(ProxyProtocolMode.REQUIRED_FROM_TRUSTED, config.getProxyProtocolMode());
        // Lower case, mixed case and padded text are accepted as they are, so nothing is reported.
        assertEquals(List.of(), config.getWarnings());
    }

    @Test
    void initWritesAMissingFileWithItsCommentsAndReadsItBack() throws Exception
    {
        Files.deleteIfExists(TestSetup.CONFIG_FILE);
        // With the file deleted, init writes the defaults along with their explanatory comments,
        // then the gate reads the same file.
        PacketWard.init();
        String written = Files.readString(TestSetup.CONFIG_FILE);
        assertTrue(written.contains("Risk level to block"), written);
        assertEquals(RuntimeConfig.DEFAULT_BLOCK_LEVEL, PacketWard.getGate().getConfig().getBlockLevel());

        PacketWard.shutdown();
        // The replace only matches if the written file spells the key quoted with one space before
        // the default value 4; otherwise the file stays unchanged and the level-2 assertion fails.
        Files.writeString(TestSetup.CONFIG_FILE, written.replace("\"blockLevel\": 4", "\"blockLevel\": 2"));
        // A second init after shutdown rereads the file rather than keeping the first gate's
        // config.
        PacketWard.init();
        assertEquals(2, PacketWard.getGate().getConfig().getBlockLevel());
    }

    @Test
    void initReplacesAnUnreadableFileWithDefaults() throws Exception
    {
        Files.createDirectories(TestSetup.CONFIG_FILE.getParent());
        // A truncated object that cannot be parsed.
        Files.writeString(TestSetup.CONFIG_FILE, "{ \"blockLevel\": 2,");
        PacketWard.init();

        assertEquals(RuntimeConfig.DEFAULT_BLOCK_LEVEL, PacketWard.getGate().getConfig().getBlockLevel());
        String saved = Files.readString(TestSetup.CONFIG_FILE);
        assertTrue(saved.contains("Risk level to block") && saved.contains("\"blockLevel\": 4"), saved);
        // The unreadable text is overwritten rather than kept: the saved file holds the commented
        // defaults and none of the old value.
        assertFalse(saved.contains("\"blockLevel\": 2"), saved);
    }
}
