/*
 * Gates a connection from the game side when the early channel hook has not: it finds the Netty
 * channel inside a Connection by reflection, pauses reading, asks PacketWard.check about the
 * remote IP address, then closes the channel or resumes reading on its event loop. Channel
 * attributes shared with GatedChannelInitializer limit this to one run per channel and skip
 * channels the early gate allowed.
 */
package net.melsanex.packetward.net;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.gate.GateDecision;
import net.minecraft.network.Connection;

public final class FallbackConnectionGate {

    private FallbackConnectionGate() {
    }

    /**
     * A packet listener is searched for its first Connection-typed field; if none is found,
     * checkConnection gets null and returns at once.
     */
    public static void check(Object packetListener) {
        try {
            Connection connection = findFieldValue(packetListener, Connection.class);
            checkConnection(connection);
        } catch (Throwable ignored) {
            PacketWard.fallbackUsed();
        }
    }

    public static void checkConnection(Connection connection) {
        try {
            Channel channel = findFieldValue(connection, Channel.class);
            // setIfAbsent returns the prior value, so only the first caller per channel sees null
            // and goes on.
            if (channel == null
                    || Boolean.TRUE.equals(channel.attr(GatedChannelInitializer.EARLY_GATE_COMPLETE).get())
                    || channel.attr(GatedChannelInitializer.FALLBACK_GATE_STARTED).setIfAbsent(Boolean.TRUE) != null) {
                return;
            }

            SocketAddress remoteAddress = connection.getRemoteAddress();
            if (!(remoteAddress instanceof InetSocketAddress socketAddress)) {
                return;
            }
            InetAddress address = socketAddress.getAddress();

            channel.config().setAutoRead(false);
            PacketWard.fallbackUsed();

            // Completion may happen on any thread, so the decision is applied on the event loop; a
            // failure or null decision falls back to unexpectedFailureDecision.
            PacketWard.check(address).whenComplete((decision, failure) -> channel.eventLoop().execute(new Runnable() {
                @Override
                public void run() {
                    GateDecision effectiveDecision = failure == null && decision != null
                            ? decision
                            : PacketWard.unexpectedFailureDecision();
                    if (effectiveDecision == GateDecision.DENY) {
                        channel.close();
                    } else if (channel.isActive()) {
                        channel.config().setAutoRead(true);
                        channel.read();
                    }
                }
            }));
        } catch (Throwable ignored) {
            PacketWard.fallbackUsed();
        }
    }

    /**
     * Returns the first declared field assignable to T, checking the subclass before its
     * superclasses; null when owner is null or no field matches.
     */
    private static <T> T findFieldValue(Object owner, Class<T> type) throws IllegalAccessException {
        if (owner == null) {
            return null;
        }
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return type.cast(field.get(owner));
                }
            }
        }
        return null;
    }
}
