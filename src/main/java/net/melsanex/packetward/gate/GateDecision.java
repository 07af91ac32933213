/*
 * Outcome of a connection check, telling whether the address may connect or is refused.
 */
package net.melsanex.packetward.gate;

public enum GateDecision
{
    ALLOW,
    DENY
}
