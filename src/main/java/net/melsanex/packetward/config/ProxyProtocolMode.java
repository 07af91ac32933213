package net.melsanex.packetward.config;

public enum ProxyProtocolMode
{
    OFF,
    REQUIRED_FROM_TRUSTED;

    /**
     * Ignores case and surrounding spaces; null and any other text give OFF.
     */
    public static ProxyProtocolMode parse(String value)
    {
        for (ProxyProtocolMode mode : values())
            if (value != null && mode.name().equalsIgnoreCase(value.trim()))
                return mode;
        return OFF;
    }
}
