package net.melsanex.packetward;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes config/packetward.json5 (under target/, the tests' working directory) and starts the
 * mod's gate on it. The radar is looked for on this machine where nothing answers, so a public
 * address that is looked up follows unavailablePolicy.
 */
public final class TestConfig
{
    public static final Path FILE = Path.of("config", "packetward.json5");

    private TestConfig()
    {
    }

    public static void init(String settings) throws IOException
    {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{ " + settings + " }");
        PacketWard.init();
    }
}
