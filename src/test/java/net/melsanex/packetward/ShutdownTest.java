/*
 * Checks that PacketWard's static entry points still answer after shutdown and that a later init
 * builds a gate from scratch.
 */
package net.melsanex.packetward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import net.melsanex.packetward.gate.ConnectionGate;
import net.melsanex.packetward.gate.GateDecision;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShutdownTest
{
    @AfterEach
    void shutdown()
    {
        PacketWard.shutdown();
    }

    @Test
    void checksAllowAfterShutdownAndInitBuildsANewGate() throws Exception
    {
        TestSetup.writeConfig("unavailablePolicy: \"DENY\"");
        PacketWard.init();
        ConnectionGate first = PacketWard.getGate();
        PacketWard.shutdown();

        // With no gate, check returns a future that is already complete and holds ALLOW, although
        // the config read by init said DENY.
        CompletableFuture<GateDecision> decision = PacketWard.check(InetAddress.getByName("198.51.100.20"));
        assertTrue(decision.isDone());
        assertEquals(GateDecision.ALLOW, decision.join());
        assertEquals(GateDecision.ALLOW, PacketWard.unexpectedFailureDecision());

        PacketWard.init();
        assertNotNull(PacketWard.getGate());
        // assertNotSame shows the second init builds a fresh gate instead of reusing the one shut
        // down.
        assertNotSame(first, PacketWard.getGate());
    }
}
