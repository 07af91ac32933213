/*
 * Static entry point that builds one shared ConnectionGate from the loaded config and forwards
 * address checks to it. init reads the config file, turns it into a validated RuntimeConfig, logs
 * its warnings, and builds an HTTP client that never follows redirects for the radar lookups. The
 * gate sits in a volatile field, so check and unexpectedFailureDecision each read it once per
 * call. Before init runs, or after shutdown, both answer ALLOW. shutdown closes the gate and
 * clears the init flag so that init can run again.
 */
package net.melsanex.packetward;

import java.net.InetAddress;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.melsanex.packetward.config.PacketWardConfig;
import net.melsanex.packetward.config.RuntimeConfig;
import net.melsanex.packetward.gate.ConnectionGate;
import net.melsanex.packetward.gate.GateDecision;
import net.melsanex.packetward.radar.RadarClient;
import net.covers1624.quack.net.httpapi.java11.Java11HttpEngine;
import net.melsanex.polylib.config.ConfigBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PacketWard
{
    public static final Logger LOGGER = LoggerFactory.getLogger(Constants.MOD_NAME);

    /**
     * Makes repeated or concurrent init calls build the gate only once, until shutdown resets it.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean EARLY_HOOK_SEEN = new AtomicBoolean();
    private static final AtomicBoolean FALLBACK_WARNING_SHOWN = new AtomicBoolean();

    private static volatile ConnectionGate gate;

    private PacketWard()
    {
    }

    public static void init()
    {
        if (!INITIALIZED.compareAndSet(false, true))
            return;

        ConfigBuilder configBuilder = new ConfigBuilder(Constants.MOD_ID, PacketWardConfig.class);
        PacketWardConfig fileConfig;
        // A config that cannot be read as PacketWardConfig is replaced by defaults, which are
        // written back through the builder.
        if (configBuilder.getConfigData() instanceof PacketWardConfig config)
        {
            fileConfig = config;
        }
        else
        {
            fileConfig = new PacketWardConfig();
            configBuilder.save(fileConfig);
            LOGGER.warn("PacketWard could not read its config, so the documented defaults are in use");
        }

        RuntimeConfig runtimeConfig = RuntimeConfig.from(fileConfig);
        for (String warning : runtimeConfig.getWarnings())
            LOGGER.warn("PacketWard config: {}", warning);

        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(runtimeConfig.getConnectTimeoutMillis()))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
        // The connect timeout is applied to the client here, and RadarClient receives the same
        // RuntimeConfig.
        gate = new ConnectionGate(runtimeConfig, new RadarClient(Java11HttpEngine.create(httpClient), runtimeConfig));

        if (runtimeConfig.getBlockLevel() == 0)
            LOGGER.info("PacketWard is installed but lookups are disabled by blockLevel 0");
        else
            LOGGER.info("PacketWard is ready at block level {}. Radar outages {}, rate limits {}", runtimeConfig.getBlockLevel(), runtimeConfig.getUnavailablePolicy(), runtimeConfig.getRateLimitPolicy());
    }

    public static ConnectionGate getGate()
    {
        return gate;
    }

    public static CompletableFuture<GateDecision> check(InetAddress address)
    {
        // Reading the volatile field once into a local keeps a concurrent shutdown from nulling it
        // between the test and the call.
        ConnectionGate currentGate = gate;
        // When no gate exists, every address is allowed.
        if (currentGate == null)
            return CompletableFuture.completedFuture(GateDecision.ALLOW);

        return currentGate.check(address);
    }

    public static GateDecision unexpectedFailureDecision()
    {
        ConnectionGate currentGate = gate;
        return currentGate == null ? GateDecision.ALLOW : currentGate.unexpectedFailureDecision();
    }

    /**
     * Logs on the first call only, and later calls do nothing.
     */
    public static void earlyHookSeen()
    {
        if (EARLY_HOOK_SEEN.compareAndSet(false, true))
            LOGGER.info("PacketWard is guarding the TCP listener before Minecraft protocol setup");
    }

    /**
     * Warns on the first call only, and later calls do nothing.
     */
    public static void fallbackUsed()
    {
        if (FALLBACK_WARNING_SHOWN.compareAndSet(false, true))
            LOGGER.warn("PacketWard's early listener hook was unavailable. Connections are still checked at login, after the Minecraft handshake");
    }

    public static void shutdown()
    {
        ConnectionGate currentGate = gate;
        // The field is cleared before closing, so new checks stop reaching a gate whose radar is
        // being closed.
        gate = null;
        if (currentGate != null)
            currentGate.close();
        // The flag is reset last, so that a later init builds a fresh gate.
        INITIALIZED.set(false);
    }
}
