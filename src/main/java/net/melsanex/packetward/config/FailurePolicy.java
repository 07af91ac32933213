package net.melsanex.packetward.config;

import net.melsanex.packetward.gate.GateDecision;

/**
 * What a lookup that gave no answer, an outage or a rate limit, turns into.
 */
public enum FailurePolicy
{
    ALLOW,
    DENY;

    /**
     * Ignores case and surrounding spaces; null and any other text give the fallback.
     */
    public static FailurePolicy parse(String value, FailurePolicy fallback)
    {
        for (FailurePolicy policy : values())
            if (value != null && policy.name().equalsIgnoreCase(value.trim()))
                return policy;
        return fallback;
    }

    public GateDecision decision()
    {
        return this == ALLOW ? GateDecision.ALLOW : GateDecision.DENY;
    }
}
