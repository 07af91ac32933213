/*
 * Holds the mod identifier used for config loading and the display name used for logging.
 */
package net.melsanex.packetward;

public final class Constants
{
    public static final String MOD_ID = "packetward";
    public static final String MOD_NAME = "PacketWard";

    private Constants()
    {
    }
}
