/*
 * Tests FallbackConnectionGate.checkConnection on an embedded channel from a public address, with
 * unavailablePolicy ALLOW so an allowed check ends with the channel open and reading.
 */
package net.melsanex.packetward.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.TestSetup;
import net.minecraft.network.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FallbackConnectionGateTest {

    private EmbeddedChannel channel;

    @BeforeEach
    void start() throws Exception {
        TestSetup.writeConfig("unavailablePolicy: \"ALLOW\"");
        PacketWard.init();
        channel = TestSetup.channelFromPublicAddress();
    }

    @AfterEach
    void shutdown() {
        PacketWard.shutdown();
    }

    private void check() {
        FallbackConnectionGate.checkConnection(channel.pipeline().get(Connection.class));
    }

    @Test
    void readingPausesUntilTheAllowResumesIt() {
        // The check turns autoRead off at once, and the allow is applied by a queued task, so only
        // runPendingTasks turns reading back on.
        check();
        assertFalse(channel.config().isAutoRead());
        channel.runPendingTasks();
        assertTrue(channel.config().isAutoRead());
        assertTrue(channel.isOpen());
    }

    @Test
    void channelsTheEarlyGateFinishedAreSkipped() {
        // The attribute GatedChannelInitializer sets when its gate has finished; with it present,
        // reading is never paused.
        channel.attr(GatedChannelInitializer.EARLY_GATE_COMPLETE).set(Boolean.TRUE);
        check();
        assertTrue(channel.config().isAutoRead());
    }

    @Test
    void aSecondCallerOnOneChannelIsSkipped() {
        check();
        channel.runPendingTasks();
        // After the first check completes, a second call on the same channel leaves reading on
        // instead of pausing it again.
        check();
        assertTrue(channel.config().isAutoRead());
    }
}
